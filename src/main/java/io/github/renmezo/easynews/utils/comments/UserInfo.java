/*
 * The author of a comment or reply, or the user a reply answers: id, name and avatar path (relative
 * to ApiConfig.userBaseUrl; empty when none). A reply to a comment names only the author's id.
 */
package io.github.renmezo.easynews.utils.comments;

public class UserInfo {
    private final String userId;
    private final String userName;
    private final String avatarUrl;

    public UserInfo(String userId) {
        this(userId, "", "");
    }

    public UserInfo(String userId, String userName, String avatarUrl) {
        this.userId = userId;
        this.userName = userName;
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar_url() {
        return avatarUrl;
    }
}

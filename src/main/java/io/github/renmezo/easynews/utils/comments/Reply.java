/*
 * A reply under a comment (commentId): its author, the user it answers (replyTo), text and time (s).
 */
package io.github.renmezo.easynews.utils.comments;

/**
 * Built by CommentAPIUtils.parseComment and never changed afterwards; unlike Comment, it carries
 * no thread id and no like count.
 */
public class Reply {
    private final String commentId;
    private final UserInfo userInfo;
    /**
     * Parsed from the reply_to object, so any field missing there becomes an empty string.
     */
    private final UserInfo replyTo;
    private final String content;
    private final long date;

    public Reply(String commentId, UserInfo userInfo, UserInfo replyTo, String content, long date) {
        this.commentId = commentId;
        this.userInfo = userInfo;
        this.replyTo = replyTo;
        this.content = content;
        this.date = date;
    }

    public String getCommentId() {
        return commentId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public UserInfo getReplyTo() {
        return replyTo;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }
}

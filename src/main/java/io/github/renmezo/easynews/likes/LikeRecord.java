/*
 * Holds one like-list entry as its dlike id and like flag, both set in the constructor and read
 * through getters.
 */
package io.github.renmezo.easynews.likes;

public class LikeRecord {
    private String dlikeId;
    private boolean like;

    public LikeRecord(String userId, String dlikeId, String dlikeType, long date, boolean like) {
        this.dlikeId = dlikeId;
        this.like = like;
    }

    public String getDlikeId() {
        return dlikeId;
    }

    public boolean isLike() {
        return like;
    }
}

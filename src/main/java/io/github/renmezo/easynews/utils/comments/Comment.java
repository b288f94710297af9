/*
 * A comment of a thread (a lesson's id): author, text, time (s), like count and replies. Its likes are
 * the COMMENT likes of "<threadId>-<commentId>".
 */
package io.github.renmezo.easynews.utils.comments;

import java.util.ArrayList;

/**
 * Built by CommentAPIUtils.parseComment from a server comment; every field except the like count
 * is fixed after construction.
 */
public class Comment {
    private final String threadId;
    private final String commentId;
    private final UserInfo userInfo;
    private final String content;
    private final long date;
    /**
     * The only mutable field; setLikes changes the local count and sends nothing to the server.
     */
    private int likes;
    private final ArrayList<Reply> replies;

    public Comment(String threadId, String commentId, UserInfo userInfo, String content, long date, int likes,
                   ArrayList<Reply> replies) {
        this.threadId = threadId;
        this.commentId = commentId;
        this.userInfo = userInfo;
        this.content = content;
        this.date = date;
        this.likes = likes;
        // The list is stored as given, so getReplies returns that same list, and changes to it are
        // seen by every holder of this comment.
        this.replies = replies;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getCommentId() {
        return commentId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public ArrayList<Reply> getReplies() {
        return replies;
    }
}

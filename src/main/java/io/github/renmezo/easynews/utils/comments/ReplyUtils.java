/*
 * A reply to a comment of a thread, naming the user it answers (their id, and their name when the
 * reply answers another reply), sent with the user's session.
 */
package io.github.renmezo.easynews.utils.comments;

import android.content.Context;

import io.github.renmezo.easynews.api.message.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyUtils {

    public interface OnReplyCreated extends CommentAPIUtils.PostResult {
    }

    public static void CreateReply(Context context, String threadId, String commentId, String content, UserInfo replyTo,
                                   OnReplyCreated callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("comment_id", commentId);
            body.put("content", content);
            body.put("reply_to_user_id", replyTo.getUserId());
            body.put("reply_to_user_name", replyTo.getUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommentAPIUtils.post(context, ApiConfig.apiBaseUrl + "/comment/reply", body, callback);
    }
}

/*
 * The comments of a thread (a lesson's id) on the app's server: the list, one comment with its
 * replies (reads with the app's API token), and a new comment (with the user's session). Answers are
 * {type, code} (ErrorMessages.commentMessage) or the comments themselves.
 */
package io.github.renmezo.easynews.utils.comments;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reads (GetComment, GetComments) go through read with the token from AuthManager.getIpa, and
 * posts go through post with the session id. Both end in send, which sorts each answer into the
 * callback's suc or err.
 */
public class CommentAPIUtils {

    /**
     * Every callback here reports failure as a readable message: the text for the server's code,
     * the service error text, or the network unavailable text.
     */
    interface Failure {
        void err(String msg);
    }

    /** What a post answers: the message of its code. */
    interface PostResult extends Failure {
        void suc(String msg);
    }

    public interface OnCommentGot extends Failure {
        void suc(Comment comment);
    }

    public interface OnCommentsGot extends Failure {
        void suc(ArrayList<Comment> comments);
    }

    /**
     * It adds no methods; it names PostResult for creating a comment, as ReplyUtils.OnReplyCreated
     * does for replies.
     */
    public interface OnCommentCreated extends PostResult {
    }

    public static void GetComment(String threadId, String commentId, OnCommentGot callback) {
        // Both ids are URL-encoded, and the whole answer object is parsed as one comment, replies
        // included.
        read(ApiConfig.apiBaseUrl + "/comment?thread_id=" + Uri.encode(threadId) + "&comment_id=" + Uri.encode(commentId),
                response -> callback.suc(parseComment(response)), callback);
    }

    public static void GetComments(String threadId, OnCommentsGot callback) {
        read(ApiConfig.apiBaseUrl + "/comments?thread_id=" + Uri.encode(threadId), response -> {
            ArrayList<Comment> comments = new ArrayList<>();
            // One malformed comment fails the whole list: the JSONException reaches send, and the
            // callback gets the service error text instead.
            JSONArray array = response.getJSONArray("comments");
            for (int i = 0; i < array.length(); i++) {
                comments.add(parseComment(array.getJSONObject(i)));
            }
            callback.suc(comments);
        }, callback);
    }

    public static void CreateComment(Context context, String threadId, String content, String commentType,
                                     OnCommentCreated callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("thread_id", threadId);
            body.put("content", content);
            // commentType is sent as given; no value is checked here.
            body.put("comment_type", commentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(context, ApiConfig.apiBaseUrl + "/comment", body, callback);
    }

    interface JsonHandler {
        void handle(JSONObject response) throws JSONException;
    }

    /** A GET with the app's API token (fetched first when it is about to end). */
    private static void read(String url, JsonHandler handler, Failure failure) {
        // Reads use the application instance as their context rather than a caller's.
        Context context = ELer.getInstance();
        // When TokenManager.isTokenValid returns true, the GET waits for fetchToken; a failed
        // fetch reports the service error text and sends nothing.
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    // The token is read here, after the fetch has finished, not before it.
                    send(Request.Method.GET, url, null, AuthManager.getIpa(context), handler, failure);
                }

                @Override
                public void onError() {
                    failure.err(UiUtils.getString2(R.string.service_error_T_api));
                }
            });
        } else {
            send(Request.Method.GET, url, null, AuthManager.getIpa(context), handler, failure);
        }
    }

    /** A POST with the user's session (renewed first when it is about to end). */
    static void post(Context context, String url, JSONObject body, PostResult result) {
        // A successful post must still carry code; without it getInt throws, and the caller gets
        // the service error text rather than suc.
        JsonHandler handler = response -> result.suc(ErrorMessages.commentMessage(response.getInt("code")));
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    send(Request.Method.POST, url, body, NetworkUtils.getSessionId(context), handler, result);
                }

                @Override
                public void err(String message) {
                    // The renewal's own message is passed on unchanged, and no request is sent.
                    result.err(message);
                }
            });
        } else {
            send(Request.Method.POST, url, body, NetworkUtils.getSessionId(context), handler, result);
        }
    }

    private static void send(int method, String url, JSONObject body, String token, JsonHandler handler, Failure failure) {
        Response.Listener<JSONObject> listener = response -> {
            try {
                // optString gives an empty string when type is missing, so such an answer goes to
                // the handler.
                if (response.optString("type").equals("error")) {
                    // An error answer without a code throws here and is reported as the service
                    // error instead.
                    failure.err(ErrorMessages.commentMessage(response.getInt("code")));
                } else {
                    handler.handle(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.err(UiUtils.getString2(R.string.service_error_T_api));
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener,
                error -> failure.err(UiUtils.getString2(R.string.network_unavailable))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is fixed when send is called and captured by this request, unlike
                // WordBook, which reads the session id when the headers are built.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }

    private static Comment parseComment(JSONObject o) throws JSONException {
        ArrayList<Reply> replies = new ArrayList<>();
        // replies, and reply_to inside each reply, must be present (an empty array is fine); user
        // fields inside them are optional.
        JSONArray array = o.getJSONArray("replies");
        for (int i = 0; i < array.length(); i++) {
            JSONObject r = array.getJSONObject(i);
            replies.add(new Reply(r.getString("comment_id"), parseUser(r.getJSONObject("user_info")),
                    parseUser(r.getJSONObject("reply_to")), r.getString("content"), r.getLong("date")));
        }
        return new Comment(o.getString("thread_id"), o.getString("comment_id"), parseUser(o.getJSONObject("user_info")),
                o.getString("content"), o.getLong("date"), o.getInt("likes"), replies);
    }

    private static UserInfo parseUser(JSONObject o) {
        // Missing user fields become empty strings, which is also what the one-argument UserInfo
        // constructor uses for name and avatar.
        return new UserInfo(o.optString("user_id"), o.optString("user_name"), o.optString("avatar_url"));
    }
}

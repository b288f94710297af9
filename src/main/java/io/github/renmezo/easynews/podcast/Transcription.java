/*
 * Requests a Japanese speech-to-text transcript of a podcast from the API server and hands back
 * its segments as a priority queue of ScoredItem. requestTranscription may fetch a token first;
 * sendTranscriptionRequest then posts source and id to /podcast/2text with an AuthManager.getIpa
 * Bearer header. An error reply becomes a message taken either from ErrorMessages or from the
 * reply's info field. Otherwise each speech2text_results entry becomes a TranscriptSegment of
 * WordTimestamps, and buildSegmentQueue reduces every segment to its text plus the start of its
 * first word and the end of its last.
 */
package io.github.renmezo.easynews.podcast;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.PriorityQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transcription {
    /**
     * onSuccess gets one ScoredItem per transcript segment and onError gets a displayable message;
     * neither runs when the token fetch fails.
     */
    public interface TranscriptionCallback{
        void onSuccess(PriorityQueue<ScoredItem> queue);
        void onError(String errMsg);
    }

    public static void requestTranscription(Context ctx, String source, String id, TranscriptionCallback callback){
        // Fetches a token first when isTokenValid is true; a failed fetch only shows a toast and
        // never calls back.
        if(TokenManager.isTokenValid(ctx)){
            TokenManager.TokenCallback cb = new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    sendTranscriptionRequest(ctx, source, id, callback);
                }

                @Override
                public void onError() {
                    Toast.makeText(ctx, ctx.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            };
            TokenManager.fetchToken(ctx, cb);
        }else{
            sendTranscriptionRequest(ctx, source, id, callback);
        }
    }

    private static void sendTranscriptionRequest(Context context, String source, String id, TranscriptionCallback callback){
        // Build query
        JSONObject query_data = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were already put.
        try {
            query_data.put("source", source);
            query_data.put("language_code", "ja-JP");
            query_data.put("id", id);
            // The id is sent under both the id and url keys.
            query_data.put("url", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //the usual API call with auth header
        String url = ApiConfig.apiBaseUrl + "/podcast/2text";

        // The query is built before the lambda and only read inside it; the lambda returns an
        // empty object on any failure, including a null response when execute throws.
        Observable.just(url).map(input -> {
            try {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, query_data.toString());
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                        .build();
                Response response = null;
                try {
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return new JSONObject(response.body().string());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new JSONObject();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // An empty object means the call or parse failed; this path reports a
                        // service error and returns.
                        if(jsonObject.length() == 0) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(context.getString(R.string.service_error_T_api));
                            }
                            return;
                        }
                        try {
                            if (jsonObject.has("type") && jsonObject.getString("type").equals("error")) {
                                // An error reply must carry an integer code; without one, getInt
                                // throws and the catch below reports a service error.
                                int errCode = jsonObject.getInt("code");
                                String errMsg = null;
                                // Code 39999 carries its message in "info"
                                if (errCode != 39999) {
                                    errMsg = ErrorMessages.podcastToTextMessage(errCode);
                                } else {
                                    errMsg = jsonObject.getString("info");
                                }
                                // As this cast shows, context must be an Activity; callbacks are
                                // skipped once it is finishing.
                                if (!((Activity) context).isFinishing()) {
                                    callback.onError(errMsg);
                                }
                            } else {
                                ArrayList<TranscriptSegment> segments = new ArrayList<>();
                                // A missing key in any result or timestamp aborts the whole parse
                                // through the JSONException catch, so one bad entry means no
                                // onSuccess at all.
                                JSONArray speech2TextResults = jsonObject.getJSONArray("speech2text_results");
                                for (int i = 0; i < speech2TextResults.length(); i++) {
                                    JSONObject result = speech2TextResults.getJSONObject(i);
                                    String text = result.getString("transcript");
                                    ArrayList<WordTimestamp> timestamps = new ArrayList<>();
                                    JSONArray timestampArray = result.getJSONArray("timestamps");
                                    for (int j = 0; j < timestampArray.length(); j++) {
                                        JSONObject timestamp = timestampArray.getJSONObject(j);
                                        String word = timestamp.getString("word");
                                        // BigDecimal.valueOf goes through the double's decimal
                                        // string before narrowing, so 1.25 becomes 1.25f.
                                        float startTime = BigDecimal.valueOf(timestamp.getDouble("start_time")).floatValue();
                                        float endTime = BigDecimal.valueOf(timestamp.getDouble("end_time")).floatValue();
                                        timestamps.add(new WordTimestamp(word, startTime, endTime));
                                    }
                                    segments.add(new TranscriptSegment(text, timestamps));
                                }
                                if (!((Activity) context).isFinishing()) {
                                    callback.onSuccess(buildSegmentQueue(segments));
                                }
                            }
                        } catch(JSONException e){
                            e.printStackTrace();
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(context.getString(R.string.service_error_T_api));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Offers one item per segment in list order; the order the queue yields them depends on
     * ScoredItem's comparison.
     */
    private static PriorityQueue<ScoredItem> buildSegmentQueue(ArrayList<TranscriptSegment> segments) {
        PriorityQueue<ScoredItem> queue = new PriorityQueue<>();

        for (int i = 0; i < segments.size(); i++) {
            TranscriptSegment segment = segments.get(i);
            String text = segment.getText();
            // A segment without any word has no timing and is skipped.
            if (segment.getWords().size() == 0) {
                continue;
            }
            float startTime = segment.getWords().get(0).getStartTime(); // Get start time of first word
            float endTime = segment.getWords().get(segment.getWords().size() - 1).getEndTime(); // Get end time of last word

            queue.offer(new ScoredItem(startTime, endTime, text));
        }

        return queue;
    }

}

/*
 * Collects free-text feedback and sends it to the server with a bearer session header. Tapping
 * submit hides the button, shows a progress bar and calls submitFeedback. submitFeedback first
 * renews the session through LoginChecker when it is close to expiring, then sends the request.
 * The type field of the JSON reply decides whether FeedbackSubmitCallback gets err or suc, while
 * network failures are reported by a toast and by err. A restart button resets the steppers and the
 * form.
 */
package io.github.renmezo.easynews.contribution;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import moe.feng.common.stepperview.VerticalStepperItemView;

import org.json.JSONException;

public class FeedbackFragment extends Fragment {

    private Context context;

    /**
     * Package-private so that FeedbackSubmitCallback can reach index 0 directly.
     */
    VerticalStepperItemView[] steppers= new VerticalStepperItemView[2];

    /**
     * If the session is not close to expiring, the request goes out at once. Otherwise it waits
     * for ensureSession, and a failed renewal is reported through callback.err, which shows the
     * button again.
     */
    private void submitFeedback(String feedback, FeedbackCallback callback){
        if(LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    sendFeedbackRequest(feedback, callback);
                }
                @Override
                public void err(String message) {
                    callback.err(message);
                }
            });
        }
        else {
            sendFeedbackRequest(feedback, callback);
        }
    }

    private void sendFeedbackRequest(String feedback, FeedbackCallback callback){
        // The base URL comes from ApiConfig. The feedback text and a fixed version value are sent
        // as query parameters, which appendQueryParameter encodes, rather than in a request body.
        String feedbackUrl = ApiConfig.apiBaseUrl + "/feedback?";
        Uri requestUri = Uri.parse(feedbackUrl).buildUpon()
                .appendQueryParameter("feedback",feedback)
                .appendQueryParameter("version", "13.3.0")
                .build();

        // POST
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUri.toString(), null,
                response -> {

                    try {
                        // Only the values error and ok are acted on. A reply with no type field or
                        // with any other type calls neither callback and leaves the form
                        // unchanged.
                        if (response.has("type")) {
                            String type = response.getString("type");
                            if (type.equals("error")) {
                                callback.err(context.getString(R.string.feedback_fail));
                            } else if (type.equals("ok")) {
                                callback.suc();

                            }
                        }
                    } catch (JSONException e) {
                        // A reply whose fields cannot be read is only logged, and neither callback
                        // runs.
                        e.printStackTrace();
                    }
                }, error -> {
            // This path reports through a toast and then calls err. In debug
            // builds the toast also includes the URL and the error text.
            if(ELer.DEBUG) {
                String errorMsg =
                        UiUtils.getString2(R.string.network_unavailable) + " " + feedbackUrl +
                                " " + error.toString();
                System.out.println("Req Error: " + errorMsg);
                UiUtils.showToast(errorMsg, Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable),
                        Toast.LENGTH_SHORT);
            }
            callback.err(context.getString(R.string.feedback_fail));
                }){
            @Override
            public Map<String, String> getHeaders(){
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + NetworkUtils.getSessionId(context));
                return headers;
            }
        };
        ELer.getRequestQueue().add(request);

    }

    /**
     * Implemented by FeedbackSubmitCallback. err carries a message to show to the user; suc takes
     * no arguments.
     */
    interface FeedbackCallback{
        void err(String message);
        void suc();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contribution_feedback,
                container, false);

        steppers[0] = (VerticalStepperItemView) view.findViewById(R.id.stepper_1);
        steppers[1] = (VerticalStepperItemView) view.findViewById(R.id.stepper_2);

        VerticalStepperItemView.bindSteppers(steppers);

        MaterialButton submitBtn = (MaterialButton) view.findViewById(R.id.btn_submit);
        ProgressBar submitProgressBar = (ProgressBar) view.findViewById(R.id.submit_loading);
        final EditText feedbackInput = (EditText) view.findViewById(R.id.feedback_edit);

        // The button is hidden before the request so a second tap cannot send the same feedback
        // twice. It becomes visible again only through err or the restart button.
        submitBtn.setOnClickListener(v -> {
            submitBtn.setVisibility(View.INVISIBLE);
            submitProgressBar.setVisibility(View.VISIBLE);
            submitFeedback(feedbackInput.getText().toString(),
                    new FeedbackSubmitCallback(this, feedbackInput,
                            submitBtn,submitProgressBar));

        });


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.restart);

        // Sets state 1 on the first stepper and state 0 on the second, then returns the button and
        // progress bar to their idle visibility and empties the input.
        fab.setOnClickListener(v -> {
            steppers[0].setState(VerticalStepperItemView.STATE_SELECTED);
            steppers[1].setState(VerticalStepperItemView.STATE_NORMAL);

            submitBtn.setVisibility(View.VISIBLE);
            submitProgressBar.setVisibility(View.INVISIBLE);
            feedbackInput.getText().clear();

        });


        return view;
    }
}

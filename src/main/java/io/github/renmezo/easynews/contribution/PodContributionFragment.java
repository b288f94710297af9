/*
 * Starts the podcast contribution flow. The user enters a podcast URL, and submit checks that it
 * is not empty before calling PodcastApi.getPodcastDetail with a PodLookupCallback. That callback
 * fills the preview and later hands off to PodConfirmCallback for the subscribe step. The context,
 * buttons, progress bars and steppers are package-private because those two callbacks read and
 * change them directly. The floating button resets the steppers and buttons.
 */
package io.github.renmezo.easynews.contribution;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.podcast.PodcastApi;

import moe.feng.common.stepperview.VerticalStepperItemView;

public class PodContributionFragment extends Fragment {
    /**
     * Set in onAttach. PodLookupCallback uses it for string resources and for the subscribe call.
     */
    Context context;
    MaterialButton submitButton;
    ProgressBar submitProgress;
    MaterialButton confirmButton;
    ProgressBar confirmProgress;

    /**
     * All three slots are filled in onCreateView before any callback can reach them.
     */
    VerticalStepperItemView[] steppers = new VerticalStepperItemView[3];

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        this.context = pContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Declared final so the submit listener can pass the root view to PodLookupCallback.
        final View view = inflater.inflate(R.layout.fragment_contribution_pod,
                container, false);

        steppers[0] = (VerticalStepperItemView) view.findViewById(R.id.stepper_1);
        steppers[1] = (VerticalStepperItemView) view.findViewById(R.id.stepper_2);
        steppers[2] = (VerticalStepperItemView) view.findViewById(R.id.stepper_3);

        VerticalStepperItemView.bindSteppers(steppers);

        final EditText editHTTP = (EditText) view
                .findViewById(R.id.input_http);
        submitButton = (MaterialButton) view.findViewById(R.id.btn_submit);
        submitProgress = (ProgressBar) view.findViewById(R.id.submit_loading);

        confirmButton = (MaterialButton) view.findViewById(R.id.btn_confirm);
        confirmProgress = (ProgressBar) view.findViewById(R.id.confirm_loading);


        submitButton.setOnClickListener(v -> {
            String httpUrl = editHTTP.getText().toString();
            // Only an empty string is rejected here. Whitespace or a malformed URL is not checked
            // and goes into the lookup request.
            if(httpUrl.isEmpty()){
                // getString is called with the resource id, the error text is shown on the field,
                // and no request is made.
                editHTTP.setError(getString(R.string.input_cannot_be_empty));
            } else {

                // Hiding the button before the request stops a second tap from starting another
                // lookup. PodLookupCallback.err shows the button again.
                submitButton.setVisibility(View.INVISIBLE);
                submitProgress.setVisibility(View.VISIBLE);

                PodcastApi.getPodcastDetail(context,
                            httpUrl,
                            new PodLookupCallback(this, view));
            }

        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Sets state 1 on the first stepper and state 0 on the rest, then shows both buttons again
        // and sets their progress bars to GONE. The typed URL and the filled preview are left as
        // they are.
        fab.setOnClickListener(v -> {
            steppers[0].setState(VerticalStepperItemView.STATE_SELECTED);
            steppers[1].setState(VerticalStepperItemView.STATE_NORMAL);
            steppers[2].setState(VerticalStepperItemView.STATE_NORMAL);

            submitButton.setVisibility(View.VISIBLE);
            submitProgress.setVisibility(View.GONE);

            confirmButton.setVisibility(View.VISIBLE);
            confirmProgress.setVisibility(View.GONE);

        });

        return view;
    }
}

/*
 * Receives the result of looking up a podcast by the URL the user typed. On success it moves on
 * the first stepper and fills the preview views with the podcast's image, title, author, language
 * and description. It then gives the confirm button a click action that subscribes to that podcast
 * through PodcastApi, with a PodConfirmCallback for the reply. On failure it shows the message as
 * a toast and shows the submit button again, so another URL can be tried.
 */
package io.github.renmezo.easynews.contribution;

import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.podcast.Podcast;

import java.util.List;

class PodLookupCallback implements PodcastApi.PodcastLoadListener {
    final PodContributionFragment fragment;
    final View view;

    /**
     * view is the fragment's inflated root view, used to find the preview widgets.
     */
    PodLookupCallback(PodContributionFragment podFragment, View view) {
        this.fragment = podFragment;
        this.view = view;
    }

    @Override
    public void onPodcastLoaded(Podcast pod,
                                List<Episode> episodes) {
        fragment.steppers[0].nextStep();

        final AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.image);
        Picasso.get().load(pod.getImageUrl()).into(imageView);

        ((TextView) view.findViewById(R.id.title)).setText(pod.getTitle());
        ((TextView) view.findViewById(R.id.author))
                .setText(Html.fromHtml(fragment.context.getString(R.string.author, pod.getAuthor())));
        ((TextView) view.findViewById(R.id.language))
                .setText(Html.fromHtml(fragment.context.getString(R.string.language, pod.getLanguage())));
        ((TextView) view.findViewById(R.id.description))
                .setText(Html.fromHtml(fragment.context.getString(R.string.pod_description, pod.getDescription())));

        // The listener is replaced on every successful lookup, so confirm always subscribes to the
        // id of the most recently loaded podcast. The confirm button has no listener until the
        // first lookup succeeds.
        fragment.confirmButton.setOnClickListener(v -> {
            fragment.confirmButton.setVisibility(View.INVISIBLE);
            fragment.confirmProgress.setVisibility(View.VISIBLE);

            PodcastApi.subscribe(fragment.context,
                    pod.getId(),
                    new PodConfirmCallback(this));

        });
    }

    @Override
    public void err(String message) {
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
        fragment.submitButton.setVisibility(View.VISIBLE);
        fragment.submitProgress.setVisibility(View.INVISIBLE);
    }

}

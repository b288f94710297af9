/*
 * Handles the reply to a podcast subscribe request started from PodLookupCallback, reaching the
 * fragment's widgets through the owner's fragment field. A failure shows the confirm button again,
 * hides its progress bar and shows the message as a toast. Success moves on the second stepper.
 */
package io.github.renmezo.easynews.contribution;

import android.view.View;
import android.widget.Toast;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;

class PodConfirmCallback implements PodcastApi.SubscribeCallback {
    final PodLookupCallback owner;

    PodConfirmCallback(PodLookupCallback callback) {
        this.owner = callback;
    }

    @Override
    public void err(String message) {
        owner.fragment.confirmButton.setVisibility(View.VISIBLE);
        owner.fragment.confirmProgress.setVisibility(View.INVISIBLE);
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc() {
        // The confirm progress bar stays visible after success; only the fragment's restart button
        // resets it.
        owner.fragment.steppers[1].nextStep();
    }
}

/*
 * Receives the Boolean from InsertAudioFunction. On true it reloads the fragment's playlist and
 * shows the added2player toast, and on false a toast says the audio could not be added. The
 * subscription, error and completion callbacks are left empty.
 */
package io.github.renmezo.easynews.player;

import i.a.d_2;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.reactivex.disposables.b;

class AddResultObserver implements d_2<Boolean> {
    final AddToPlayerCallback callback;

    AddResultObserver(AddToPlayerCallback addToPlayerCallback) {
        callback = addToPlayerCallback;
    }

    @Override
    public void b(b d) {

    }

    @Override
    public void d(Boolean Result) {

        if (Result) {
            callback.fragment.loadPlaylist();
            UiUtils.showToast(callback.fragment.U(R.string.added2player));
        } else {
            UiUtils.showToast(callback.fragment.U(R.string.cannot_add_audio_to_play_list));
        }
    }

    @Override
    public void c(Throwable e) {

    }

    @Override
    public void a() {

    }
}

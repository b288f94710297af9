/*
 * Receives the Boolean from InsertAudioFunction. On true it reloads the fragment's playlist and
 * shows the added2player toast, and on false a toast says the audio could not be added. The
 * subscription, error and completion callbacks are left empty.
 */
package io.github.renmezo.easynews.player;

import android.widget.Toast;

import io.reactivex.Observer;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.reactivex.disposables.Disposable;

class AddResultObserver implements Observer<Boolean> {
    final AddToPlayerCallback callback;

    AddResultObserver(AddToPlayerCallback addToPlayerCallback) {
        callback = addToPlayerCallback;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Boolean Result) {

        if (Result) {
            callback.fragment.loadPlaylist();
            UiUtils.showToast(callback.fragment.getString(R.string.added2player), Toast.LENGTH_SHORT);
        } else {
            UiUtils.showToast(callback.fragment.getString(R.string.cannot_add_audio_to_play_list), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}

/*
 * Handles the duplicate lookup that onActivityResult runs for a picked audio URI. If any
 * AudioTable row already has that audio_id, a toast reports it. Otherwise the URI enters a
 * reactive chain that maps it through InsertAudioFunction and delivers the Boolean result to
 * AddResultObserver.
 */
package io.github.renmezo.easynews.player;

import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.api.message.UiUtils;

class AddToPlayerCallback implements DatabaseCallback<Cursor> {


    final PlaylistFragment fragment;
    final Uri uri;

    AddToPlayerCallback(PlaylistFragment playlistFragment, Uri uri) {
        this.fragment = playlistFragment;
        this.uri = uri;
    }

    @Override
    public void onSuccess(Cursor cursor) {
        if (cursor.getCount() > 0) {
            String msg = fragment.context.getString(R.string.already_added2player);
            UiUtils.showToast(msg, Toast.LENGTH_SHORT);

        } else {
            io.reactivex.Observable.just(uri).map(
                    new InsertAudioFunction(this)
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new AddResultObserver(this));

        }
    }

    @Override
    public void onError(String error) {
        UiUtils.showToast(fragment.context.getString(R.string.cannot_add_audio_to_play_list), Toast.LENGTH_SHORT);
    }
}

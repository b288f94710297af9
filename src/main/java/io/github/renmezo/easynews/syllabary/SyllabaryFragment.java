/*
 * Shows one syllabary as two grids, five columns and three columns, filled from a JSON asset named
 * by fileName, which a subclass constructor sets. onAttach creates the audio controller first,
 * onCreateView then builds both adapters around it and starts parsing, and the parsed lists go to
 * the adapters when the observer's onNext runs. onStart connects the controller, and onStop stops
 * playback of playlist type 5 before disconnecting, so each connect is matched by a disconnect.
 */
package io.github.renmezo.easynews.syllabary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.model.SyllabaryChar;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.adapter.SyllabaryAdapter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the syllabary hiragana or katakana fragment
 */
public abstract class SyllabaryFragment extends Fragment {

    RecyclerView list5Col;
    RecyclerView list3Col;
    SyllabaryAdapter adapter5;
    SyllabaryAdapter adapter3;
    /**
     * Asset name read by parseCharacters; set by the subclass constructors of HiraganaFragment and
     * KatakanaFragment (so a fragment the system recreates has it too).
     */
    protected String fileName;
    protected AudioPlayerController mediaController;

    @SuppressLint("CheckResult")
    private void loadCharacters() {
        parseCharacters(fileName)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<List<SyllabaryChar>>>() {

                    // Index 0 holds the first 80 entries and index 1 the rest, matching the order
                    // in which parseCharacters adds them.
                    @Override
                    public void onNext(List<List<SyllabaryChar>> lists) {
                        adapter5.setEntries(lists.get(0));
                        adapter3.setEntries(lists.get(1));
                    }

                    @Override
                    public void onComplete() {

                    }


                    @Override
                    public void onError(Throwable e) {

                    }
                });

    }

    /**
     * Both adapters receive mediaController, so it must already exist; onAttach creates it before
     * onCreateView calls this. Nested scrolling is turned off on each grid.
     */
    private void setupLists() {
        list5Col.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        adapter5 = new SyllabaryAdapter(requireContext(), mediaController);
        list5Col.setAdapter(adapter5);
        list5Col.setNestedScrollingEnabled(false);

        list3Col.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        adapter3 = new SyllabaryAdapter(requireContext(), mediaController);
        list3Col.setAdapter(adapter3);
        list3Col.setNestedScrollingEnabled(false);
    }

    /**
     * Acts only while connected and only when PlaybackManager reports playlist type 5; playback of
     * any other playlist type is left untouched.
     */
    private void stopPlayback() {
        if (!mediaController.isConnected())
            return;
        if (PlaybackManager.getPlaylistType() == 5) {
            mediaController.getMediaController().getTransportControls().stop();
        }
    }

    /**
     * The function passed to map reads the asset through UiUtils.readAssetFile and parses it as a
     * JSON array of objects, each needing char_id, character and romanization strings.
     */
    private Observable<List<List<SyllabaryChar>>> parseCharacters(final String fileName) {
        return Observable.just(fileName)
                .map(new Function<String, List<List<SyllabaryChar>>>() {
                    @Override
                    public List<List<SyllabaryChar>> apply(String s) {
                        List<List<SyllabaryChar>> result = new ArrayList<>();
                        String json = UiUtils.readAssetFile(requireContext(), fileName);
                        List<SyllabaryChar> fiveColumnChars = new ArrayList<>();
                        List<SyllabaryChar> threeColumnChars = new ArrayList<>();
                        JSONArray entries;
                        try {
                            entries = new JSONArray(json);
                            // Example: an array of 104 entries gives 80 characters, sixteen full
                            // rows of five, and 24 characters, eight rows of three.
                            for (int i = 0; i < entries.length(); i++) {
                                JSONObject entry = entries.getJSONObject(i);
                                String id = entry.getString("char_id");
                                String character = entry.getString("character");
                                String romanization = entry.getString("romanization");
                                // the first 80 characters fill the five-column grid, the rest the three-column one
                                if (i < 80) {
                                    fiveColumnChars.add(new SyllabaryChar(id, character, romanization));
                                } else {
                                    threeColumnChars.add(new SyllabaryChar(id, character, romanization));
                                }
                            }
                            result.add(fiveColumnChars);
                            result.add(threeColumnChars);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // sync with Mediacontroller
        mediaController.connect();

    }


    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();
        mediaController.disconnect();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mediaController = new AudioPlayerController(
                context,
                AudioPlayerService.class,
                new SyllabaryMediaCallback());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_syllabraries_list, container, false);
        list5Col = rootView.findViewById(R.id.list_5_col);
        list3Col = rootView.findViewById(R.id.list_3_col);
        setupLists();
        loadCharacters();
        return rootView;
    }

    /**
     * Only a non-null state is examined; onSessionDestroyed passes null, so that call has no
     * effect.
     */
    private class SyllabaryMediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                if (state.getState() != PlaybackStateCompat.STATE_PLAYING) {
                    state.getState();
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }

    }
}

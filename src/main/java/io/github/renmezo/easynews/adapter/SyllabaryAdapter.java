/*
 * Shows kana cells, each with its character and romanization. A tap plays that cell's MP3 through
 * the shared audio controller. A character of "_" marks an empty cell: it gets no text, no click
 * listener and no background or foreground.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.SyllabaryChar;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.PlaybackManager;

import java.util.ArrayList;
import java.util.List;

public class SyllabaryAdapter extends RecyclerView.Adapter<SyllabaryAdapter.SyllabaryHolder> {
    private Context context;

    private List<SyllabaryChar> items = new ArrayList<>();
    private final AudioPlayerController audio;

    public SyllabaryAdapter(Context context, AudioPlayerController audio) {
        this.context = context;
        this.audio = audio;
    }

    @Override
    public SyllabaryHolder onCreateViewHolder(ViewGroup parent, int vType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_syllabaries_list_item, parent, false);
        return new SyllabaryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SyllabaryHolder holder, int pos) {
        final SyllabaryChar syllabary = items.get(pos);
        if (!syllabary.getCharacter().equals("_")) {
            //show character
            holder.character.setText(syllabary.getCharacter());
            holder.romanization.setText(syllabary.getRomanization());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // play sound
                    final String sourceBaseUrl = "https://www.nhk.or.jp/lesson/mp3/syllabary/";
                    // For audio name "ka" this gives the base URL followed by "ka.mp3".
                    String audioUrl = sourceBaseUrl + syllabary.getAudioName() + ".mp3";

                    // Nothing plays unless the controller is connected, so taps are silently
                    // ignored before that.
                    if (audio.isConnected()) {
                        if (audio.isPlaying()) {
                            audio.getMediaController().getTransportControls().pause();
                        }
                        ArrayList<AudioItem> audios = new ArrayList<>();
                        // A one-item queue holding the character as its title, the "SYLLABARY"
                        // type, two empty strings and the audio URL.
                        audios.add(new AudioItem(syllabary.getCharacter(), "SYLLABARY", "", "", audioUrl));
                        PlaybackManager.setPlaylist(context, audios, 5);
                        audio.getMediaController().getTransportControls().playFromMediaId("0", null);
                    }

                }
            });
        }
        else {
            // Resource 0 clears the background. setForeground exists on View only from API 23 (M),
            // hence the version check.
            holder.rootView.setBackgroundResource(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.rootView.setForeground(null);

        }
        }
    }

    /**
     * Empty cells have their own view type, so a recycled cell never carries a character's text,
     * sound or background into an empty one, or an empty one's cleared background into a character.
     */
    @Override
    public int getItemViewType(int pos) {
        return items.get(pos).getCharacter().equals("_") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stores the caller's list itself, not a copy, and redraws every cell.
     */
    public void setEntries(List<SyllabaryChar> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class SyllabaryHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView character;
        final TextView romanization;

        SyllabaryHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            character = (TextView) itemView.findViewById(R.id.character);
            romanization = (TextView) itemView.findViewById(R.id.romanization);
        }
    }
}

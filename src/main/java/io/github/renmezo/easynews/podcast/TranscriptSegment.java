/*
 * Pairs one transcript passage's text with the timed words it contains, as parsed by
 * Transcription.
 */
package io.github.renmezo.easynews.podcast;

import java.util.ArrayList;

public class TranscriptSegment {
    private String text;
    private ArrayList<WordTimestamp> words;

    public TranscriptSegment(String text, ArrayList<WordTimestamp> words) {
        this.text = text;
        this.words = words;
    }

    public ArrayList<WordTimestamp> getWords() {
        return words;
    }

    public String getText() {
        return text;
    }

}

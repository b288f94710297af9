/*
 * Holds the start and end time of one transcribed word; Transcription reads them to find where
 * each segment begins and ends.
 */
package io.github.renmezo.easynews.podcast;

public class WordTimestamp {
    private float startTime;
    private float endTime;

    public WordTimestamp(String word, float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public float getStartTime() {
        return startTime;
    }
}

/*
 * Value holder pairing a score, a rating and a label, ordered by score.
 */
package io.github.renmezo.easynews.podcast;

public class ScoredItem implements Comparable<ScoredItem> {

    private float score = 0;

    private float rating;

    private String label = "";

    public ScoredItem(float score, float value, String label) {
        this.score = score;
        this.rating = value;
        this.label = label;
    }

    //Sort by score
    @Override
    public int compareTo(ScoredItem r) {
        // Ascending by score via Float.compare, so 1.5 sorts before 2.0; rating and label do not
        // affect order.
        return Float.compare(this.getScore(), r.getScore());
    }

    public float getRating() {
        return this.rating;
    }

    public float getScore() {
        return this.score;
    }

    public String getLabel() {
        return this.label;
    }
}

/*
 * Supplies the shared syllabary screen with the katakana.json asset as its character source.
 */
package io.github.renmezo.easynews.syllabary;

public class KatakanaFragment extends SyllabaryFragment {

    public KatakanaFragment() {
        fileName = "katakana.json";
    }

    public static KatakanaFragment newInstance() {
        return new KatakanaFragment();
    }
}

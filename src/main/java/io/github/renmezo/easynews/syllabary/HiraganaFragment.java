/*
 * Supplies the shared syllabary screen with the hiragana.json asset as its character source.
 */
package io.github.renmezo.easynews.syllabary;

public class HiraganaFragment extends SyllabaryFragment {

    public HiraganaFragment() {
        fileName = "hiragana.json";
    }

    public static HiraganaFragment newInstance() {
        return new HiraganaFragment();
    }

}

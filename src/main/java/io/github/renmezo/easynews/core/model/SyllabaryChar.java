/*
 * One cell of a kana grid as the syllabary assets list it: the id of the character (the base name
 * of its sound file), the kana ("_" for an empty cell) and its romanization.
 */
package io.github.renmezo.easynews.core.model;

public class SyllabaryChar {
    private String charId;
    private String character;
    private String romanization;

    public SyllabaryChar(String charId, String character, String romanization) {
        this.charId = charId;
        this.character = character;
        this.romanization = romanization;
    }

    public String getCharacter() {
        return character;
    }

    public String getRomanization() {
        return romanization;
    }

    /** The base name of the character's mp3. */
    public String getAudioName() {
        return charId;
    }
}

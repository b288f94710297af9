/*
 * Holds one version string and its release notes, keyed by language code with the notes in server
 * order; the constructor is package-private, so only this package can create one.
 */
package io.github.renmezo.easynews.info;

import java.util.ArrayList;
import java.util.Map;

public class ReleaseNotes {
    private String version;
    private Map<String, ArrayList<String>> notes;

    ReleaseNotes(String version, Map<String, ArrayList<String>> notes) {
        this.version = version;
        this.notes = notes;
    }

    public Map<String, ArrayList<String>> getNotes() {
        return notes;
    }

    public String getVersion() {
        return version;
    }
}

/*
 * One metadata entry of a feed (its metadata JSON: [{id, tag, data[]}]): an article link with this id
 * opens a MetadataDialog with the tag and the data lines.
 */
package io.github.renmezo.easynews.f.feed;

public class MetadataEntry {
    private final String id;
    private final String tag;
    private final String[] data;

    public MetadataEntry(String id, String tag, String[] data) {
        this.id = id;
        this.tag = tag;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String[] getData() {
        return data;
    }
}

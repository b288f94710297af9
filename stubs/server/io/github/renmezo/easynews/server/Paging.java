/*
 * Paging as the clients ask for it: lists sorted on a key (largest first, then by id) and read on
 * from the last item a client holds (its key value and id), or read by offset (from, size) for
 * search hits.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Paging {
    /** items per page of the cursor-paged lists (small, so that the seed data has several pages) */
    static final int PAGE = 4;

    private Paging() {
    }

    /**
     * The items sorted on key (descending, then idKey ascending) that come after the cursor item
     * (cursorValue, cursorId); an empty cursorId starts from the top.
     */
    static List<JsonObject> after(List<JsonObject> items, String key, String idKey, long cursorValue, String cursorId) {
        Comparator<JsonObject> order = Comparator.<JsonObject>comparingLong(o -> -o.get(key).getAsLong())
                .thenComparing(o -> o.get(idKey).getAsString());
        List<JsonObject> sorted = new ArrayList<>(items);
        sorted.sort(order);
        if (cursorId.isEmpty()) return sorted;
        List<JsonObject> rest = new ArrayList<>();
        for (JsonObject o : sorted) {
            long v = o.get(key).getAsLong();
            if (v < cursorValue || (v == cursorValue && o.get(idKey).getAsString().compareTo(cursorId) > 0)) rest.add(o);
        }
        return rest;
    }

    /** The first PAGE of rest under listKey, with has_next. */
    static JsonObject page(List<JsonObject> rest, String listKey) {
        JsonArray array = new JsonArray();
        rest.stream().limit(PAGE).forEach(array::add);
        JsonObject o = new JsonObject();
        o.addProperty("has_next", rest.size() > PAGE);
        o.add(listKey, array);
        return o;
    }

    /** Search hits from..from+size under "results", with has_next and the next from. */
    static JsonObject hits(List<JsonObject> hits, int from, int size) {
        JsonArray array = new JsonArray();
        int end = Math.min(hits.size(), from + size);
        for (int i = Math.max(0, from); i < end; i++) array.add(hits.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("has_next", end < hits.size());
        o.addProperty("from", Math.max(end, from));
        o.add("results", array);
        return o;
    }
}

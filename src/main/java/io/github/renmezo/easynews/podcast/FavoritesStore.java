package io.github.renmezo.easynews.podcast;
public class FavoritesStore {
    public static String getPodcastDir(String podcastId) {
        return "podcasts/" + podcastId;
    }
}

/*
 * Plain data holder for one user's account, built by AccountFetcher from the account reply and
 * saved through NetworkUtils.setAccount. Arrays are stored and returned as the same references, so
 * changing an element through a getter changes the profile itself.
 */
package io.github.renmezo.easynews.user;

public class UserProfile {
    private String name;
    private String signature;
    private String email;
    private String userId;
    private int reputation;
    private int coins;
    private String location;
    private boolean removeAds;
    private Subscription[] subscriptions;
    private String avatarUrl;
    private String[] podcasts;
    private String[] lessons;
    private String[] channels;

    /**
     * Callers must pass the arguments in exactly this order; several neighbouring parameters are
     * Strings, so a swap compiles. Null arrays are accepted as given, though AccountFetcher never
     * passes one.
     */
    public UserProfile(String name, String signature, String email, String userId, int reputation, int coins, String location, boolean removeAds, Subscription[] subscriptions, String avatarUrl, String[] podcasts, String[] lessons, String[] channels) {
        this.name = name;
        this.signature = signature;
        this.email = email;
        this.userId = userId;
        this.reputation = reputation;
        this.coins = coins;
        this.location = location;
        this.removeAds = removeAds;
        this.subscriptions = subscriptions;
        this.avatarUrl = avatarUrl;

        this.podcasts = podcasts;
        this.lessons = lessons;
        this.channels = channels;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getCoins() {
        return coins;
    }

    public String getEmail() {
        return email;
    }

    public String getLocation() {
        return location;
    }

    public String[] getChannels() {
        return channels;
    }

    public String[] getLessons() {
        return lessons;
    }

    public String[] getPodcasts() {
        return podcasts;
    }

    public String getName() {
        return name;
    }

    public Subscription[] getSubscriptions() {
        return subscriptions;
    }

    public int getReputation() {
        return reputation;
    }

    public String getSignature() {
        return signature;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getRemoveAds() {
        return removeAds;
    }

    /**
     * Only avatarUrl, coins, location, name and signature can change after construction; the other
     * eight fields are fixed.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}

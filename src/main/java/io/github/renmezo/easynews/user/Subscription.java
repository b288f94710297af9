/*
 * Holds the type and ttl of one subscription entry from the account reply; the id argument is not
 * stored.
 */
package io.github.renmezo.easynews.user;

public class Subscription {
    private String type;
    private long ttl;

    public Subscription(String id, String type, long ttl) {
        this.type = type;
        this.ttl = ttl;
    }

    public long getTtl() {
        return ttl;
    }

    public String getType() {
        return type;
    }
}

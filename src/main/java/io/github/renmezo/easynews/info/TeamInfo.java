/*
 * Holds the team data parsed by TeamInfoLoader: a name, intro texts keyed by language code, and an
 * ordered list of members.
 */
package io.github.renmezo.easynews.info;

import java.util.ArrayList;
import java.util.Map;

public class TeamInfo {
    private String name;
    /**
     * Keys are language codes, with one entry per code, because duplicates are collapsed while
     * loading.
     */
    private Map<String, String> intros;
    private ArrayList<Member> members;

    public TeamInfo(String name, String logo /* unused*/, Map<String, String> intros, ArrayList<Member> members) {
        this.name = name;
        this.intros = intros;
        this.members = members;
    }

    /**
     * Returns the stored map itself, so changes made by a caller are seen by every later reader.
     */
    public Map<String, String> getIntros() {
        return intros;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    public String getName() {
        return name;
    }

    public static class Member {
        private String name; // Maps to "name"
        private String avatarUrl; // Maps to "avatar_url"

        public Member(String name, String avatarUrl) {
            this.name = name;
            this.avatarUrl = avatarUrl;
        }



        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getName() {
            return name;
        }
    }
}

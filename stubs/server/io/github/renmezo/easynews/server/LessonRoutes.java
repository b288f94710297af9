/*
 * Lessons (lessonfavorite.LessonFavorite): adding a lesson to the user's favourites and taking it
 * out (my_lessons of the account). Codes as for podcast favourites.
 */
package io.github.renmezo.easynews.server;

final class LessonRoutes {
    private LessonRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/lesson/favorite", c -> favorite(c, true));
        r.api("DELETE", "/lesson/disfavor", c -> favorite(c, false));
    }

    private static void favorite(Call c, boolean add) throws Exception {
        Store.User u = c.user();
        if (u == null) return;
        String id = AccountRoutes.str(c.json(), "lesson_id");
        if (Store.find(c.db.lessons, "id", id) == null) c.error(40009);
        else if (add ? !u.lessons.add(id) : !u.lessons.remove(id)) c.error(add ? 40012 : 40013);
        else c.ok(add ? 20003 : 20004);
    }
}

/*
 * Receives the outcome of favoriting a lesson through LessonFavorite and, on success, switches the
 * sheet's favorites chip to the added icon; a failure changes nothing.
 */
package io.github.renmezo.easynews.lessonsheet;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.lessonfavorite.LessonFavorite;

class FavoriteAddedCallback implements LessonFavorite.FavoriteCallback {
    final LessonClassesSheet sheet;

    FavoriteAddedCallback(LessonClassesSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void suc() {
        sheet.favoritesChip.setChipIconResource(R.drawable.ic_list_added_holo_dark);
    }

    @Override
    public void onFailure() {

    }
}

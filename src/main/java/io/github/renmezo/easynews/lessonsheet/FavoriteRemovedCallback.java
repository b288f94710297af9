/*
 * Receives the outcome of removing a lesson from favorites and, on success, switches the sheet's
 * favorites chip back to the add icon; a failure leaves it unchanged.
 */
package io.github.renmezo.easynews.lessonsheet;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.lessonfavorite.LessonFavorite;

class FavoriteRemovedCallback implements LessonFavorite.DisfavorCallback {
    final LessonClassesSheet sheet;

    FavoriteRemovedCallback(LessonClassesSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void suc() {
        sheet.favoritesChip.setChipIconResource(R.drawable.ic_list_add_holo_dark);
    }

    @Override
    public void onFailure() {

    }
}

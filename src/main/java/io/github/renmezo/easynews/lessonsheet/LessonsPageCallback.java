/*
 * Handles each later page of classes for LessonClassesSheet, requested by its scroll listener: it
 * appends the page to the sheet's shared list, records whether more pages exist, and hands the
 * whole list to the adapter.
 */
package io.github.renmezo.easynews.lessonsheet;

import android.view.View;

import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;

import java.util.List;

class LessonsPageCallback implements LessonRepository.MoreLessonsCallback {
    final LessonClassesSheet sheet;

    LessonsPageCallback(LessonClassesSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onLessonsLoaded(boolean hasMore, List<ClassItem> lessons) {
        sheet.loadingCard.setVisibility(View.GONE);
        // Storing the server's answer here re-arms the scroll listener, which cleared hasMore
        // before sending the request.
        sheet.hasMore = hasMore;
        sheet.lessons.addAll(lessons);
        if (sheet.lessons.isEmpty()) {
            sheet.emptyImage.setVisibility(View.VISIBLE);
        } else {
            sheet.emptyImage.setVisibility(View.GONE);

            sheet.descContainer.setVisibility(View.VISIBLE);
            sheet.adapter.setClasses(sheet.lessons);
        }
    }
}

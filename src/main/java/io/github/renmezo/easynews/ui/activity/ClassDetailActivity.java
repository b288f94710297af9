/*
 * One class of a lesson, opened from ClassListAdapter with the extras "class" (ClassItem) and
 * "lesson_img_url" (the lesson's image, the audio page's background and artwork). It shows the page
 * of the class's type: 1 the video, 2 the audio player, 3 the rich text (with its video, if any).
 * The video pages take their turns to landscape themselves (configChanges in the manifest); Back
 * first turns a landscape video back to portrait.
 */
package io.github.renmezo.easynews.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.classdetail.player.AudioPlayerFragment;
import io.github.renmezo.easynews.classdetail.player.ClassDetailVideoFragment;
import io.github.renmezo.easynews.classdetail.player.RichTextFragment;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;

public class ClassDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ClassItem classItem = getIntent().getParcelableExtra("class");
        String lessonImgUrl = getIntent().getStringExtra("lesson_img_url");
        setTitle(classItem.getTitle());

        if (savedInstanceState == null) {
            Fragment page;
            String tag;
            switch (classItem.getType()) {
                case 1:
                    page = ClassDetailVideoFragment.newInstance(classItem);
                    tag = ClassDetailVideoFragment.TAG;
                    break;
                case 2:
                    page = AudioPlayerFragment.newInstance(classItem, lessonImgUrl == null ? "" : lessonImgUrl);
                    tag = AudioPlayerFragment.TAG;
                    break;
                default:
                    page = RichTextFragment.newInstance(classItem);
                    tag = RichTextFragment.TAG;
                    break;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.class_detail_container, page, tag)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.class_detail_container);
        OrientationUtils orientationUtils = null;
        if (page instanceof ClassDetailVideoFragment) {
            orientationUtils = ((ClassDetailVideoFragment) page).getOrientationUtils();
        } else if (page instanceof RichTextFragment) {
            orientationUtils = ((RichTextFragment) page).getOrientationUtils();
        }
        if (orientationUtils != null && orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientationUtils.backToProtVideo();
            return;
        }
        super.onBackPressed();
    }
}

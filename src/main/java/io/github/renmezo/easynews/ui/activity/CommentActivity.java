/*
 * The comments of a thread (a lesson's: THREAD_ID, its comment count COMMENT_NUM, COMMENT_TYPE "LESSON"):
 * MODEL 1 shows the whole list (CommentsListFragment); otherwise the one comment COMMENT_ID with its
 * replies (CommentDetailFragment). The fragments close the screen themselves.
 */
package io.github.renmezo.easynews.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.comments.ui.CommentDetailFragment;
import io.github.renmezo.easynews.comments.ui.CommentsListFragment;

public class CommentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            String threadId = getIntent().getStringExtra("THREAD_ID");
            Fragment fragment;
            if (getIntent().getIntExtra("MODEL", 1) == 1) {
                fragment = CommentsListFragment.newInstance(threadId, getIntent().getIntExtra("COMMENT_NUM", 0),
                        getIntent().getStringExtra("COMMENT_TYPE"));
            } else {
                fragment = CommentDetailFragment.newInstance(threadId, getIntent().getStringExtra("COMMENT_ID"));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}

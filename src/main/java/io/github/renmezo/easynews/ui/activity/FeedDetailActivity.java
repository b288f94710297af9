/*
 * The feed reader for the feed extra: the downloaded copy (DownloadedFeedFragment) when
 * is_downloaded_feed is set, else the online one (OnlineFeedFragment). A post with no article text
 * (no summary, no content) gets its media page instead: the video page when it has a video, else
 * the audio page. The fragment brings its own toolbar; Up and back leave a full-screen video first,
 * then the screen.
 */
package io.github.renmezo.easynews.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.feed.player.BaseFeedFragment;
import io.github.renmezo.easynews.feed.player.DownloadedFeedFragment;
import io.github.renmezo.easynews.feed.player.OnlineFeedFragment;
import io.github.renmezo.easynews.feeddetail.video.LocalFeedVideoFragment;
import io.github.renmezo.easynews.feeddetail.video.RemoteFeedVideoFragment;
import io.github.renmezo.easynews.player.feed.LocalAudioFragment;
import io.github.renmezo.easynews.player.feed.RemoteAudioFragment;

public class FeedDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            FeedItem feed = getIntent().getParcelableExtra("feed");
            boolean downloaded = getIntent().getBooleanExtra("is_downloaded_feed", false);
            Fragment fragment = downloaded ? DownloadedFeedFragment.newInstance(feed) : OnlineFeedFragment.newInstance(feed);
            if (TextUtils.isEmpty(feed.getSummary()) && TextUtils.isEmpty(feed.getContent())) {
                if (feed.hasVideo()) {
                    fragment = downloaded ? LocalFeedVideoFragment.newInstance(feed) : RemoteFeedVideoFragment.newInstance(feed);
                } else if (feed.hasAudio()) {
                    fragment = downloaded ? LocalAudioFragment.newInstance(feed) : RemoteAudioFragment.newInstance(feed);
                }
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseFeedFragment) {
            OrientationUtils orientationUtils = ((BaseFeedFragment) fragment).getOrientationUtils();
            if (orientationUtils != null && orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                StandardGSYVideoPlayer videoPlayer = fragment.getView().findViewById(R.id.video_player);
                videoPlayer.getFullscreenButton().performClick();
                return;
            }
        }
        super.onBackPressed();
    }
}

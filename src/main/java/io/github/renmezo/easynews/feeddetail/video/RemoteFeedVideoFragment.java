/*
 * Plays a video item streamed from the network. Only the id and channel id come from the
 * arguments; the full item is fetched through FeedFetcher, and only then are the popup menu
 * (download and report) and the player set up. Until the fetch calls back, the player and menu
 * button keep their layout state.
 */
package io.github.renmezo.easynews.feeddetail.video;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;

public class RemoteFeedVideoFragment extends BaseFeedVideoFragment {
  public static final String TAG = RemoteFeedVideoFragment.class.getSimpleName();

  public static RemoteFeedVideoFragment newInstance(FeedItem feed) {
    RemoteFeedVideoFragment fragment = new RemoteFeedVideoFragment();

    // Put arguments here.
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override void loadThumbnail() {
    // These two fields of the argument item are all the fetch needs. Everything else waits for the
    // callback.
    String feedId = feed.getId();
    String thread = feed.getChannelId();

    FeedFetcher.fetch(context, thread, feedId, new FeedFetcher.FeedFetchCallback() {
      @Override public void onFeedFetched(FeedItem fetchedFeed) {
        // Replacing feed means the menu actions and the player use the fetched data, not the
        // argument copy.
        feed = fetchedFeed;

        popupMenuButton.setVisibility(View.VISIBLE);
        // A new dialog is built on each click, and its actions read feed at click time.
        popupMenuButton.setOnClickListener(imageButton -> {
          ActionMenuDialog dialog = new ActionMenuDialog();

          dialog.setDownloadListener(() -> FeedHelper.downloadFeed(context, feed, false));

          dialog.setReportListener(() -> FeedHelper.showReportDialog(context, feed));
          dialog.show(((FeedDetailActivity) context).getSupportFragmentManager(), dialog.getTag());
        });

        ImageView imageView;

        // A fetched item without a video leaves the player unconfigured while the menu button
        // still shows.
        if (feed != null && feed.hasVideo()) {
          imageView = new ImageView(context);
          // An empty image URL falls back to the logo; the remote URL is shown with the logo as
          // its placeholder.
          if (!feed.getImageUrl().isEmpty()) {
            //  has remote image
            Picasso.get()
                .load(feed.getImageUrl())
                .placeholder(R.drawable.eler_logo_flag)
                .fit()
                .centerCrop()
                .into(imageView);
          } else {
            Picasso.get()
                .load(R.drawable.eler_logo_flag)
                .fit()
                .centerCrop()
                .into(imageView);
          }
          setupVideoPlayer(imageView, feed.getVideoUrl());
        }
      }
    });
  }
}

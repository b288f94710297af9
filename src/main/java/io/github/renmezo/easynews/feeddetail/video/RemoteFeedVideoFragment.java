package io.github.renmezo.easynews.feeddetail.video;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.fetch.FeedFetcher;
import io.github.renmezo.easynews.screens.fragments.feed.ActionMenuDialog;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;

public class RemoteFeedVideoFragment extends BaseFeedVideoFragment {
  public static final String TAG = RemoteFeedVideoFragment.class.getSimpleName();

  public static RemoteFeedVideoFragment newInstance(FeedItem feed) {
    RemoteFeedVideoFragment fragment = new RemoteFeedVideoFragment();

    // Put arguments here.
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    fragment.y1(bundle);

    return fragment;
  }

  @Override void loadThumbnail() {
    String feedId = feed.getId();
    String thread = feed.getThread();

    FeedFetcher.fetchFeed(context, feedId, thread, new FeedFetcher.FeedFetchCallback() {
      @Override public void onFeedFetched(FeedItem fetchedFeed) {
        feed = fetchedFeed;

        popupMenuButton.setVisibility(View.VISIBLE);
        popupMenuButton.setOnClickListener(imageButton -> {
          ActionMenuDialog dialog = new ActionMenuDialog();

          dialog.setOnDownloadListener(() -> FeedHelper.downloadFeed(context, feed, false));

          dialog.setOnReportListener(() -> FeedHelper.showReportDialog(context, feed));
          dialog.Y1(((FeedDetailActivity) context).s(), dialog.W());
        });

        ImageView imageView;

        if (feed != null && feed.isVideo()) {
          imageView = new ImageView(context);
          if (!feed.getImageUrl().isEmpty()) {
            //  has remote image
            Picasso.get()
                .m(feed.getImageUrl())
                .j(R.drawable.eler_logo_flag)
                .d()
                .a()
                .into(imageView);
          } else {
            Picasso.get()
                .load(R.drawable.eler_logo_flag)
                .d()
                .a()
                .into(imageView);
          }
          setupVideoPlayer(imageView, feed.getVideoUrl());
        }
      }
    });
  }
}

/*
 * Plays a downloaded video item from local files, using the stored thumbnail when one exists and
 * the bundled logo otherwise; items that are not downloaded get no player setup.
 */
package io.github.renmezo.easynews.feeddetail.video;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;

public class LocalFeedVideoFragment extends BaseFeedVideoFragment {
  public static final String TAG = LocalFeedVideoFragment.class.getSimpleName();

  /**
   * Stores the item under the "feed" key that BaseFeedVideoFragment.onAttach reads back.
   */
  public static LocalFeedVideoFragment newInstance(FeedItem feed) {
    LocalFeedVideoFragment fragment = new LocalFeedVideoFragment();

    // Put arguments here.
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override void loadThumbnail() {
    ImageView imageView;

    // The path stays empty unless the item is downloaded. An empty path selects the logo branch
    // below.
    String localImagePath = "";
    if (feed.isDownloaded()) {
      localImagePath = UiUtils.getFilePath(context, feed.getImagePath());
    }

    if (feed != null && feed.hasVideo()) {
      if (feed.isDownloaded()) {
        // Stored paths are turned into full file paths through UiUtils.getFilePath before they are
        // played.
        String videoSource = UiUtils.getFilePath(context, feed.getVideoPath());
        imageView = new ImageView(context);
        if (!localImagePath.isEmpty()) {
          //  has local image
          Picasso.get()
              .load(new File(localImagePath))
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
        setupVideoPlayer(imageView, videoSource);
      }
    }
  }
}

package io.github.renmezo.easynews.feeddetail.video;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.utils.UiUtils;

import java.io.File;

public class LocalFeedVideoFragment extends BaseFeedVideoFragment {
  public static final String TAG = LocalFeedVideoFragment.class.getSimpleName();

  public static LocalFeedVideoFragment newInstance(FeedItem feed) {
    LocalFeedVideoFragment fragment = new LocalFeedVideoFragment();

    // Put arguments here.
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    fragment.y1(bundle);

    return fragment;
  }

  @Override void loadThumbnail() {
    ImageView imageView;

    String localImagePath = "";
    if (feed.isDownloaded()) {
      localImagePath = UiUtils.getLocalFilePath(context, feed.getImageFileName());
    }

    if (feed != null && feed.isVideo()) {
      if (feed.isDownloaded()) {
        String videoSource = UiUtils.getLocalFilePath(context, feed.getVideoFileName());
        imageView = new ImageView(context);
        if (!localImagePath.isEmpty()) {
          //  has local image
          Picasso.get()
              .l(new File(localImagePath))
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
        setupVideoPlayer(imageView, videoSource);
      }
    }
  }
}

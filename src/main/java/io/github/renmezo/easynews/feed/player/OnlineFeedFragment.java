/*
 * Shows a feed item fetched from the network, using the screen built by BaseFeedFragment.
 * setupFeedData asks FeedFetcher for the full item by channel and item id. Its callback replaces
 * the field, hides the spinner and calls refreshContent. refreshContent adds an overflow menu for
 * download and report, then fills the media area, the audio button, the body text and the metadata
 * straight from the item's URLs. isAudioAvailable compares the player's current audio path with
 * this item's audio URL.
 */
package io.github.renmezo.easynews.feed.player;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;

import org.jsoup.Jsoup;

public class OnlineFeedFragment extends BaseFeedFragment {

  public static final String TAG = OnlineFeedFragment.class.getSimpleName();

  public static OnlineFeedFragment newInstance(FeedItem feed){
    OnlineFeedFragment fragment = new OnlineFeedFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  void setupFeedData() {
    // The item from the arguments is only a starting point; the fetched one replaces it before any
    // content is drawn.
    FeedFetcher.fetch(
      context,
      feed.getChannelId(),
      feed.getId(),
      feedFetched -> {
        loadingView.setVisibility(View.GONE);
        feed = feedFetched;
        refreshContent();
    });
  }

  @Override
  void loadFeedHeader() {
    super.loadFeedHeader();
    // The publication time is held in seconds and is multiplied by 1000 to give milliseconds for
    // the relative time span.
    CharSequence ago = DateUtils.getRelativeTimeSpanString(
        feed.getPubTime() * 1000L,
        System.currentTimeMillis(),
        0L,
        DateUtils.FORMAT_ABBREV_RELATIVE);

    // A non-empty tag selects the format string that includes it; otherwise the format with only
    // the channel is used.
    if(feed.getTag() != null && !feed.getTag().isEmpty()) {
      infoView.setText(getString(R.string.feed_channel_info_with_tag,
                                            feed.getChannelTitle(),
                                            feed.getTag(),
                                            ago.toString()));
    } else {
      infoView.setText(context.getString(R.string.feed_channel_info,
                                         feed.getChannelTitle(),
                                         ago.toString()));
    }

  }

  @Override
  protected void refreshContent() {
    setupToolbarButtons();
    popupMenuButton.setVisibility(View.VISIBLE);
    popupMenuButton.setOnClickListener(v -> {
      ActionMenuDialog actionMenuDialog = new ActionMenuDialog();
      actionMenuDialog.setDownloadListener(() -> FeedHelper.downloadFeed(context, feed, false));
      actionMenuDialog.setReportListener(() -> FeedHelper.showReportDialog(context, feed));
      // The host must be a FeedDetailActivity, because the cast fails with any other activity.
      actionMenuDialog.show(((FeedDetailActivity)context).getSupportFragmentManager(), actionMenuDialog.getTag());
    });

    if(feed != null && feed.hasVideo()) {
      ImageView videoThumbview = new ImageView(context);

      // The video thumbnail uses the remote image when there is one, and the bundled logo
      // otherwise.
      if(!feed.getImageUrl().isEmpty()){
        final RequestCreator creator = Picasso.get().load(feed.getImageUrl());
        creator.placeholder(R.drawable.eler_logo_flag).fit().centerCrop().into(videoThumbview);
      }
      else{
        final RequestCreator creator = Picasso.get().load(R.drawable.eler_logo_flag);
        creator.fit().centerCrop().into(videoThumbview);
      }

      playVideo(videoThumbview, feed.getVideoUrl());

    } else if(feed != null && feed.hasImage()) {
      // Reached only for items without video.
      feedImageView.setVisibility(View.VISIBLE);
      final RequestCreator creator = Picasso.get().load(feed.getImageUrl());
      creator.placeholder(R.drawable.placeholder).fit().centerCrop().into(feedImageView);
    }

    if(feed.hasAudio()) {
      fab.setVisibility(View.VISIBLE);
      // Passes the FEED_AUDIO source tag, with the image URL as artwork. FeedPlayerSheet uses that
      // tag to recognise feed playback.
      fab.setOnClickListener(e -> playAudioItem(AudioPathResolver.getAudioId(feed), "FEED_AUDIO", feed.getImageUrl(), feed.getAudioUrl()));
    }

    // Same visible-text check as for stored items: markup with no text hides the body.
    if(feed != null && ! Jsoup.parse(feed.getContent()).body().text().isEmpty()) {
      contentView.setVisibility(View.VISIBLE);
      loadContentPlain(feed.getContent());
    } else {
      contentView.setVisibility(View.GONE);
    }

    if(!feed.getMetadata().isEmpty()) parseMetadata(feed.getMetadata());
  }

  @Override
  boolean isAudioAvailable() {
    // Compares with the audio URL, the same value this fragment passes to playAudioItem, rather
    // than a local file path.
    return audioPlayer.isConnected() && audioPlayer.getMediaController() != null
        && audioPlayer.getMediaController().getMetadata() != null
        && audioPlayer.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(feed.getAudioUrl());
  }
}

/*
 * Shows a feed item that is stored on the device, using the screen built by BaseFeedFragment.
 * newInstance puts the item in the arguments bundle. setupFeedData does not fetch anything and
 * calls refreshContent at once. refreshContent resolves the stored image, video and audio paths
 * through UiUtils.getFilePath, then fills the media area, the audio button, the body text and the
 * metadata. isAudioAvailable lets the base class tell whether the connected player is already
 * playing this item's local audio file.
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
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;

import org.jsoup.Jsoup;

public class DownloadedFeedFragment extends BaseFeedFragment {

  public static final String TAG = DownloadedFeedFragment.class.getSimpleName();

  /**
   * Stores the item under the "feed" key, the same key OnlineFeedFragment uses.
   */
  public static DownloadedFeedFragment newInstance(FeedItem feed){

    DownloadedFeedFragment fragment = new DownloadedFeedFragment();

    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);

    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  void setupFeedData() {
    loadingView.setVisibility(View.GONE);
    refreshContent();
  }

  @Override
  void loadFeedHeader() {
    super.loadFeedHeader();

    // The download date is held in seconds, so it is multiplied by 1000 to give the epoch
    // milliseconds that DateUtils expects.
    CharSequence ago = DateUtils.getRelativeTimeSpanString(
        feed.getDownloadDate() * 1000L,
        System.currentTimeMillis(),
        0L,
        DateUtils.FORMAT_ABBREV_RELATIVE);
    infoView.setText(context.getString(R.string.feed_channel_info,
                                       feed.getChannelTitle(),
                                       ago.toString()));
  }

  @Override
  protected void refreshContent() {
    setupToolbarButtons();
    // Stays empty when the item has no image, and the video branch below then uses the bundled
    // logo instead.
    String downloadedFeedImagePath = "";

    if(feed.hasImage()){
      downloadedFeedImagePath = UiUtils.getFilePath(context, feed.getImagePath());
    }

    if(feed != null && feed.hasVideo()) {
      String thumbnailPath = UiUtils.getFilePath(context, feed.getVideoPath());
      ImageView videoThumbview = new ImageView(context);

      if(!downloadedFeedImagePath.isEmpty()){
        final RequestCreator creator = Picasso.get().load(new File(downloadedFeedImagePath));
        creator.placeholder(R.drawable.eler_logo_flag).fit().centerCrop().into(videoThumbview);
      }
      else{
        final RequestCreator creator = Picasso.get().load(R.drawable.eler_logo_flag);
        creator.fit().centerCrop().into(videoThumbview);
      }

      playVideo(videoThumbview, thumbnailPath);

    } else if(feed != null && feed.hasImage() && ! feed.hasVideo()) {
      // An item with an image but no video shows the stored picture in the header image view, with
      // a generic placeholder while it loads.
      feedImageView.setVisibility(View.VISIBLE);
      final RequestCreator creator = Picasso.get().load(new File(downloadedFeedImagePath));
      creator.placeholder(R.drawable.placeholder).fit().centerCrop().into(feedImageView);
    }

    if(feed.hasAudio()) {
      fab.setVisibility(View.VISIBLE);
      // The audio path is resolved when the button is tapped. The DOWNLOADED_FEED_AUDIO source tag
      // is one of the two tags FeedPlayerSheet checks to treat playback as feed audio, and the
      // artwork value is left empty.
      fab.setOnClickListener(e -> {
        String audioPath = UiUtils.getFilePath(context, feed.getAudioPath());
        playAudioItem(AudioPathResolver.getAudioId(feed), "DOWNLOADED_FEED_AUDIO", "", audioPath);
      });
    }

    // Jsoup strips the HTML, so the body is shown only when it has visible text; content like
    // "<p></p>" hides it.
    if(feed != null && !Jsoup.parse(feed.getContent()).body().text().isEmpty()) {
      contentView.setVisibility(View.VISIBLE);
      loadContentPlain(feed.getContent());
    } else {
      contentView.setVisibility(View.GONE);
    }

    if(!feed.getMetadata().isEmpty()) parseMetadata(feed.getMetadata());
  }

  @Override
  boolean isAudioAvailable() {
    String audioPath = UiUtils.getFilePath(context, feed.getAudioPath());
    // True only when the player is connected, has metadata, and its audio path equals this item's
    // resolved local path, so another item's playback does not count.
    return audioPlayer.isConnected() && audioPlayer.getMediaController() != null
        && audioPlayer.getMediaController().getMetadata() != null
        && audioPlayer.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(audioPath);
  }
}

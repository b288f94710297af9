/*
 * Robolectric tests drive MainActivity's playlist page from adding audio through playback to
 * removal. openPlaylist must run first, because it sets the activity and session fields that every
 * other helper reads. It starts the session service, shows a PlaylistFragment and waits until the
 * controller is connected and the list has the expected number of rows. audioFile registers title
 * and 65 s duration metadata for a content Uri, so that adding it through addFromPicker gives a
 * row showing "01:05". After that, rows() lays the list out, tap() sends touches and loaded()
 * checks the session's media id and playback state.
 */
package io.github.renmezo.easynews.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.dialog2.UpgradePlanDialog;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp",
        shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class PlaylistFragmentTest {
    private MainActivity activity;
    // Assigned by openPlaylist from the activity's playback controller; loaded() reads its
    // metadata and playback state, so it is null until openPlaylist has run.
    private MediaControllerCompat session;
    // Filled by the create listener that addsTwoFilesPlaysTheSecondAndRemovesOne installs, in
    // creation order, so the last entry is the newest player and the one the assertions treat as
    // current.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    // The same DataSource goes to both the shadow retriever and the shadow player. The title and
    // duration read when a row is added then agree with the player prepared when it is played:
    // 65000 ms is 65 s, shown as "01:05".
    private Uri audioFile(String name, String title) {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/audio%3A" + name);
        DataSource source = DataSource.toDataSource(activity, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // MediaInfo takes the duration in ms and a preparation delay, here 10 ms.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 10));
        return uri;
    }

    /** A tap on the FAB opens the system picker; the picked document comes back to the page. */
    private void addFromPicker(Uri uri, String toast) throws Exception {
        tap(activity.getPlaylistFab());
        // The picker may start only after posted work runs, hence the wait; peek leaves the
        // started intent in place, so the get on the next line still finds it.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // Cleared before the result is delivered so that the wait below sees only the toast this
        // pick causes; otherwise a second call expecting "Added to the playlist" would match the
        // toast left by the first.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        StandIn.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Measured and laid out at a fixed 480 x 800 on every call, so rows added since the last call
    // get bound holders; without a layout, findViewHolderForAdapterPosition returns null.
    private RecyclerView rows() {
        RecyclerView list = activity.findViewById(R.id.player_fragment_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** A finger on the view's centre, through the window, so whatever lies on top of it takes the tap. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Down and up share the same down time and point, and the up follows 50 ms later, so the
        // pair reads as a single click at the centre.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        // Relies on rows() having bound the holder at that position; a position with no holder
        // would make this throw.
        return text(rows().findViewHolderForAdapterPosition(position).itemView, id);
    }

    // Media ids are playlist positions as strings: the test's second row loads as "1", and next
    // from it wraps to "0".
    private boolean loaded(String mediaId, int state) {
        return session.getMetadata() != null && mediaId.equals(session.getMetadata().getDescription().getMediaId())
                && session.getPlaybackState().getState() == state;
    }

    /** The playlist page, connected to the audio service, once it lists the stored audios (the empty sign when none). */
    private void openPlaylist(int stored) throws Exception {
        // The service is started before the activity is built; the wait below then requires the
        // activity's playback controller to report connected.
        SessionRouting.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIn.show(activity, new PlaylistFragment());
        activity.getPlaylistFab().setVisibility(View.VISIBLE); // as the drawer's Playlist entry shows it
        RecyclerView list = activity.findViewById(R.id.player_fragment_recyclerview);
        // All three conditions must hold together: the row count equals stored, and the empty sign
        // is visible exactly when stored is 0. For openPlaylist(10), ten rows are needed and the
        // sign must not show.
        StandIn.await("the playlist", () -> activity.getPlaybackController().isConnected()
                && list.getAdapter().getItemCount() == stored
                && (activity.findViewById(R.id.list_is_empty).getVisibility() == View.VISIBLE) == (stored == 0));
        session = activity.getPlaybackController().getMediaController();
    }

    @Test
    public void withoutThePrimePlanTheTenthAudioIsTheLast() throws Exception {
        // Ten audio rows, ids id0 to id9, go into the provider before the page opens, so the page
        // lists ten on start.
        ContentValues values = new ContentValues();
        for (int i = 0; i < 10; i++) {
            new AudioItem("id" + i, "LOCAL_AUDIO", "Song " + i, "", "content://x/" + i).putValues(values);
            RuntimeEnvironment.getApplication().getContentResolver().insert(AudioTable.CONTENT_URI, values);
        }
        openPlaylist(10);
        // performClick is enough here; with ten stored, the FAB shows the upgrade dialog, and the
        // final assertion proves that no picker activity was started.
        activity.getPlaylistFab().performClick();
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("upgrade_plan_dialog") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("upgrade_plan_dialog") instanceof UpgradePlanDialog);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void addsTwoFilesPlaysTheSecondAndRemovesOne() throws Exception {
        // Installed before the service starts, so every player the service creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openPlaylist(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_is_empty).getVisibility());

        Uri first = audioFile("1", "First song");
        Uri second = audioFile("2", "Second song");
        addFromPicker(first, "Added to the playlist");
        StandIn.await(() -> rows().getAdapter().getItemCount() == 1);
        addFromPicker(second, "Added to the playlist");
        // The same Uri picked a second time only gives the "Already in the playlist" toast; the
        // count checked next stays at 2.
        addFromPicker(second, "Already in the playlist");
        // Also waits for the second row's duration text, which comes from the 65000 ms metadata,
        // before reading titles.
        StandIn.await(() -> rows().getAdapter().getItemCount() == 2 && "01:05".equals(row(1, R.id.duration)));
        assertEquals(View.GONE, activity.findViewById(R.id.list_is_empty).getVisibility());
        assertEquals("First song", row(0, R.id.title));
        assertEquals("Second song", row(1, R.id.title));
        // A successful pick leaves a persisted read permission on the picked document.
        assertFalse(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        // play the second row: the service loads it, the mini player and the full player sheet show it
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        StandIn.await(() -> loaded("1", PlaybackStateCompat.STATE_PLAYING));
        assertEquals("Second song", session.getMetadata().getDescription().getTitle().toString());
        assertEquals(second.toString(), session.getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH"));
        // The newest shadow player must have been given the second Uri, proving the click reached
        // the media player and not only the session metadata.
        assertEquals(DataSource.toDataSource(activity, second), players.get(players.size() - 1).getDataSource());
        assertEquals("Second song", text(activity.findViewById(R.id.content), R.id.player_news_title));
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PodcastPlayerControllerBottomSheetFragment");
        View sheetView = sheet.getView();
        // Gives the sheet time to bind the now-playing item before its texts are read.
        StandIn.idle(200);
        assertEquals("Second song", text(sheetView, R.id.title));
        assertEquals("01:05", text(sheetView, R.id.voice_duration));

        // the sheet: next wraps to the first row, previous goes back to the second, skip ahead seeks
        sheetView.findViewById(R.id.next).performClick();
        StandIn.await(() -> loaded("0", PlaybackStateCompat.STATE_PLAYING));
        assertEquals("First song", text(sheetView, R.id.title));
        sheetView.findViewById(R.id.previous).performClick();
        StandIn.await(() -> loaded("1", PlaybackStateCompat.STATE_PLAYING));
        sheetView.findViewById(R.id.go_ahead).performClick();
        StandIn.idle(100);
        // After go_ahead, the position must be at least the skip amount stored in PlayerChecks,
        // counted from where playback stood.
        assertTrue(players.get(players.size() - 1).getCurrentPositionRaw() >= PlayerChecks.getSkip(activity));

        // speed from the settings dialog of the sheet
        sheetView.findViewById(R.id.player_setting_button).performClick();
        StandIn.idle(100);
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialogfragment_player_setting");
        SeekBar speed = settings.getView().findViewById(R.id.speed_seek_bar);
        // DPAD_LEFT moves the speed seek bar down one step; the asserts below check that the
        // stored speed drops under 1 and that the session's playback state reports that same speed
        // exactly.
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        StandIn.idle(100);
        assertTrue(PlayerChecks.getSpeed(activity) < 1f);
        assertEquals(PlayerChecks.getSpeed(activity), session.getPlaybackState().getPlaybackSpeed(), 0f);
        settings.dismiss();
        sheet.dismiss();
        StandIn.idle(100);

        // pause and play from the mini player, by taps on its button's centre: the whole button shows, clear of the add button
        View playButton = activity.findViewById(R.id.player_play_button);
        // getGlobalVisibleRect returns false when nothing of the view shows. Equal areas mean the
        // button is not clipped, and no intersection means the FAB does not cover it, so tap()
        // reaches the button itself.
        Rect button = new Rect();
        Rect fab = new Rect();
        assertTrue(playButton.getGlobalVisibleRect(button) && activity.getPlaylistFab().getGlobalVisibleRect(fab));
        assertEquals(playButton.getWidth() * playButton.getHeight(), button.width() * button.height());
        assertFalse(Rect.intersects(button, fab));
        // Each tap toggles the mini player, giving paused, playing, paused in turn, while the
        // media id stays "1".
        tap(playButton);
        StandIn.await(() -> loaded("1", PlaybackStateCompat.STATE_PAUSED));
        tap(playButton);
        StandIn.await(() -> loaded("1", PlaybackStateCompat.STATE_PLAYING));
        tap(playButton);
        StandIn.await(() -> loaded("1", PlaybackStateCompat.STATE_PAUSED));

        // remove the first row through the selection mode
        rows().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        StandIn.idle(100);
        activity.findViewById(R.id.menu_delete).performClick();
        StandIn.await(() -> rows().getAdapter().getItemCount() == 1);
        assertEquals("Second song", row(0, R.id.title));
        // The provider must keep exactly one row, whose AUDIO_ID is the second file's Uri string,
        // so the removal reaches storage and not only the adapter.
        try (Cursor rows = activity.getContentResolver().query(AudioTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(second.toString(), rows.getString(rows.getColumnIndexOrThrow(AudioTable.AUDIO_ID)));
        }
    }
}

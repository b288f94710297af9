/*
 * Runs two tools against a server address that refuses connections, with every language list
 * cached and stamped with the current time so they count as fresh. Speech recognition must leave
 * its processing state after the failure, and after the activity goes to the background and back
 * the mic must react to a press again. Image-to-text must bring back its send button and first
 * screen after a failed upload, and none of the three coins may be spent. The address is a system
 * property set for the whole class and cleared afterwards.
 */
package io.github.renmezo.easynews.tools;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.e.b.speechtotext.SpeechToTextFragment;
import io.github.renmezo.easynews.image2text.Image2TextFragment;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** With the server out of reach (the lists already cached), the tools' requests fail and their screens come back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineErrorsTest {

    @BeforeClass
    public static void pointAtAStoppedServer() throws Exception {
        // Starting and then stopping a local server gives an address that was real but no longer
        // accepts connections.
        EasyNewsServer gone = EasyNewsServer.startLocal();
        System.setProperty("easynews.server", gone.baseUrl());
        gone.stop();
    }

    @AfterClass
    public static void clear() {
        // Cleared so the address does not carry over into test classes run later in the same JVM.
        System.clearProperty("easynews.server");
    }

    @Before
    public void cacheTheLists() {
        // Runs before each test, because Robolectric gives every test a fresh application and
        // preferences.
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        LanguagePrefs.setSupportTranslationLanguagesJson(app, "[{\"code\":\"en\",\"name\":\"English\"},{\"code\":\"ja\",\"name\":\"Japanese\"}]");
        LanguagePrefs.setLastUpdateTranslationLanguageListTime(app, now);
        LanguagePrefs.setSupportSpeechToTextLanguagesJson(app, "[{\"code\":\"ja-JP\",\"name\":\"Japanese\"}]");
        LanguagePrefs.setLastUpdateSpeechToTextLanguagesTime(app, now);
        LanguagePrefs.setSupportTextToSpeechVoicesJson(app, "[{\"name\":\"ja-JP-Wavenet-A\",\"language\":\"ja\",\"language_name\":\"Japanese\"}]");
        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(app, now);
        // Three coins, so the final assertion can show that the failed upload spent none.
        CoinUtils.addCoins(3);
    }

    /**
     * Resource id the mic button's current drawable was created from, used to tell which icon is
     * shown.
     */
    private static int icon(View mic) {
        return shadowOf(((FloatingActionButton) mic).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void failedRecognitionEndsTheWaitAndTheMicWorksAgainAfterTheBackground() throws Exception {
        SpeechToTextFragment fragment = new SpeechToTextFragment();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StandIn.show(activity, fragment);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View root = fragment.getView();
        View mic = root.findViewById(R.id.mic);

        // A press and release with zero times and coordinates; afterwards the processing view must
        // show while the request runs.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(root, R.id.processing));
        await("recognition failed", () -> !shown(root, R.id.processing));

        // Sends the activity to the background and back; the next press must then show
        // ic_mic_holo_dark.
        controller.pause().stop().start().resume();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(R.drawable.ic_mic_holo_dark, icon(mic));
    }

    @Test
    public void failedUploadGivesTheSendButtonBack() throws Exception {
        Image2TextFragment fragment = new Image2TextFragment();
        MainActivity activity = StandIn.host(fragment);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(activity.getCacheDir(), "picked.png");
        // A 64 by 64 RGB PNG in the cache dir serves as the picked image.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picture);
        View root = fragment.getView();
        click(root, R.id.screen_1);
        // Answers the picker intent that screen_1 started, with RESULT_OK and the file's URI as
        // its data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        click(root, R.id.done);
        // The done button must be visible again and the progress view hidden once the upload has
        // failed.
        await("upload failed", () -> root.findViewById(R.id.done).getVisibility() == View.VISIBLE
                && !shown(root, R.id.custom_progress));
        // The first screen is back and the balance is still 3, so the failed upload cost nothing.
        assertTrue(shown(root, R.id.screen_2));
        assertEquals(3, CoinUtils.getCoins());
    }
}

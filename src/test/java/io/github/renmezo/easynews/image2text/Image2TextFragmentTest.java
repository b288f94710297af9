/*
 * Follows the image-to-text screen through its three screens: picking and cropping a picture,
 * reading its text, then detecting the language, translating and speaking it. The crop is answered
 * by handing the activity a result for the request it started, pointing at a PNG written to the
 * cache. Two coins are added, and one is expected to remain after the text is read. Every
 * MediaPlayer created is collected so the last one can be checked against the spoken audio file.
 * The SessionRouting classes are installed as Robolectric shadows for the whole class.
 */
package io.github.renmezo.easynews.image2text;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class Image2TextFragmentTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void readsTheCroppedImageThenDetectsTranslatesAndSpeaksItsText() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        Image2TextFragment fragment = new Image2TextFragment();
        MainActivity activity = StandIn.host(fragment);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CoinUtils.addCoins(2);
        File picture = new File(activity.getCacheDir(), "picked.png");
        // A 320 by 200 PNG; the same sizes are given as hints below and come back in the expected
        // text.
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Robolectric's bitmaps carry no pixels: the size of the copy the screen compresses is told here
        ShadowBitmapFactory.provideWidthAndHeightHints(new File(activity.getFilesDir(), "img.png").getPath(), 320, 200);
        View root = fragment.getView();

        await("languages", () -> text(root, R.id.translation_to).equals("English"));
        click(root, R.id.screen_1);
        // Clicking screen_1 starts the crop activity for a result. Its request code is checked,
        // then RESULT_OK with the picture's file URI is delivered back.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop result moves the screen to screen_2.
        assertEquals(View.VISIBLE, root.findViewById(R.id.screen_2).getVisibility());

        click(root, R.id.done);
        await("text", () -> shown(root, R.id.screen_3));
        assertEquals("この画像の大きさは、幅 320 ピクセル、高さ 200 ピクセルです。", text(root, R.id.image2text_result));
        // Two coins were added and one was spent, leaving 1.
        assertEquals(1, CoinUtils.getCoins());
        // The detected language is filled in after the text appears, so it is awaited separately.
        await("language", () -> text(root, R.id.detected_lang_type).equals("Japanese"));

        click(root, R.id.translate_fbtn);
        await("translation", () -> !text(root, R.id.translate_result).isEmpty());
        assertEquals("[ja→en] この画像の大きさは、幅 320 ピクセル、高さ 200 ピクセルです。", text(root, R.id.translate_result));

        File audio = new File(activity.getFilesDir(), "image2text-audio.mp3");
        // Gives the shadow player a 60000 ms duration with no preparation delay for
        // image2text-audio.mp3, so it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(root, R.id.speech_fbtn);
        await("speech", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        // The last player created is the one that played the speech file.
        assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
    }
}

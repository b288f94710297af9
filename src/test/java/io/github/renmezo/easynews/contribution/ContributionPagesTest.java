/*
 * Hosts MakeElerBetterFragment in MainActivity and works through its three tabbed pages:
 * contributing a podcast feed link, uploading a picked image and sending feedback. Each test turns
 * the ViewPager to one page with page(), drives its buttons and waits until a
 * VerticalStepperItemView reaches a state. It then checks what the server from StandIn.start
 * recorded in its db, which is shared across the class.
 */
package io.github.renmezo.easynews.contribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import moe.feng.common.stepperview.VerticalStepperItemView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ContributionPagesTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** The "make ELer better" screen turned to one of its pages. */
    private static <T extends Fragment> T page(MakeElerBetterFragment host, int position, Class<T> type) throws InterruptedException {
        // The page is found by fragment type among the host's child fragments rather than by
        // position, since a ViewPager also keeps neighbouring pages. The short idle lets the page
        // switch settle first.
        ViewPager pager = host.getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(position);
        StandIn.idle(50);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails the test when none of the host's child fragments has the wanted type.
        throw new AssertionError("no page " + type);
    }

    private static int state(View page, int stepper) {
        return ((VerticalStepperItemView) page.findViewById(stepper)).getState();
    }

    @Test
    public void aPodcastLinkIsLookedUpThenContributed() throws Exception {
        MakeElerBetterFragment host = new MakeElerBetterFragment();
        MainActivity activity = StandIn.host(host);
        Net.login(activity, "hana@example.com", "sakura123");
        // Position 0 is the podcast page, 1 the image page and 2 the feedback page.
        assertEquals(3, ((TabLayout) host.getView().findViewById(R.id.tabs)).getTabCount());
        View view = page(host, 0, PodContributionFragment.class).getView();

        ((EditText) view.findViewById(R.id.input_http)).setText(server.baseUrl() + "/rss/hoshi.xml");
        // Submitting only looks the RSS address up: stepper 1 turns done and the feed's title is
        // shown. The confirm button then makes the contribution, which completes stepper 2.
        view.findViewById(R.id.btn_submit).performClick();
        StandIn.await(() -> state(view, R.id.stepper_1) == VerticalStepperItemView.STATE_DONE);
        assertEquals("Hoshi to Kagaku", ((TextView) view.findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.btn_confirm).performClick();
        StandIn.await(() -> state(view, R.id.stepper_2) == VerticalStepperItemView.STATE_DONE);
        // The server stores the new podcast as p04, with the logged-in account's id as
        // contributor.
        assertEquals("u1001", server.db.podcast("p04").get("contributor").getAsString());
    }

    @Test
    public void feedbackNeedsALoginAndReachesTheServer() throws Exception {
        MakeElerBetterFragment host = new MakeElerBetterFragment();
        MainActivity activity = StandIn.host(host);
        View view = page(host, 2, FeedbackFragment.class).getView();
        ((EditText) view.findViewById(R.id.feedback_edit)).setText("ふりがなが小さい");
        view.findViewById(R.id.btn_submit).performClick();
        StandIn.idle(50);
        // Without a login, the click only toasts please_login and leaves the submit button
        // showing, so the same text can be sent after logging in.
        assertEquals(activity.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_submit).getVisibility());

        Net.login(activity, "hana@example.com", "sakura123");
        view.findViewById(R.id.btn_submit).performClick();
        StandIn.await(() -> state(view, R.id.stepper_1) == VerticalStepperItemView.STATE_DONE);
        // A successful send clears the editor, and the server then holds exactly this one feedback
        // entry.
        assertEquals("", ((EditText) view.findViewById(R.id.feedback_edit)).getText().toString());
        assertEquals(1, server.db.feedback.size());
        assertEquals("ふりがなが小さい", server.db.feedback.get(0).get("feedback").getAsString());
    }

    @Test
    public void aPickedImageIsUploaded() throws Exception {
        MakeElerBetterFragment host = new MakeElerBetterFragment();
        MainActivity activity = StandIn.host(host);
        Net.login(activity, "hana@example.com", "sakura123");
        // The permission is granted before the click, because the test expects the select button
        // to start an activity for result right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View view = page(host, 1, ImageContributionFragment.class).getView();

        view.findViewById(R.id.btn_select).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 64×48 PNG is written to the cache directory with ImageIO, which runs on the test JVM.
        // Its file URI is returned under the started intent, after which the page marks stepper 2
        // selected.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(VerticalStepperItemView.STATE_SELECTED, state(view, R.id.stepper_2));

        view.findViewById(R.id.btn_upload).performClick();
        StandIn.await(() -> state(view, R.id.stepper_2) == VerticalStepperItemView.STATE_DONE);
        // The upload reaches the server as one non-empty byte array.
        assertEquals(1, server.db.contributedImages.size());
        assertTrue(server.db.contributedImages.get(0).length > 0);
    }
}

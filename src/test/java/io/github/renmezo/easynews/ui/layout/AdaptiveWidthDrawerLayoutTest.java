/*
 * Checks the drawer's width in dp on two screen sizes. A 360dp-wide screen gets its width less
 * 56dp (304dp), and an 800dp-wide screen is capped at 6 × 56 = 336dp.
 */
package io.github.renmezo.easynews.ui.layout;

import static org.junit.Assert.assertEquals;

import android.view.View;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveWidthDrawerLayoutTest {

    private static int drawerWidthDp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View drawer = activity.findViewById(R.id.nav_view);
        // Layout params hold the width in pixels, so dividing by density and rounding gives dp.
        // For example, at density 2 a width of 608px gives 304dp, which is 360 − 56.
        return Math.round(drawer.getLayoutParams().width / activity.getResources().getDisplayMetrics().density);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void narrowScreenLeavesFiftySixDpBesideTheDrawer() {
        assertEquals(360 - 56, drawerWidthDp());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void wideScreenCapsTheDrawerAtSixTimesFiftySixDp() {
        assertEquals(6 * 56, drawerWidthDp());
    }
}

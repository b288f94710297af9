/*
 * Robolectric checks of the app's start: the Application is an ELer that is also the shared
 * instance, with a single request queue. After start, the stored version number and the device's
 * language code are recorded, and the user counts as logged out when no session is stored.
 */
package io.github.renmezo.easynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.github.renmezo.easynews.preferences.AppPrefs;
import io.github.renmezo.easynews.preferences.LanguagePrefs;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ELerTest {

    @Test
    public void startsAsTheApplicationWithOneRequestQueue() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ELer);
        assertSame(app, ELer.getInstance());
        assertNotNull(ELer.getRequestQueue());
        // Two calls yielding the same object show the queue is made once and reused, not built
        // anew on each call.
        assertSame(ELer.getRequestQueue(), ELer.getRequestQueue());
    }

    @Test
    public void startMigratesStoredStateAndRecordsTheDeviceLanguage() {
        ELer app = ELer.getInstance();
        assertEquals("13.3.0", AppPrefs.getVersionNum(app));
        assertEquals(Locale.getDefault().getLanguage(), LanguagePrefs.getDeviceLangCode(app));
        // no stored session: logged out
        assertFalse(app.loggedIn);
    }
}

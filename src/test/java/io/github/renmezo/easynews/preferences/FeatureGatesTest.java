/*
 * Checks how stored preference values gate paid access, ads, session expiry, API token refresh and
 * the account wipe on a version change, all against the Robolectric application context. Each test
 * writes values through static setters and reads the outcome through other static helpers. The
 * assertions depend on the order of the set and clear calls within a test.
 */
package io.github.renmezo.easynews.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.info.VersionMigrator;
import io.github.renmezo.easynews.token.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureGatesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void paidAccessComesFromTheSecondOrFourthFlagAndAnyFlagHidesAds() {
        // With nothing stored, the user has no paid access and ads may show.
        assertFalse(NetworkUtils.isLoggedIn(context));
        assertTrue(AdLoader.canShowAds(context));

        // The first flag on its own hides ads but does not grant paid access.
        NetworkUtils.setFirstFlag(context, true);
        assertFalse(NetworkUtils.isLoggedIn(context));
        assertFalse(AdLoader.canShowAds(context));

        NetworkUtils.setSecondFlag(context, true);
        NetworkUtils.setFourthFlag(context, true);
        // The fourth flag survives this clear, so access stays on; clearing the third and fourth
        // flags then leaves no flag set, which removes access and lets ads show again.
        NetworkUtils.clearFirstAndSecondFlags(context);
        assertTrue(NetworkUtils.isLoggedIn(context));
        NetworkUtils.clearThirdAndFourthFlags(context);
        assertFalse(NetworkUtils.isLoggedIn(context));
        assertTrue(AdLoader.canShowAds(context));
    }

    @Test
    public void sessionCountsAsExpiringEightMinutesBeforeItsEnd() {
        // With no expiration time stored, the session already counts as expiring.
        assertTrue(LoginChecker.isSessionExpiringSoon(context));
        LoginChecker.extendSession(context);
        assertFalse(LoginChecker.isSessionExpiringSoon(context));
        // Seven minutes left falls inside the eight-minute margin named by the test, so the
        // session counts as expiring again.
        SessionPrefs.setExpirationTime(context, System.currentTimeMillis() + 7 * 60 * 1000);
        assertTrue(LoginChecker.isSessionExpiringSoon(context));
        LoginChecker.extendSession(context);
        // Clearing right after an extension wins, so the session is treated as expiring once more.
        LoginChecker.clearSession(context);
        assertTrue(LoginChecker.isSessionExpiringSoon(context));
    }

    @Test
    public void apiTokenMustBeFetchedWhenMissingOrAboutToExpire() {
        // True here means a token must be fetched, as the test name says: no token stored gives
        // true.
        assertTrue(TokenManager.isTokenValid(context));
        AuthManager.setIpa(context, "token");
        // An hour left is far enough ahead that no fetch is needed.
        AuthManager.setApiTokenExpirationTime(context, System.currentTimeMillis() + 60 * 60 * 1000);
        assertFalse(TokenManager.isTokenValid(context));
        // One minute left is close enough to expiry to require a fetch.
        AuthManager.setApiTokenExpirationTime(context, System.currentTimeMillis() + 60 * 1000);
        assertTrue(TokenManager.isTokenValid(context));
    }

    @Test
    public void aNewVersionWipesTheStoredAccountOnce() {
        NetworkUtils.setSessionId(context, "session");
        // With "13.2.0" stored, the first migration clears the session; the second call finds
        // nothing to migrate and keeps the new session.
        AppPrefs.setVersionNum(context, "13.2.0");
        VersionMigrator.migrateIfNeeded(context);
        assertTrue(NetworkUtils.getSessionId(context).isEmpty());
        NetworkUtils.setSessionId(context, "session");
        VersionMigrator.migrateIfNeeded(context);
        assertFalse(NetworkUtils.getSessionId(context).isEmpty());
    }
}

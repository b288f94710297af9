/*
 * Drives the login, sign-up, password-recovery, profile-editing, avatar, coin-transfer and Google
 * sign-in flows through the real fragments hosted in MainActivity, against the EasyNewsServer
 * returned by StandIn.start(). Each test types into views, clicks, and then waits with
 * StandIn.await for the asynchronous reply. Only then does it assert on both the screen and the
 * server's Store of users, sessions, codes and tokens. The server lives for the whole class, so
 * the coin test reads the starting cloud balance instead of assuming one.
 */
package io.github.renmezo.easynews.account;

import static io.github.renmezo.easynews.tools.Screens.snackbar;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.contribution.FeedbackFragment;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.server.Store;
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
import java.util.HashSet;

import javax.imageio.ImageIO;

/** The account pages in MainActivity's content container, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    /**
     * Kept so tests can read and change the server's Store directly, for example to plant a user
     * or check that a session was deleted.
     */
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * Returns the fragment now in the content container; tests check its type after each action to
     * learn which page is showing.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Sheets and dialogs are not in the content container, so this scans every fragment the
     * manager holds. It returns the first fragment of the given type, or null when none is
     * attached.
     */
    private static <T extends Fragment> T sheet(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Only sets the text; nothing is sent until a button is clicked.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * StandIn.idle(50) follows every click so the next step does not run ahead of the click's
     * queued work; server replies may still need StandIn.await.
     */
    private static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        StandIn.idle(50);
    }

    /**
     * Reads a stepper item's state, for example STATE_DONE once that step has completed.
     */
    private static int state(View root, int stepper) {
        return ((VerticalStepperItemView) root.findViewById(stepper)).getState();
    }

    /** The login page, the e-mail and password typed in and sent. */
    private static MainActivity logIn(String email, String password) throws InterruptedException {
        // Hosts a fresh LoginFragment in a new MainActivity and submits the form. It does not wait
        // for the answer, so callers await the page or message they expect.
        MainActivity activity = StandIn.host(LoginFragment.newInstance());
        View page = shown(activity).getView();
        type(page, R.id.input_email, email);
        type(page, R.id.input_password, password);
        click(page, R.id.btn_login);
        return activity;
    }

    @Test
    public void logInByEmailSeeTheProfileAndLogOut() throws Exception {
        MainActivity activity = logIn("nobody@example.com", "whatever1");
        StandIn.await(() -> activity.getString(R.string.account_not_exit).equals(snackbar(activity)));
        View login = shown(activity).getView();
        type(login, R.id.input_email, "ken@example.com");
        type(login, R.id.input_password, "wrong-password");
        click(login, R.id.btn_login);
        StandIn.await(() -> activity.getString(R.string.password_not_match).equals(snackbar(activity)));
        // After a refusal, the login button is usable again and no login state is set.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertFalse(ELer.getInstance().loggedIn);

        // This uses the same page and e-mail, and only the password changes, so the login succeeds
        // and the content container then holds an AccountFragment.
        type(login, R.id.input_password, "fuji2024");
        click(login, R.id.btn_login);
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        View profile = shown(activity).getView();
        assertEquals("Ken", text(profile, R.id.name));
        assertEquals("ken@example.com", text(profile, R.id.email_content));
        // user_name is looked up on the activity rather than the page, so the name must reach the
        // activity's own views too; the refresh button is shown once logged in.
        assertEquals("Ken", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.getRefreshButton().getVisibility());

        // The session id is read before logging out so that the server can afterwards be checked
        // for its removal.
        String session = NetworkUtils.getSessionId(activity);
        click(profile, R.id.logout_btn);
        StandIn.await(() -> shown(activity) instanceof LoginFragment);
        assertFalse(ELer.getInstance().loggedIn);
        // Logging out clears both sides: the stored session id is empty and the server no longer
        // holds the session.
        assertEquals("", NetworkUtils.getSessionId(activity));
        assertFalse(server.db.sessions.containsKey(session));
    }

    @Test
    public void signUpInThreeStepsWithTheEmailedCode() throws Exception {
        MainActivity activity = StandIn.host(LoginFragment.newInstance());
        // Sign-up starts from the login page's link, replacing the page in the content container.
        click(shown(activity).getView(), R.id.link_signup);
        View page = shown(activity).getView();
        assertTrue(shown(activity) instanceof SignUpFragment);

        type(page, R.id.input_email, "nao@example.com");
        click(page, R.id.to_verify);
        StandIn.await(() -> state(page, R.id.stepper_1) == VerticalStepperItemView.STATE_DONE);
        // The code is the last one the server produced, read through lastCode; typing it is enough
        // to reveal the sign-up button, with no click.
        type(page, R.id.input_verification_code, server.lastCode());
        StandIn.await(() -> page.findViewById(R.id.btn_signup_container).getVisibility() == View.VISIBLE);

        type(page, R.id.input_name, "Nao");
        type(page, R.id.input_password, "umi2025");
        type(page, R.id.input_reEnterPassword, "umi2025");
        click(page, R.id.btn_signup);
        // umi2025 is refused on the page itself, with passwd_length_error set as the field's
        // error, so no wait is needed; the longer password then goes through.
        assertEquals(activity.getString(R.string.passwd_length_error),
                ((EditText) page.findViewById(R.id.input_password)).getError().toString());
        type(page, R.id.input_password, "umi-no-hi-2025");
        type(page, R.id.input_reEnterPassword, "umi-no-hi-2025");
        click(page, R.id.btn_signup);
        // A successful sign-up logs the new user in and shows the profile.
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        assertEquals("nao@example.com", text(shown(activity).getView(), R.id.email_content));
        assertTrue(ELer.getInstance().loggedIn);
    }

    @Test
    public void recoverThePasswordWithTheEmailedCode() throws Exception {
        // The user is built with newUser and then stored under its id by the put, so this test
        // does not depend on the accounts other tests use.
        Store.User mio = server.db.newUser("mio@example.com", "Mio", "kawa-2024-old");
        server.db.users.put(mio.id, mio);
        MainActivity activity = StandIn.host(LoginFragment.newInstance());
        // forget_passwd opens the recovery page. Its steps mirror sign-up: the e-mail, then the
        // emailed code, then the new password.
        click(shown(activity).getView(), R.id.forget_passwd);
        View page = shown(activity).getView();

        type(page, R.id.input_email, "mio@example.com");
        click(page, R.id.to_verify);
        StandIn.await(() -> state(page, R.id.stepper_1) == VerticalStepperItemView.STATE_DONE);
        type(page, R.id.input_recovery_code, server.lastCode());
        StandIn.await(() -> page.findViewById(R.id.btn_update_container).getVisibility() == View.VISIBLE);
        type(page, R.id.input_password, "kawa-2025-new");
        type(page, R.id.input_reEnterPassword, "kawa-2025-new");
        click(page, R.id.btn_update);
        // After the update, the app returns to the login page and shows reset_passwd_suc as a
        // toast.
        StandIn.await(() -> shown(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.reset_passwd_suc), ShadowToast.getTextOfLatestToast());

        // Logging in with the new password shows that the server stored it.
        View login = shown(activity).getView();
        type(login, R.id.input_email, "mio@example.com");
        type(login, R.id.input_password, "kawa-2025-new");
        click(login, R.id.btn_login);
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
    }

    @Test
    public void editTheNameTheSignatureAndTheLocation() throws Exception {
        MainActivity activity = logIn("hana@example.com", "sakura123");
        StandIn.await(() -> shown(activity) instanceof AccountFragment);

        // Each profile row opens its own sheet; the name sheet starts with the current name.
        click(shown(activity).getView(), R.id.user_name_container);
        UserNameDialogFragment name = sheet(activity, UserNameDialogFragment.class);
        assertEquals("Hana", text(name.getView(), R.id.user_name_editor));
        type(name.getView(), R.id.user_name_editor, "Hanako");
        click(name.getView(), R.id.done);
        // The wait covers both the server's stored name and the profile page, so the edit must
        // reach the server and come back to the screen.
        StandIn.await(() -> "Hanako".equals(server.db.userByEmail("hana@example.com").name)
                && "Hanako".equals(text(shown(activity).getView(), R.id.name)));

        click(shown(activity).getView(), R.id.signature_container);
        SignatureSheet signature = sheet(activity, SignatureSheet.class);
        type(signature.getView(), R.id.signature_editor, "毎日ニュースを読む");
        click(signature.getView(), R.id.done);
        StandIn.await(() -> "毎日ニュースを読む".equals(text(shown(activity).getView(), R.id.signature_content)));

        click(shown(activity).getView(), R.id.location_container);
        LocationEditDialog location = sheet(activity, LocationEditDialog.class);
        type(location.getView(), R.id.location_editor, "Kyoto");
        click(location.getView(), R.id.done);
        StandIn.await(() -> "Kyoto".equals(text(shown(activity).getView(), R.id.location_content)));
        // The server holds the new signature and location, and the account cached by NetworkUtils
        // carries the new location too.
        Store.User hana = server.db.userByEmail("hana@example.com");
        assertEquals("毎日ニュースを読む", hana.signature);
        assertEquals("Kyoto", hana.location);
        assertEquals("Kyoto", NetworkUtils.getAccount(activity).getLocation());

        // the server no longer knows the session: the sheet stays open with the edit, and can be cancelled
        server.db.sessions.remove(NetworkUtils.getSessionId(activity));
        // Only the server's copy of the session is removed; the app still sends its stored id, so
        // this edit is refused.
        click(shown(activity).getView(), R.id.location_container);
        LocationEditDialog refused = sheet(activity, LocationEditDialog.class);
        View edit = refused.getView();
        type(edit, R.id.location_editor, "Osaka");
        click(edit, R.id.done);
        // The done button showing again marks the end of the refused request; the sheet is still
        // added and keeps the typed text.
        StandIn.await(() -> edit.findViewById(R.id.done).getVisibility() == View.VISIBLE);
        assertTrue(refused.isAdded());
        assertEquals("Osaka", text(edit, R.id.location_editor));
        // Backing out closes the dialog without saving, and the server still holds Kyoto.
        refused.requireDialog().onBackPressed();
        StandIn.await(() -> !refused.isAdded());
        assertEquals("Kyoto", server.db.userByEmail("hana@example.com").location);
    }

    @Test
    public void changeTheAvatarByPickingCroppingAndUploading() throws Exception {
        MainActivity activity = logIn("ken@example.com", "fuji2024");
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        // The storage permission is granted before the picture is tapped, so the test runs with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        click(shown(activity).getView(), R.id.profile_image);
        // The tap starts an activity for result with request code 203. The test answers it itself
        // with a real 80 by 80 PNG written to the cache directory.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        File picked = new File(activity.getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        StandIn.idle(50);

        // The returned image opens a ProfileImageSheet. Uploading from it sets the avatar on the
        // server, closes the sheet and leaves avatar.png in the app's files directory.
        ProfileImageSheet sheet = sheet(activity, ProfileImageSheet.class);
        assertNotNull(sheet);
        click(sheet.getView(), R.id.upload);
        StandIn.await(() -> server.db.userByEmail("ken@example.com").avatar != null && !sheet.isAdded());
        assertTrue(new File(activity.getFilesDir(), "avatar.png").exists());
        assertTrue(shown(activity) instanceof AccountFragment);
    }

    @Test
    public void moveCoinsBothWaysWithinTheBalances() throws Exception {
        // 50 local coins are added before the activity starts, so the sheet's local wallet shows
        // 50.
        CoinUtils.addCoins(50);
        MainActivity activity = logIn("hana@example.com", "sakura123");
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        // Every later cloud check is relative to this balance read from the server.
        int cloud = server.db.userByEmail("hana@example.com").coins;

        click(shown(activity).getView(), R.id.coins_layout_container);
        CoinTransferDialog dialog = sheet(activity, CoinTransferDialog.class);
        View sheet = dialog.getView();
        assertEquals("50", text(sheet, R.id.local_wallet));
        click(sheet, R.id.transfer);
        // Pressing transfer with no direction chosen only shows please_make_a_choice.
        assertEquals(activity.getString(R.string.please_make_a_choice), ShadowToast.getTextOfLatestToast());

        click(sheet, R.id.local_to_cloud_radio_btn);
        // 99999999999 is larger than an int can hold, and 51 exceeds the 50 local coins; both get
        // invalid_input_value and change nothing.
        type(sheet, R.id.local_to_cloud_editor, "99999999999");
        click(sheet, R.id.transfer);
        assertEquals(activity.getString(R.string.invalid_input_value), ShadowToast.getTextOfLatestToast());
        type(sheet, R.id.local_to_cloud_editor, "51");
        click(sheet, R.id.transfer);
        assertEquals(activity.getString(R.string.invalid_input_value), ShadowToast.getTextOfLatestToast());
        // Moving 20 from local to cloud gives local 50 − 20 = 30, and the cloud rises by 20 on
        // both the sheet and the server.
        type(sheet, R.id.local_to_cloud_editor, "20");
        click(sheet, R.id.transfer);
        StandIn.await(() -> "30".equals(text(sheet, R.id.local_wallet)));
        assertEquals(String.valueOf(cloud + 20), text(sheet, R.id.cloud_wallet));
        assertEquals(cloud + 20, server.db.userByEmail("hana@example.com").coins);

        click(sheet, R.id.cloud_to_local_radio_btn);
        // cloud + 21 is one more than the cloud balance now holds (cloud + 20), so it is refused.
        type(sheet, R.id.cloud_to_local_editor, String.valueOf(cloud + 21));
        click(sheet, R.id.transfer);
        assertEquals(activity.getString(R.string.invalid_input_value), ShadowToast.getTextOfLatestToast());
        // Moving 5 back gives local 30 + 5 = 35 and cloud cloud + 20 − 5 = cloud + 15, in
        // CoinUtils, on the server and in the cached account.
        type(sheet, R.id.cloud_to_local_editor, "5");
        click(sheet, R.id.transfer);
        StandIn.await(() -> "35".equals(text(sheet, R.id.local_wallet)));
        assertEquals(35, CoinUtils.getCoins());
        assertEquals(cloud + 15, server.db.userByEmail("hana@example.com").coins);
        assertEquals(cloud + 15, NetworkUtils.getAccount(activity).getCoins());
    }

    private static Intent googleAnswer(String idToken) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-123", idToken, "yui@example.com", "Yui", "Yui", "Kato",
                null, Long.MAX_VALUE, "g-123", new HashSet<>());
        return new Intent().putExtra("googleSignInStatus", new Status(0)).putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleSignInGoesAsFarAsTheServersTokenExchange() throws Exception {
        MainActivity activity = StandIn.host(LoginFragment.newInstance());
        View page = shown(activity).getView();
        // the Google button's own child takes the click
        ((android.view.ViewGroup) page.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The test answers this one started activity twice, through the same intent.
        assertEquals(2345, signIn.requestCode);

        // a token Google never issued: the server refuses it
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, googleAnswer("forged-token"));
        // A refused token puts the page back: the Google button visible, the processing indicator
        // gone, and no login.
        StandIn.await(() -> page.findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.google_login_processing).getVisibility() == View.GONE);
        assertFalse(ELer.getInstance().loggedIn);

        // Mapping the token to the e-mail in the server's googleTokens makes the exchange succeed
        // as that address.
        server.db.googleTokens.put("google-id-token-1", "yui@example.com");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, googleAnswer("google-id-token-1"));
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        assertEquals("yui@example.com", text(shown(activity).getView(), R.id.email_content));
    }

    @Test
    public void anExpiringSessionIsRenewedOnceWithTheRefreshToken() throws Exception {
        MainActivity activity = logIn("hana@example.com", "sakura123");
        StandIn.await(() -> shown(activity) instanceof AccountFragment);
        String session = NetworkUtils.getSessionId(activity);
        String refreshToken = NetworkUtils.getRefreshToken(activity);
        // The saved session and refresh token let the test compare them afterwards. A different
        // session id and isSessionExpiringSoon false after the submit show that the submit renewed
        // the session.
        LoginChecker.clearSession(activity);

        // StandIn.show puts the feedback page on screen; its submit is the request that leads to
        // the renewal.
        FeedbackFragment feedback = StandIn.show(activity, new FeedbackFragment());
        type(feedback.getView(), R.id.feedback_edit, "もっと早く");
        click(feedback.getView(), R.id.btn_submit);
        StandIn.await(() -> state(feedback.getView(), R.id.stepper_1) == VerticalStepperItemView.STATE_DONE);
        assertNotEquals(session, NetworkUtils.getSessionId(activity));
        assertFalse(LoginChecker.isSessionExpiringSoon(activity));

        // the old refresh token was spent on the renewal
        NetworkUtils.setRefreshToken(activity, refreshToken);
        LoginChecker.clearSession(activity);
        click(feedback.getView(), R.id.restart);
        type(feedback.getView(), R.id.feedback_edit, "もう一度");
        click(feedback.getView(), R.id.btn_submit);
        // That refusal shows refresh_token_not_match as a toast and logs the user out, leaving an
        // empty session id.
        StandIn.await(() -> activity.getString(R.string.refresh_token_not_match).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ELer.getInstance().loggedIn);
        assertEquals("", NetworkUtils.getSessionId(activity));
    }
}

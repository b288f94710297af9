/*
 * Switches MainActivity's content to the account pages (DrawerHelper calls it AccountHelper): the
 * profile, login, sign-up and password recovery pages, all under drawer entry 16 (account). The
 * pages call it after a login, a logout or an edit of the account, which come back from the server
 * at any time, so the switch doesn't wait for a saved state.
 */
package io.github.renmezo.easynews.ui.activity.main;

import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.AccountFragment;
import io.github.renmezo.easynews.account.ForgetPasswordFragment;
import io.github.renmezo.easynews.account.LoginFragment;
import io.github.renmezo.easynews.account.SignUpFragment;

public class MainActivityNavigator {

    /**
     * The profile page; launchedFromLogin makes it download the avatar before showing it.
     */
    public static void openAccount(MainActivity activity, boolean launchedFromLogin) {
        showAccountPage(activity, AccountFragment.newInstance(launchedFromLogin));
    }

    public static void openLogin(MainActivity activity) {
        showAccountPage(activity, LoginFragment.newInstance());
    }

    public static void openSignup(MainActivity activity) {
        showAccountPage(activity, SignUpFragment.newInstance());
    }

    public static void openForgetPassword(MainActivity activity) {
        showAccountPage(activity, new ForgetPasswordFragment());
    }

    private static void showAccountPage(MainActivity activity, Fragment page) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, page)
                .commitAllowingStateLoss();
        activity.navigationView.getMenu().getItem(16).setChecked(true);
        activity.selectedIndex = 16;
    }
}

/*
 * The main screen: a drawer of pages (R.menu.drawer_view, by index) around one content container,
 * with a toolbar, a loading spinner, the playlist, radio and lessons buttons, a refresh button and a
 * back button that some pages show. The helpers of this package (DrawerHelper, NavigationRouter,
 * StartupHelper, NavHeaderHelper, PreferenceChangeHandler) fill and drive the fields below. The theme
 * and full-screen setting are applied before the window is drawn.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.ui.settings.SettingsFragment;

import java.util.Stack;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "MainActivity";

    /** Drawer indices of the pages shown, the current one on top. */
    static Stack<Integer> navHistory = new Stack<>();

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    RelativeLayout navHeaderView;
    ImageView navHeaderImage;
    ImageView profileImage;
    View profileInfoLayout;
    TextView userNameView;
    TextView reputationView;
    TextView coinsView;
    TextView koyomiView;
    View vipBadge;

    /** Drawer index of the page shown. */
    int selectedIndex;
    FragmentTransaction transaction;
    /** Page change to commit once the drawer has closed. */
    Runnable pendingAction;
    Handler handler = new Handler(Looper.getMainLooper());
    /** First visible row of the settings page, kept across recreate(). */
    int settingsValue;

    private FloatingActionButton playlistFab;
    private FloatingActionButton radioFab;
    private FloatingActionButton lessonsFab;
    private View refreshButton;
    private ImageButton backButton;
    /** Keeps the audio service bound, so playback goes on from page to page, while this activity lives. */
    private AudioPlayerController playbackController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        UiUtils.applyFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playlistFab = findViewById(R.id.playlist_fab);
        radioFab = findViewById(R.id.radio_fab);
        lessonsFab = findViewById(R.id.lessons_fab);
        refreshButton = findViewById(R.id.refresh_btn);
        backButton = findViewById(R.id.back_btn);
        playbackController = new AudioPlayerController(this, AudioPlayerService.class,
                new android.support.v4.media.session.MediaControllerCompat.Callback() {
                });
        playbackController.connect();
        DrawerHelper.setupDrawer(this);
        StartupHelper.showDateAndKoyomi(this);
        NavHeaderHelper.refreshProfile(this);
        NavHeaderHelper.refreshLessonsBadge(this);
        NavHeaderHelper.refreshNotificationBadge(this);
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selectedIndex");
            settingsValue = savedInstanceState.getInt("settingsValue");
        }
        if (ELer.getInstance().isRecreating) {
            // the theme, night mode or full screen changed (PreferenceChangeHandler): the same page, made anew
            ELer.getInstance().isRecreating = false;
            StartupHelper.reselectCurrentFragment(this);
        } else if (savedInstanceState != null) {
            // recreated by the system: the page came back with the fragments; its entry, title and buttons
            MenuItem item = navigationView.getMenu().getItem(selectedIndex);
            item.setChecked(true);
            setTitle(item.getTitle());
            DrawerHelper.updateTopBarVisibility(this);
        } else if ("ACTION_SHORTCUTS".equals(getIntent().getAction())) {
            // a launcher shortcut, handed on by SplashActivity: its drawer entry
            selectedIndex = getIntent().getIntExtra("nav_menu", 0);
            StartupHelper.reselectCurrentFragment(this);
        } else {
            StartupHelper.restoreSelectedFragment(this);
        }
        UiUtils.getPrefs(getString(R.string.settings_shared_pref_name)).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /** The settings page's scroll position goes with the page index into the recreated screen. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content);
        if (page instanceof SettingsFragment) {
            settingsValue = ((SettingsFragment) page).getFirstVisiblePosition();
        }
        outState.putInt("selectedIndex", selectedIndex);
        outState.putInt("settingsValue", settingsValue);
    }

    /** Back closes the drawer, else returns to the page shown before (navHistory), else leaves. */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (navHistory.isEmpty()) {
            super.onBackPressed();
        } else {
            selectedIndex = navHistory.pop();
            StartupHelper.reselectCurrentFragment(this);
        }
    }

    @Override
    protected void onDestroy() {
        UiUtils.getPrefs(getString(R.string.settings_shared_pref_name)).unregisterOnSharedPreferenceChangeListener(this);
        playbackController.disconnect();
        super.onDestroy();
    }

    /**
     * Pages start pickers and sign-in through this activity: their results go on to the page shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Theme, night mode and full screen recreate the screen; the chosen shortcuts are given to the launcher. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceChangeHandler.onPreferenceChanged(this, sharedPreferences, key);
    }

    /** The notifications page got new notifications from the server: the drawer's unread badge is refreshed. */
    public void onNotificationsReceived() {
        NavHeaderHelper.refreshNotificationBadge(this);
    }

    public AudioPlayerController getPlaybackController() {
        return playbackController;
    }

    public View getPlaylistFab() {
        return playlistFab;
    }

    public View getRadioFab() {
        return radioFab;
    }

    public View getLessonsFab() {
        return lessonsFab;
    }

    public View getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    /** A page of the lessons list has arrived: the loading spinner goes, the new-lessons badge is refreshed. */
    public void onListLoaded() {
        findViewById(R.id.spin_kit).setVisibility(View.GONE);
        NavHeaderHelper.refreshLessonsBadge(this);
    }
}

package io.github.renmezo.easynews.ui.activity.main;

import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.content.fragments.about.AboutAppFragment;
import io.github.renmezo.easynews.account.AccountFragment;
import io.github.renmezo.easynews.account.LoginFragment;
import io.github.renmezo.easynews.content.fragments.channels.ChannelsFragment;
import io.github.renmezo.easynews.content.fragments.downloads.DownloadsFragment;
import io.github.renmezo.easynews.furigana.FuriganaGeneratorFragment;
import io.github.renmezo.easynews.content.fragments.imagetext.ImageToTextFragment;
import io.github.renmezo.easynews.content.fragments.improve.MakeElerBetterFragment;
import io.github.renmezo.easynews.content.fragments.lessons.LessonsFragment;
import io.github.renmezo.easynews.content.fragments.notebook.NotebookFragment;
import io.github.renmezo.easynews.content.fragments.notification.NotificationFragment;
import io.github.renmezo.easynews.player.PlaylistFragment;
import io.github.renmezo.easynews.content.fragments.radio.RadioFragment;
import io.github.renmezo.easynews.ui.settings.SettingsFragment;
import io.github.renmezo.easynews.e.b.speechtotext.SpeechToTextFragment;
import io.github.renmezo.easynews.content.fragments.support.SupportFragment;
import io.github.renmezo.easynews.content.fragments.syllabaries.SyllabariesFragment;
import io.github.renmezo.easynews.translation.TranslationFragment;
import io.github.renmezo.easynews.content.fragments.tts.TextToSpeechFragment;
import io.github.renmezo.easynews.content.fragments.wordbook.WordbookFragment;
import io.github.renmezo.easynews.helpers.common.UiUtils;
import io.github.renmezo.easynews.helpers.player.PlaybackManager;
import io.github.renmezo.easynews.helpers.user.NetworkUtils;

public class NavigationRouter {

    public static void selectInitialItem(MainActivity activity) {
        onNavigationItemSelected(activity, activity.navigationView.getMenu().getItem(21));
    }

    static void showFragmentForItem(MainActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.channels:
                activity.transaction.o(R.id.content, new ChannelsFragment(),
                        UiUtils.getString(R.string.channels));
                activity.selectedIndex = 0;
                break;
            case R.id.nav_radio:
                if (ELer.getInstance().isLoggedIn) {
                    NetworkUtils.getUserProfile(activity);
                    if (activity.getPlaybackController().isPlaying() && PlaybackManager.getCurrentSource() == 2) {
                        activity.transaction.o(R.id.content,
                                RadioFragment.newInstance(1),
                                UiUtils.getString(R.string.radio));
                    } else {
                        activity.transaction.o(R.id.content,
                                RadioFragment.newInstance(0),
                                UiUtils.getString(R.string.radio));
                    }
                } else {
                    activity.transaction.o(R.id.content,
                            RadioFragment.newInstance(0),
                            UiUtils.getString(R.string.radio));
                }
                activity.selectedIndex = 1;
                break;
            case R.id.nav_lessons:
                activity.transaction.o(R.id.content, new LessonsFragment(),
                        UiUtils.getString(R.string.lessons));
                activity.selectedIndex = 2;
                break;
            case R.id.nav_downloaded:
                activity.transaction.o(R.id.content, new DownloadsFragment(),
                        UiUtils.getString(R.string.downloads));
                activity.selectedIndex = 5;
                break;
            case R.id.nav_playlist:
                activity.transaction.o(R.id.content, new PlaylistFragment(),
                        UiUtils.getString(R.string.playlist));
                activity.selectedIndex = 6;
                break;
            case R.id.nav_make_eler_better:
                activity.transaction.o(R.id.content, new MakeElerBetterFragment(),
                        UiUtils.getString(R.string.make_eler_better));
                activity.selectedIndex = 4;
                break;
            case R.id.nav_notebook:
                activity.transaction.o(R.id.content, NotebookFragment.newInstance(),
                        UiUtils.getString(R.string.notebook));
                activity.selectedIndex = 8;
                break;
            case R.id.nav_wordbook:
                activity.transaction.o(R.id.content, new WordbookFragment(),
                        UiUtils.getString(R.string.wordbook));
                activity.selectedIndex = 7;
                break;
            case R.id.nav_translation:
                activity.transaction.o(R.id.content, new TranslationFragment(),
                        UiUtils.getString(R.string.translation));
                activity.selectedIndex = 9;
                break;
            case R.id.nav_text_to_speech:
                activity.transaction.o(R.id.content, new TextToSpeechFragment(),
                        UiUtils.getString(R.string.text_to_speech));
                activity.selectedIndex = 11;
                break;
            case R.id.nav_furigana_generator:
                activity.transaction.o(R.id.content, new FuriganaGeneratorFragment(),
                        UiUtils.getString(R.string.furigana_generator));
                activity.selectedIndex = 10;
                break;
            case R.id.nav_speech_to_text:
                activity.transaction.o(R.id.content, SpeechToTextFragment.newInstance(),
                        UiUtils.getString(R.string.speech_to_text));
                activity.selectedIndex = 12;
                break;
            case R.id.nav_image_2_text:
                activity.transaction.o(R.id.content, ImageToTextFragment.newInstance(),
                        UiUtils.getString(R.string.image_2_text));
                activity.selectedIndex = 13;
                break;
            case R.id.nav_syllabaries:
                activity.transaction.o(R.id.content, SyllabariesFragment.newInstance(true),
                        UiUtils.getString(R.string.syllabaries));
                activity.selectedIndex = 14;
                break;
            case R.id.nav_settings:
                activity.transaction.o(R.id.content, SettingsFragment.newInstance(activity.settingsValue),
                        UiUtils.getString(R.string.settings));
                activity.selectedIndex = 15;
                break;
            case R.id.nav_account:
                if (ELer.getInstance().isLoggedIn)
                    activity.transaction.o(R.id.content, AccountFragment.newInstance(false),
                            UiUtils.getString(R.string.account));
                else
                    activity.transaction.o(R.id.content, LoginFragment.newInstance(),
                            UiUtils.getString(R.string.account));
                activity.selectedIndex = 16;
                break;
            case R.id.nav_aboutapp:
                activity.transaction.o(R.id.content, AboutAppFragment.newInstance(),
                        UiUtils.getString(R.string.about_app));
                activity.selectedIndex = 17;
                break;
            case R.id.nav_check_new_version:
                UiUtils.openUrl(activity, UiUtils.getString(R.string.official_website_url));
                activity.selectedIndex = 18;
                break;
            case R.id.nav_feedback:
                UiUtils.sendFeedback(activity);
                activity.selectedIndex = 19;
                break;
            case R.id.nav_rate:
                UiUtils.rateApp(activity);
                activity.selectedIndex = 20;
                break;
            case R.id.nav_support:
                activity.transaction.o(R.id.content, new SupportFragment(),
                        UiUtils.getString(R.string.coins_and_prime));
                activity.selectedIndex = 21;
                break;
            case R.id.nav_notification:
                activity.transaction.o(R.id.content, new NotificationFragment(),
                        UiUtils.getString(R.string.notification));
                activity.selectedIndex = 3;
                break;
        }
    }

    static void onNavigationItemSelected(MainActivity activity, MenuItem item) {
        activity.findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        activity.transaction = activity.getSupportFragmentManager().a();
        activity.transaction.p(android.R.anim.fade_in, android.R.anim.fade_out);
        if (activity.selectedIndex != 20 && activity.selectedIndex != 19 && activity.selectedIndex != 18) {
            if (!MainActivity.navHistory.contains(activity.selectedIndex)) {
                MainActivity.navHistory.push(activity.selectedIndex);
            } else {
                MainActivity.navHistory.remove((Object) activity.selectedIndex);
                MainActivity.navHistory.push(activity.selectedIndex);
            }
        }

        showFragmentForItem(activity, item);
        item.setChecked(true);
        activity.setTitle(item.getTitle());
        DrawerHelper.updateTopBarVisibility(activity);
        activity.pendingAction = () -> {
            activity.transaction.g();
            activity.findViewById(R.id.spin_kit).setVisibility(View.INVISIBLE);
        };
        activity.handler = new Handler();
        if (activity.drawerLayout.C(Gravity.START)) {
            activity.drawerLayout.h();
            activity.drawerLayout.a(new DrawerLayout.d_2() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void b(View drawerView) {
                    if (activity.pendingAction != null) {
                        activity.handler.post(activity.pendingAction);
                        activity.pendingAction = null;
                    }
                }

                @Override
                public void a(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        } else {
            activity.transaction.g();
            activity.findViewById(R.id.spin_kit).setVisibility(View.INVISIBLE);
        }
    }
}

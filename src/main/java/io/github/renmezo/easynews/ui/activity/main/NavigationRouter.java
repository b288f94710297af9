/*
 * Turns a drawer menu choice into a fragment swap in MainActivity's content container, keeps a
 * back-navigation history, and delays the commit until the drawer has closed.
 * onNavigationItemSelected starts a fresh transaction in activity.transaction and records the
 * outgoing index in MainActivity.navHistory. showFragmentForItem then adds the replace and sets
 * activity.selectedIndex. The commit runs either at once or from activity.pendingAction, which a
 * one-shot drawer listener posts to activity.handler. StartupHelper passes selectedIndex to
 * getItem, so each value set here has to match that item's position in the menu.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.about.AboutAppFragment;
import io.github.renmezo.easynews.account.AccountFragment;
import io.github.renmezo.easynews.account.LoginFragment;
import io.github.renmezo.easynews.channel.ui.ChannelsFragment;
import io.github.renmezo.easynews.feedsheet.DownloadsFragment;
import io.github.renmezo.easynews.furigana.FuriganaGeneratorFragment;
import io.github.renmezo.easynews.image2text.Image2TextFragment;
import io.github.renmezo.easynews.contribution.MakeElerBetterFragment;
import io.github.renmezo.easynews.lessonsheet.LessonsFragment;
import io.github.renmezo.easynews.notes.NotebookFragment;
import io.github.renmezo.easynews.notifications.NotificationListFragment;
import io.github.renmezo.easynews.player.PlaylistFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastFragment;
import io.github.renmezo.easynews.ui.settings.SettingsFragment;
import io.github.renmezo.easynews.e.b.speechtotext.SpeechToTextFragment;
import io.github.renmezo.easynews.donation.SupportMeFragment;
import io.github.renmezo.easynews.syllabary.SyllabariesFragment;
import io.github.renmezo.easynews.translation.TranslationFragment;
import io.github.renmezo.easynews.texttospeech.TextToSpeechFragment;
import io.github.renmezo.easynews.ui.wordbook.WordbookFragment;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;

public class NavigationRouter {

    /**
     * The first screen is chosen by position 21 in the inflated menu, not by id, so changing the
     * menu order changes which screen opens first.
     */
    public static void selectInitialItem(MainActivity activity) {
        onNavigationItemSelected(activity, activity.navigationView.getMenu().getItem(21));
    }

    /**
     * This method only queues a replace on activity.transaction and never commits it, so the
     * caller must begin a transaction first and commit it afterwards. Each fragment is tagged with
     * its title string. An id not listed here adds nothing and leaves selectedIndex unchanged.
     */
    static void showFragmentForItem(MainActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.channels:
                activity.transaction.replace(R.id.content, new ChannelsFragment(),
                        UiUtils.getString2(R.string.channels));
                activity.selectedIndex = 0;
                break;
            case R.id.nav_radio:
                // The podcast screen opens in mode 1 only when the user is logged in, playback is
                // running and the playlist type is 2. Every other combination opens mode 0.
                if (ELer.getInstance().loggedIn) {
                    NetworkUtils.getAccount(activity);
                    if (activity.getPlaybackController().isPlaying() && PlaybackManager.getPlaylistType() == 2) {
                        activity.transaction.replace(R.id.content,
                                PodcastFragment.newInstance(1),
                                UiUtils.getString2(R.string.radio));
                    } else {
                        activity.transaction.replace(R.id.content,
                                PodcastFragment.newInstance(0),
                                UiUtils.getString2(R.string.radio));
                    }
                } else {
                    activity.transaction.replace(R.id.content,
                            PodcastFragment.newInstance(0),
                            UiUtils.getString2(R.string.radio));
                }
                activity.selectedIndex = 1;
                break;
            case R.id.nav_lessons:
                activity.transaction.replace(R.id.content, new LessonsFragment(),
                        UiUtils.getString2(R.string.lessons));
                activity.selectedIndex = 2;
                break;
            case R.id.nav_downloaded:
                activity.transaction.replace(R.id.content, new DownloadsFragment(),
                        UiUtils.getString2(R.string.downloads));
                activity.selectedIndex = 5;
                break;
            case R.id.nav_playlist:
                activity.transaction.replace(R.id.content, new PlaylistFragment(),
                        UiUtils.getString2(R.string.playlist));
                activity.selectedIndex = 6;
                break;
            case R.id.nav_make_eler_better:
                activity.transaction.replace(R.id.content, new MakeElerBetterFragment(),
                        UiUtils.getString2(R.string.make_eler_better));
                activity.selectedIndex = 4;
                break;
            case R.id.nav_notebook:
                activity.transaction.replace(R.id.content, NotebookFragment.newInstance(),
                        UiUtils.getString2(R.string.notebook));
                activity.selectedIndex = 8;
                break;
            case R.id.nav_wordbook:
                activity.transaction.replace(R.id.content, new WordbookFragment(),
                        UiUtils.getString2(R.string.wordbook));
                activity.selectedIndex = 7;
                break;
            case R.id.nav_translation:
                activity.transaction.replace(R.id.content, new TranslationFragment(),
                        UiUtils.getString2(R.string.translation));
                activity.selectedIndex = 9;
                break;
            case R.id.nav_text_to_speech:
                activity.transaction.replace(R.id.content, new TextToSpeechFragment(),
                        UiUtils.getString2(R.string.text_to_speech));
                activity.selectedIndex = 11;
                break;
            case R.id.nav_furigana_generator:
                activity.transaction.replace(R.id.content, new FuriganaGeneratorFragment(),
                        UiUtils.getString2(R.string.furigana_generator));
                activity.selectedIndex = 10;
                break;
            case R.id.nav_speech_to_text:
                activity.transaction.replace(R.id.content, SpeechToTextFragment.newInstance(),
                        UiUtils.getString2(R.string.speech_to_text));
                activity.selectedIndex = 12;
                break;
            case R.id.nav_image_2_text:
                activity.transaction.replace(R.id.content, Image2TextFragment.newInstance(),
                        UiUtils.getString2(R.string.image_2_text));
                activity.selectedIndex = 13;
                break;
            case R.id.nav_syllabaries:
                activity.transaction.replace(R.id.content, SyllabariesFragment.newInstance(true),
                        UiUtils.getString2(R.string.syllabaries));
                activity.selectedIndex = 14;
                break;
            case R.id.nav_settings:
                activity.transaction.replace(R.id.content, SettingsFragment.newInstance(activity.settingsValue),
                        UiUtils.getString2(R.string.settings));
                activity.selectedIndex = 15;
                break;
            case R.id.nav_account:
                // Logged-in users get the account screen and others get login. Both use the
                // account tag and index 16, the same index DrawerHelper sets when the profile
                // image is tapped.
                if (ELer.getInstance().loggedIn)
                    activity.transaction.replace(R.id.content, AccountFragment.newInstance(false),
                            UiUtils.getString2(R.string.account));
                else
                    activity.transaction.replace(R.id.content, LoginFragment.newInstance(),
                            UiUtils.getString2(R.string.account));
                activity.selectedIndex = 16;
                break;
            case R.id.nav_aboutapp:
                activity.transaction.replace(R.id.content, AboutAppFragment.newInstance(),
                        UiUtils.getString2(R.string.about_app));
                activity.selectedIndex = 17;
                break;
            // The three cases for indexes 18, 19 and 20 open a web page, a feedback email or the
            // store page. They queue no fragment, so the later commit carries only the animation
            // setup.
            case R.id.nav_check_new_version:
                UiUtils.openUrl(activity, UiUtils.getString2(R.string.official_website_url));
                activity.selectedIndex = 18;
                break;
            case R.id.nav_feedback:
                UiUtils.sendFeedbackEmail(activity);
                activity.selectedIndex = 19;
                break;
            case R.id.nav_rate:
                UiUtils.openPlayStore(activity);
                activity.selectedIndex = 20;
                break;
            case R.id.nav_support:
                activity.transaction.replace(R.id.content, new SupportMeFragment(),
                        UiUtils.getString2(R.string.coins_and_prime));
                activity.selectedIndex = 21;
                break;
            case R.id.nav_notification:
                activity.transaction.replace(R.id.content, new NotificationListFragment(),
                        UiUtils.getString2(R.string.notification));
                activity.selectedIndex = 3;
                break;
        }
    }

    static void onNavigationItemSelected(MainActivity activity, MenuItem item) {
        // The loading spinner stays visible until the commit runs, either immediately or after the
        // drawer closes.
        activity.findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        // A new transaction is needed on each selection because a FragmentTransaction can be
        // committed only once.
        activity.transaction = activity.getSupportFragmentManager().beginTransaction();
        activity.transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // Indexes 18, 19 and 20 are external actions and are never written to the history. Any
        // other outgoing index is kept once, on top. If 0 is already stored lower down, it is
        // removed and pushed again, so it ends on top with no duplicate.
        if (activity.selectedIndex != 20 && activity.selectedIndex != 19 && activity.selectedIndex != 18) {
            if (!MainActivity.navHistory.contains(activity.selectedIndex)) {
                MainActivity.navHistory.push(activity.selectedIndex);
            } else {
                // Casting to Object selects removal of the value itself rather than an overload
                // that takes a position.
                MainActivity.navHistory.remove((Object) activity.selectedIndex);
                MainActivity.navHistory.push(activity.selectedIndex);
            }
        }

        // The history step has to come before this call, because showFragmentForItem overwrites
        // selectedIndex with the new screen's index.
        showFragmentForItem(activity, item);
        item.setChecked(true);
        activity.setTitle(item.getTitle());
        DrawerHelper.updateTopBarVisibility(activity);
        // The commit and the hiding of the spinner are wrapped together, so they can run later
        // from the drawer listener.
        activity.pendingAction = () -> {
            activity.transaction.commit();
            activity.findViewById(R.id.spin_kit).setVisibility(View.INVISIBLE);
        };
        activity.handler = new Handler();
        // If the drawer is open, the commit waits for onDrawerClosed. The listener removes itself
        // and clears pendingAction after posting it, so a later close neither commits again nor
        // keeps the listener attached.
        if (activity.drawerLayout.isDrawerOpen(Gravity.START)) {
            activity.drawerLayout.closeDrawers();
            activity.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    activity.drawerLayout.removeDrawerListener(this);
                    if (activity.pendingAction != null) {
                        activity.handler.post(activity.pendingAction);
                        activity.pendingAction = null;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        } else {
            // With the drawer already closed, for example when selectInitialItem runs at startup,
            // there is nothing to wait for and the commit happens now.
            activity.transaction.commit();
            activity.findViewById(R.id.spin_kit).setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * The Application: one instance for the whole app. It holds the Volley request queue, the login flag,
 * the activity and fragment on screen (for toasts, snackbars and the keyboard), and the ids of the
 * feeds read in this run. At start it migrates stored state to this version, reports the install
 * (once) and the visit, subscribes to the news topics and records the device language.
 */
package io.github.renmezo.easynews;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import io.github.renmezo.easynews.analytics.InstallReporter;
import io.github.renmezo.easynews.analytics.VisitReporter;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.TopicSubscriber;
import io.github.renmezo.easynews.info.VersionMigrator;
import io.github.renmezo.easynews.preferences.AnalyticsPrefs;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ELer extends Application {

    public static boolean DEBUG = BuildConfig.DEBUG;

    private static ELer instance;
    private static RequestQueue requestQueue;

    public boolean loggedIn;
    public boolean isRecreating;
    public final Set<String> readFeedIds = new HashSet<>();

    private Activity currentActivity;
    private Fragment currentFragment;

    public static ELer getInstance() {
        return instance;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(instance.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the server setting comes first: the reports below already call the server
        ApiConfig.useServer(System.getProperty("easynews.server"));
        // a new version starts from clean stored state; the login lasts while a session is stored
        VersionMigrator.migrateIfNeeded(this);
        loggedIn = !NetworkUtils.getSessionId(this).isEmpty();
        if (AnalyticsPrefs.isNewInstall(this)) {
            InstallReporter.reportInstall(this);
        }
        VisitReporter.reportVisit();
        TopicSubscriber.subscribeToDefaultTopics();
        LanguagePrefs.setDeviceLangCode(this, Locale.getDefault().getLanguage());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }
}

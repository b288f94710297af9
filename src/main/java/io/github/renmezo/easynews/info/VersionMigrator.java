/*
 * When the stored version is anything other than 13.3.0, clears the preferences through
 * PrefsCleaner and then records 13.3.0, so the clear runs once per version change.
 */
package io.github.renmezo.easynews.info;

import android.content.Context;

import io.github.renmezo.easynews.preferences.AppPrefs;
import io.github.renmezo.easynews.preferences.PrefsCleaner;

public class VersionMigrator {
    public static void migrateIfNeeded(Context context) {
        if (!AppPrefs.getVersionNum(context).equals("13.3.0")) {
            PrefsCleaner.clearAll(context);
            AppPrefs.setVersionNum(context, "13.3.0");
        }
    }
}

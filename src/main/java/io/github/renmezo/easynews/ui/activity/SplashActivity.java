/*
 * The launcher: opens the main screen and closes. A launcher shortcut (PreferenceChangeHandler) starts it
 * with the action "ACTION_SHORTCUTS" and the drawer index "nav_menu"; both are handed on to MainActivity,
 * which opens that entry.
 */
package io.github.renmezo.easynews.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.github.renmezo.easynews.ui.activity.main.MainActivity;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(getIntent().getAction());
        intent.putExtra("nav_menu", getIntent().getIntExtra("nav_menu", 0));
        startActivity(intent);
        finish();
    }
}

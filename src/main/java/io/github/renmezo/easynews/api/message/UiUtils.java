/*
 * Collects static helpers that the app's screens share: preference and resource lookups, dialogs,
 * toasts and snackbars, theme choice, animations, and intents for links, sharing and email. It
 * also holds file deletion and small string and time formatters. Most helpers reach the app
 * through the ELer singleton for its context, resources and current activity or fragment, so they
 * work only once that singleton is set up. The dialog helpers cast the given Context to
 * AppCompatActivity to get its fragment manager, so they need an activity context.
 */
package io.github.renmezo.easynews.api.message;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.dialog2.CoinDialog;
import io.github.renmezo.easynews.dialog2.PermissionDialog;
import io.github.renmezo.easynews.dialog2.RatingDialog;
import io.github.renmezo.easynews.dialog2.TranslatorDialog;
import io.github.renmezo.easynews.dialog2.UpgradePlanDialog;
import io.github.renmezo.easynews.dialog2.ZoomableImageDialog;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class UiUtils {

    /**
     * Used by both joinWithSeparator and splitBySeparator. It is public and not final, so
     * reassigning it changes both methods. split treats it as a regular expression, but it
     * contains no special characters.
     */
    public static String separator = "__,__";

    /**
     * Android returns the same preferences object for the same name, so every caller that passes
     * one name, such as CoinUtils, shares its state.
     */
    public static SharedPreferences getPrefs(String pref_name) {
        return ELer.getInstance().getApplicationContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    }

    public static String getString2(int stringResId) {
        return ELer.getInstance().getString(stringResId);
    }

    /**
     * Needs a current activity; if there is none, this throws NullPointerException. When nothing
     * has focus, a new View is created so the call still gets a view, but that view is not
     * attached, so its window token is null.
     */
    public static void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) ELer.getInstance().getCurrentActivity().
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = ELer.getInstance().getCurrentActivity().getCurrentFocus();
        if (view == null) view = new View(ELer.getInstance().getCurrentActivity());

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Lays content out behind both bars and hides them; IMMERSIVE keeps them hidden until the user
     * swipes in from an edge.
     */
    public static void hideSystemBars(View decorView) {

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Returns false when the setting was never saved.
     */
    public static boolean isNightMode() {
        return (getPrefs(getString2(R.string.settings_shared_pref_name)))
                .getBoolean(getString2(R.string.pref_key_night_model), false);
    }

    /**
     * Returns true only when strictly more than one hour has passed since the time
     * AuthManager.getAppInBackgroundTime returns; exactly 3,600,000 ms gives false.
     */
    public static boolean isHourPassedForPrompt(Context context) {
        long elapsedTime = System.currentTimeMillis() - AuthManager.getAppInBackgroundTime(context);
        // Check if 3600000 milliseconds (equivalent to 1 hour) have elapsed
        return elapsedTime > 3600000L;
    }

    /**
     * Sizes the buffer from available(), reads the asset once, and decodes it as UTF-8. Returns
     * null when the asset cannot be opened or read.
     */
    public static String readAssetFile(Context context, String pathToFile) {
        try {
            InputStream myInput = context.getAssets().open(pathToFile);
            byte[] buffer = new byte[myInput.available()];
            myInput.read(buffer);
            myInput.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Throws ActivityNotFoundException when no app can view the URL; unlike openPlayStore, it has
     * no fallback.
     */
    public static void openUrl(Context context, String url) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(openUrl);
    }

    /**
     * Tries the market: scheme first. If no app handles it, the ActivityNotFoundException branch
     * opens the web page for the same package id.
     */
    public static void openPlayStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * Grows the view from nothing to full size while it spins two full turns (720 degrees), with
     * all three animations running together for 500 ms.
     */
    public static void playEntranceAnimation(View view) {

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator0 = ObjectAnimator.ofFloat(view, "scaleX", 0, 1)
                .setDuration(500);
        objectAnimator0.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(view, "scaleY", 0, 1)
                .setDuration(500);
        objectAnimator1.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view, "rotation", 0, 360 * 2)
                .setDuration(500);

        animatorSet.playTogether(objectAnimator0, objectAnimator1, objectAnimator2);
        animatorSet.start();
    }

    public static void sendFeedbackEmail(Context context) {
        // send feedback
        String email_to = "support@mail.example";
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email_to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString2(R.string.app_name) + " 13.3.0");
        context.startActivity(Intent.createChooser(intent, "Send via"));
    }

    /**
     * Changes only pages within one page of centre (position -1 to 1); pages farther away keep
     * whatever values they last had. Scale is 1 - |position| but never below 0.85, so position 0.1
     * gives 0.9 and 0.5 gives 0.85. Because MIN_ALPHA equals MIN_SCALE, alpha works out equal to
     * scale; for example, 0.85 + (0.05 / 0.15) * 0.15 = 0.9.
     */
    public static void setCarouselTransformer(ViewPager viewPager) {
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            private final float MIN_SCALE = 0.85f;
            private final float MIN_ALPHA = 0.85f;

            @Override
            public void transformPage(View page, float position) {
                if (position >= -1 && position <= 1) {
                    float pageHeight = page.getHeight();
                    float pageWidth = page.getWidth();
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    page.setPivotY(0.5f * pageHeight);
                    page.setPivotX(0.5f * pageWidth);
                    // Pulls shrunken side pages toward the centre. For a 1000x1000 page at scale
                    // 0.9, both margins are 50, so the shift is 50 - 25 = 25: right for pages on
                    // the left, left for pages on the right.
                    if (position < 0) {
                        page.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        page.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    //Scale page
                    page.setScaleX(scaleFactor);
                    page.setScaleY(scaleFactor);

                    //Fade page
                    page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
                }
            }
        });
    }

    /**
     * Prefixes the text with "[ELer]: " and offers a chooser of apps that accept plain text.
     */
    public static void shareText(Context context, String text) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AndroidSolved");

        sendIntent.putExtra(Intent.EXTRA_TEXT, "[ELer]: " + text);

        sendIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(sendIntent, "Share via"));

    }


    /**
     * Outside MainActivity, the current fragment's view is preferred. In MainActivity, or when
     * there is no fragment, the activity's content root is used. If the fragment has no view yet,
     * or there is no activity, nothing is shown.
     */
    public static void showSnackbar(String message) {

        View viewToShowSnackbar = null;

        if (!(ELer.getInstance().getCurrentActivity() instanceof MainActivity)
                && ELer.getInstance().getCurrentFragment() != null) {
            viewToShowSnackbar = ELer.getInstance().getCurrentFragment().getView();
        } else if (ELer.getInstance().getCurrentActivity() != null) {
            viewToShowSnackbar = ELer.getInstance().getCurrentActivity().findViewById(android.R.id.content);

        }

        if (viewToShowSnackbar != null) {
            Snackbar.make(
                    viewToShowSnackbar, message,
                    Snackbar.LENGTH_SHORT).show();
        }


    }


    /**
     * Does nothing when no activity is current. length is a Toast constant: 0 for short, 1 for
     * long.
     */
    public static void showToast(String text, int length) {
        if (ELer.getInstance().getCurrentActivity() != null) {
            Toast.makeText(ELer.getInstance().getCurrentActivity(), text, length).show();
        }
    }

    /**
     * Counts calls until the user has rated. Counts 0 to 6 each go up by one, and the call that
     * finds 7 or more resets the count and shows the dialog, so starting from 0, the eighth call
     * shows it. Once isRateOrNot is true, the counter is left alone.
     */
    public static void showRatingDialogIfDue(Context context) {
        int time = AuthManager.getElerAppOpenTimes(context);
        if (!AuthManager.isRateOrNot(context)) {
            if (time >= 7) {
                // show rating dialog
                AuthManager.setElerAppOpenTimes(context, 0);
                androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
                RatingDialog dialog = new RatingDialog();
                dialog.show(fm, "rating_dialog");

            } else {
                time += 1;
                AuthManager.setElerAppOpenTimes(context, time);
            }
        }
    }

    public static void showCoinDialog(Context context, String message) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        CoinDialog dialog = CoinDialog.newInstance(message);
        dialog.show(fm, "coin_dialog");
    }

    public static void showPermissionDialog(Context context, PermissionDialog.PermissionListener listener) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        PermissionDialog dialog = new PermissionDialog(listener);
        dialog.show(fm, "permission_dialog");
    }

    public static void showUpgradePlanDialog(Context context, String message) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        UpgradePlanDialog dialog = UpgradePlanDialog.newInstance(message);
        dialog.show(fm, "upgrade_plan_dialog");
    }

    /**
     * Same one-hour rule as isHourPassedForPrompt, measured from the time
     * AuthManager.getInterstitialAdsLoadedTime returns.
     */
    public static boolean isHourPassedForUpdate(Context context) {
        long elapsedTime = System.currentTimeMillis() - AuthManager.getInterstitialAdsLoadedTime(context);
        // Check if 3600000 milliseconds (equivalent to 1 hour) have elapsed
        return elapsedTime > 3600000L;
    }

    /**
     * Night mode wins over the chosen colour name. A missing preference takes the
     * pref_theme_default string. Names must match exactly, case included, and any name not listed
     * gives DeepPurpleTheme, the same as "Deep Purple".
     */
    public static int getThemeResourceId() {
        String themeName = getPrefs(getString2(R.string.settings_shared_pref_name))
                .getString(getString2(R.string.pref_key_theme), getString2(R.string.pref_theme_default));
        if (isNightMode()) {
            return R.style.DarkTheme;
        } else {
            switch (themeName) {
                case "Red":
                    return R.style.RedTheme;
                case "Pink":
                    return R.style.PinkTheme;
                case "Purple":
                    return R.style.PurpleTheme;
                case "Deep Purple":
                    return R.style.DeepPurpleTheme;
                case "Indigo":
                    return R.style.IndigoTheme;
                case "Blue":
                    return R.style.BlueTheme;
                case "Light Blue":
                    return R.style.LightBlueTheme;
                case "Cyan":
                    return R.style.CyanTheme;
                case "Teal":
                    return R.style.TealTheme;
                case "Green":
                    return R.style.GreenTheme;
                case "Light Green":
                    return R.style.LightGreenTheme;
                case "Lime":
                    return R.style.LimeTheme;
                case "Yellow":
                    return R.style.YellowTheme;
                case "Amber":
                    return R.style.AmberTheme;
                case "Orange":
                    return R.style.OrangeTheme;
                case "Deep Orange":
                    return R.style.DeepOrangeTheme;
                case "Brown":
                    return R.style.BrownTheme;
                case "Grey":
                    return R.style.GreyTheme;
                case "Blue Grey":
                    return R.style.BlueGreyTheme;
                case "Sakura":
                    return R.style.SakuraTheme;
                case "Matcha":
                    return R.style.MatchaTheme;
                case "Lavender":
                    return R.style.LavenderTheme;
                case "Ocean":
                    return R.style.OceanTheme;
                default:
                    return R.style.DeepPurpleTheme;
            }
        }
    }

    /**
     * Grows the view to 110% of its size and, through one REVERSE repeat, back to 100%, so a pulse
     * lasts twice duration milliseconds.
     */
    public static void pulseView(View view, int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator0 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.10f)
                .setDuration(duration);
        objectAnimator0.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator0.setRepeatCount(1);
        objectAnimator0.setRepeatMode(ValueAnimator.REVERSE);

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.10f)
                .setDuration(duration);
        objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator1.setRepeatCount(1);
        objectAnimator1.setRepeatMode(ValueAnimator.REVERSE);

        animatorSet.playTogether(objectAnimator0, objectAnimator1);
        animatorSet.start();

    }

    public static void showZoomableImage(int drawableResId, Context context) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        ZoomableImageDialog dialog = ZoomableImageDialog.newInstanceWithDrawable(drawableResId);
        dialog.show(fm, "zoomable_image_dialog");
    }

    public static void showZoomableImageUrl(String imageUrl, Context context) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        ZoomableImageDialog dialog = ZoomableImageDialog.newInstanceWithUrl(imageUrl);
        dialog.show(fm, "zoomable_image_dialog");
    }

    /**
     * getThemeResourceId already returns DarkTheme in night mode, so both branches agree. setTheme
     * takes effect only for views inflated afterwards, so call this before the layout is set.
     */
    public static void applyTheme(Context context) {
        if (!isNightMode()) {
            context.setTheme(getThemeResourceId());
        } else {
            context.setTheme(R.style.DarkTheme);
        }
    }

    /**
     * Drops every character that is not an ASCII letter or digit: "news-01 a.b" becomes
     * "news01ab.mp3". An input with nothing left becomes just ".mp3".
     */
    public static String toMp3FileName(String filename) {
        return filename.replaceAll("[^a-zA-Z0-9]", "") + ".mp3";
    }

    /**
     * Puts the separator only between elements, so {"a","b","c"} becomes "a__,__b__,__c"; an empty
     * array gives "".
     */
    public static String joinWithSeparator(String[] array) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i < array.length - 1) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * String.split drops trailing empty strings, so joining {"a",""} and splitting it back gives
     * {"a"}; splitting "" gives {""}.
     */
    public static String[] splitBySeparator(String joinedString) {
        return joinedString.split(separator);
    }

    /**
     * Deletes on a new thread and returns at once. The result of delete is ignored, so a missing
     * file is not reported.
     */
    public static void deleteFileAsync(String fileName) {
        Thread thread = new Thread(() -> {
            File file = new File(fileName);
            file.delete();
        });
        thread.start();
    }

    /** Deletes a folder with all it holds (at once, not in a thread). */
    public static void deleteDirectory(String path) {
        // listFiles returns null when path is not a directory it can list, so a plain file path
        // skips the loop and is deleted by the final line. Children go first because File.delete
        // removes only empty directories.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        new File(path).delete();
    }

    /**
     * Behaves exactly like deleteFileAsync.
     */
    public static void deleteFileInThread(String fileName) {
        Thread thread = new Thread(() -> {
            File file = new File(fileName);
            file.delete();
        });
        thread.start();
    }

    public static void showTranslator(Context context) {
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        TranslatorDialog translatorDialog = TranslatorDialog.newInstance();
        translatorDialog.show(fm, "translator");
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at density
     * 2.625 gives 26.25 + 0.5, which casts to 26.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * getResources2().getDisplayMetrics().density + 0.5f);
    }

    /**
     * duration is in seconds. For 3725 this gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 5
     * seconds, so "01:02:05". Hours do not wrap, so 360000 seconds gives "100:00:00".
     */
    public static String formatDuration(int duration) {

        int hours = duration / 3600;
        int minutes = (duration - hours * 3600) / 60;
        int seconds = duration - hours * 3600 - minutes * 60;
        String result = "";
        if (hours < 10) {
            result += "" + "0";
        }
        result += hours + ":";

        if (minutes < 10) {
            result += "0";
        }
        result += minutes + ":";

        if (seconds < 10) {
            result += "0";
        }
        result += seconds;

        return result;
    }

    /**
     * requestWindowFeature must run before the activity's content is set, or Android throws, so
     * call this early in onCreate. The switch is read from the settings preferences.
     */
    public static void applyFullScreen(Activity activity) {
        Context context = activity.getApplicationContext();
        SharedPreferences pref = getPrefs(context.getString(R.string.settings_shared_pref_name));
        if (pref.getBoolean(context.getString(R.string.pref_key_full_screen), false)) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE );
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().toString() + "/" + fileName;
    }

    /**
     * Indices 0 to 10 map to the eleven colours in order. An index of 11 or more returns 1, and a
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public static int getKeepColor(int index) {
        int[] colorList = new int[]{
                R.color.google_keep_yellow,
                R.color.google_keep_blue,
                R.color.google_keep_dark_blue,
                R.color.google_keep_pink,
                R.color.google_keep_purple,
                R.color.google_keep_green,
                R.color.google_keep_red,
                R.color.google_keep_gray,
                R.color.google_keep_brown,
                R.color.google_keep_teal,
                R.color.google_keep_orange};
        if (index < colorList.length) {
            return colorList[index];
        } else
            return 1;
    }

    /**
     * Reads the attribute from the style that getThemeResourceId picks, not from the context's
     * current theme, and an unknown attr name reads colorPrimary. getColor gives 0 when the
     * attribute is missing, and recycle must follow the read because TypedArrays are pooled.
     */
    public static int getThemeColor(Context context, String attr) {
        int themeResId = getThemeResourceId();
        TypedArray a;
        switch (attr) {
            case "primarycolor":
                a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
                break;
            case "lightprimarycolor":
                a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorLightPrimary});
                break;
            case "accentcolor":
                a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorAccent});
                break;

            case "day_night_background_color":
                a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.dayNightBackground});
                break;
            default:
                a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
                break;
        }
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static Resources getResources2() {
        return ELer.getInstance().getResources();
    }

    /**
     * Handles code points above U+FFFF through a surrogate pair; an invalid code point throws
     * IllegalArgumentException.
     */
    public static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }


    /**
     * Picks evenly among the same eleven colours as getKeepColor, with a new Random on each call.
     */
    public static int randomKeepColor() {
        int[] colorList = new int[]{
                R.color.google_keep_yellow,
                R.color.google_keep_blue,
                R.color.google_keep_dark_blue,
                R.color.google_keep_pink,
                R.color.google_keep_purple,
                R.color.google_keep_green,
                R.color.google_keep_red,
                R.color.google_keep_gray,
                R.color.google_keep_brown,
                R.color.google_keep_teal,
                R.color.google_keep_orange};
        int randomIndex = new Random().nextInt(colorList.length);
        return colorList[randomIndex];
    }

    /**
     * Undoes getFilePath by removing the files directory plus "/", so "<files>/a.mp3" becomes
     * "a.mp3". replace removes every occurrence, not just a leading one.
     */
    public static String stripFilesDirPrefix(Context context, String id) {
        return id.replace(context.getFilesDir().toString() + "/", "");
    }

}

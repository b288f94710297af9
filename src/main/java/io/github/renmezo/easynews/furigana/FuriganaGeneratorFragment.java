/*
 * Converts user text to furigana markup: the text is typed or pasted, sent through
 * FuriganaRequester, and the result is unescaped, styled and shown in a RubyWebView. A request is
 * sent only when the text is non-empty, differs from lastInput and CoinUtils.canTranslate allows
 * it; otherwise a snackbar or the coin dialog explains why. Users who are not logged in have each
 * non-empty result counted as daily use. While a request runs, a one-shot timer may flip the
 * button icon, and the timer is disposed when the request finishes.
 */
package io.github.renmezo.easynews.furigana;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.furigana2.FuriganaRequester;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import java.util.concurrent.TimeUnit;

public class FuriganaGeneratorFragment extends Fragment {

  private Context context;

  private EditText inputEditText;

  private RubyWebView resultWebView;

  private FloatingActionButton convertButton;

  private FrameLayout adContainer;

  /**
   * Flipped only by ProcessIndicator.onNext and used to choose the next icon. A request that
   * answers before the timer fires leaves both unchanged.
   */
  private boolean furiganaShown = false;

  /**
   * Holds the text of the last request in its <br> form. It is reset to "" on error so the same
   * text can be retried, but it stays set after an empty result.
   */
  private String lastInput = "";

  /**
   * adContainer is assigned in onCreateView, which runs before onResume.
   */
  @Override public void onResume() {
    super.onResume();
    AdLoader.showBannerAd(context, adContainer);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView =
        inflater.inflate(R.layout.fragment_furigana_generator, container, false);

    // add functionality to buttons
    inputEditText = (EditText) fragmentView.findViewById(R.id.raw_text);

    final ImageButton pasteButton = (ImageButton) fragmentView.findViewById(R.id.paste_btn);
    if (UiUtils.isNightMode()) {
      pasteButton.setImageResource(R.drawable.ic_paste_holo_dark);
    } else {
      pasteButton.setImageResource(R.drawable.ic_paste_holo_light);
    }
    pasteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UiUtils.pulseView(pasteButton, 123);
        ClipboardManager clipboard =
            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Only plain-text or HTML clips are taken, and only the first item's text is appended to
        // the end of the input.
        if (clipboard != null && clipboard.hasPrimaryClip()) {
          ClipDescription description = clipboard.getPrimaryClipDescription();
          ClipData data = clipboard.getPrimaryClip();
          if (data != null
              && description != null
              && (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || description.hasMimeType(
              ClipDescription.MIMETYPE_TEXT_HTML))) {
            inputEditText.append(data.getItemAt(0).getText());
          }
        }
      }
    });

    final ImageButton clearAllButton = (ImageButton) fragmentView.findViewById(R.id.clear_all);
    if (UiUtils.isNightMode()) {
      clearAllButton.setImageResource(R.drawable.ic_clear_all_holo_dark);
    } else {
      clearAllButton.setImageResource(R.drawable.ic_clear_all_holo_light);
    }
    clearAllButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UiUtils.pulseView(clearAllButton, 123);
        inputEditText.getText().clear();
      }
    });

    resultWebView = (RubyWebView) fragmentView.findViewById(R.id.result);
    final CardView resultContainer =
        (CardView) fragmentView.findViewById(R.id.furigana_result_container);

    convertButton = (FloatingActionButton) fragmentView.findViewById(R.id.floating_action_btn);
    convertButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UiUtils.pulseView(convertButton, 123);

        // Newlines become <br> before the empty check and the lastInput comparison. For example,
        // "a\nb" is sent and remembered as "a<br>b".
        String inputText = inputEditText.getText().toString().replace("\n", "<br>");

        if (inputText.isEmpty()) {
          // The message ends with a character built from a code point.
          String message = getString(R.string.input_cannot_be_empty) + UiUtils.codePointToString(0x1F61E);

          Snackbar.make(convertButton, message, Snackbar.LENGTH_SHORT).show();
        } else {

          // Text that matches the last request is ignored silently, with no snackbar and no coin
          // check.
          if (inputText.equals(lastInput)) {
            return;
          }

          if (CoinUtils.canTranslate(context)) {

            // toggles the button icon while the request is running
            class ProcessIndicator extends DisposableObserver<Long> {

              public void onComplete() {

              }

              public void onNext(Long o) {
                if (furiganaShown) {
                  furiganaShown = false;
                  convertButton.setImageResource(R.drawable.ic_add_furigana);
                } else {
                  furiganaShown = true;
                  convertButton.setImageResource(R.drawable.ic_remove_furigana);
                }
              }

              public void onError(Throwable e) {

              }
            }

            final ProcessIndicator observer = new ProcessIndicator();
            // The timer emits once after 328 ms on the computation scheduler and is delivered on
            // the main thread, where onNext changes the icon. For example, a 500 ms request flips
            // the icon once, and a 200 ms request is disposed before the timer fires.
            Observable.timer(328L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);

            // Set before the request starts, so a second click with the same text while the
            // request is pending is ignored.
            lastInput = inputText;

            FuriganaRequester.requestFurigana(context, inputText,
                new FuriganaRequester.FuriganaCallback() {
                  @Override public void onFurigana(String result) {

                    // An empty result leaves the container and coin count unchanged, but the
                    // indicator is still disposed.
                    if (!result.isEmpty()) {
                      resultContainer.setVisibility(View.VISIBLE);

                      result = FeedHelper.unescapeHtml(result);
                      result = FeedHelper.styleArticleHtml(result);
                      resultWebView.loadHtml(result, () -> {

                      });

                      // Only users who are not logged in have the conversion counted against the
                      // daily use limit.
                      if (!NetworkUtils.isLoggedIn(context)) {
                        CoinUtils.incrementDailyUse(context);
                      }
                    }
                    observer.dispose();
                  }

                  @Override public void onError(String message) {
                    // Clearing lastInput lets the user send the same text again after a failure.
                    observer.dispose();
                    lastInput = "";
                    Snackbar.make(convertButton, message, Snackbar.LENGTH_SHORT).show();
                  }
                });
          } else {
            final String furiganaCostString = getString(R.string.furigana_cost);
            // The cost string is inserted into the not-enough-coins message shown in the dialog.
            final String noCoinMessage = getString(R.string.eler_coin_not_enough, furiganaCostString);
            UiUtils.showCoinDialog(context, noCoinMessage);
          }
        }
      }
    });

    adContainer = (FrameLayout) fragmentView.findViewById(R.id.fl_adplaceholder);
    return fragmentView;
  }
}

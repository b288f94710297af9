/*
 * Bottom sheet that moves coins between a local wallet, read through CoinUtils, and the cloud
 * wallet held in the account profile. onAttach keeps the context, onCreateView binds the views,
 * and each onResume reloads the profile, wires the click handlers and refreshes both balances. Two
 * radio buttons pick the direction and are kept mutually exclusive through two boolean flags. The
 * transfer button checks the amount against the source wallet and sends one addCoins request,
 * positive for local to cloud and negative for cloud to local, handing the dialog and the amount
 * to a callback.
 */
package io.github.renmezo.easynews.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.user.UserSettingsApi;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

public class CoinTransferDialog extends BottomSheetDialogFragment {
    TextView localWalletText;
    TextView cloudWalletText;
    private RadioButton localToCloudRadio;
    private EditText localToCloudEditor;
    private RadioButton cloudToLocalRadio;
    private EditText cloudToLocalEditor;
    Context context;
    Button transferButton;
    ProgressBar transferringBar;
    UserProfile profile;
    /**
     * Cloud balance copied from the profile at the last wallet refresh.
     */
    int cloudCoins;
    /**
     * These flags, not the radio widgets, decide the direction, because the transfer handler reads
     * only the flags.
     */
    private boolean localToCloudChecked = false;
    private boolean cloudToLocalChecked = false;

    /**
     * Called from every onResume; setOnClickListener replaces the previous handler, so repeated
     * resumes still leave one handler per view.
     */
    private void setupListeners() {
        localToCloudRadio.setOnClickListener(
            v -> {
                // The flag is flipped and pushed to the radio explicitly so that a second click
                // unchecks it, which a plain RadioButton click would not do.
                localToCloudRadio.setChecked(!localToCloudChecked);
                localToCloudChecked = !localToCloudChecked;

                if (localToCloudChecked) {
                    localToCloudEditor.setFocusableInTouchMode(true);
                    localToCloudEditor.requestFocus();
                    // The keyboard opens on the editor only when its direction has just become
                    // selected.
                    InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(localToCloudEditor, 0);
                }

                // Choosing this direction clears the opposite one and makes its editor
                // unfocusable, so at most one direction is active; when the click only unchecks,
                // the other flag is already false and this block is skipped.
                if (cloudToLocalChecked) {
                    cloudToLocalRadio.setChecked(!cloudToLocalChecked);
                    cloudToLocalChecked = !cloudToLocalChecked;
                    cloudToLocalEditor.setFocusable(false);
                }
            });

        // Same handler as above with the two directions swapped.
        cloudToLocalRadio.setOnClickListener(
            v -> {
                cloudToLocalRadio.setChecked(!cloudToLocalChecked);
                cloudToLocalChecked = !cloudToLocalChecked;

                if (cloudToLocalChecked) {
                    cloudToLocalEditor.setFocusableInTouchMode(true);
                    cloudToLocalEditor.requestFocus();
                    InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(cloudToLocalEditor, 0);
                }

                if (localToCloudChecked) {
                    localToCloudRadio.setChecked(!localToCloudChecked);
                    localToCloudChecked = !localToCloudChecked;
                    localToCloudEditor.setFocusable(false);
                }
            });

        transferButton.setOnClickListener(
            v -> {
                if (localToCloudChecked) {
                    // An empty field does nothing and shows no toast.
                    if (!localToCloudEditor.getText().toString().isEmpty()) {
                        int num = parseAmount(localToCloudEditor.getText().toString());
                        // The amount must be positive and no more than the local balance: with 50
                        // local coins, 30 passes and 60 fails, and text such as abc or -5 gives 0
                        // or a negative value and fails too.
                        if (num > 0 && num < Integer.MAX_VALUE && CoinUtils.getCoins() - num >= 0) {
                            // Progress replaces the button and the dialog cannot be cancelled
                            // while the request runs; putting this back is left to the callback.
                            transferringBar.setVisibility(View.VISIBLE);
                            transferButton.setVisibility(View.GONE);
                            setCancelable(false);
                            UserSettingsApi.addCoins(context,
                                NetworkUtils.getSessionId(context),
                                num,
                                new CoinAddCallback(this, num));

                        }
                        else {
                            UiUtils.showToast(
                                UiUtils.getString2(R.string.invalid_input_value), 0);
                        }
                    }
                } else if (cloudToLocalChecked) {
                    if (!cloudToLocalEditor.getText().toString().isEmpty()) {
                        int num = parseAmount(cloudToLocalEditor.getText().toString());
                        // Same checks, but against the cloud balance taken from the profile.
                        if (num > 0 && num < Integer.MAX_VALUE && profile.getCoins() - num >= 0) {
                            transferringBar.setVisibility(View.VISIBLE);
                            transferButton.setVisibility(View.GONE);
                            setCancelable(false);
                            // a negative amount moves coins from the cloud wallet to the local one
                            UserSettingsApi.addCoins(context,
                                NetworkUtils.getSessionId(context),
                                -num,
                                new CoinSubtractCallback(this, num));
                        }
                        else {
                            UiUtils.showToast(
                                UiUtils.getString2(R.string.invalid_input_value), 0);
                        }
                    }
                } else {
                    // Reached when neither direction flag is set.
                    UiUtils.showToast(
                        UiUtils.getString2(R.string.please_make_a_choice), 0);
                }
            });
    }

    /**
     * Returns 0 for any text that is not an int, including numbers past the int range such as
     * 99999999999, so the caller's num > 0 check rejects it.
     */
    private static int parseAmount(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void updateWalletViews() {
        localWalletText.setText(String.valueOf(CoinUtils.getCoins()));
        cloudWalletText.setText(String.valueOf(profile.getCoins()));
        cloudCoins = profile.getCoins();
    }

    public static CoinTransferDialog newInstance() {
        return new CoinTransferDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is read again on every resume so the cloud balance shows the latest stored
        // account.
        profile = NetworkUtils.getAccount(context);

        setupListeners();

        updateWalletViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the preference and network calls, which all run after attach.
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user dismisses the sheet and reopens the account screen; it cannot fire
        // during a transfer because the dialog is made non-cancellable then.
        super.onCancel(dialog);

        if(getActivity()!=null){
            MainActivityNavigator.openAccount((MainActivity) getActivity(), false);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with a theme wrapper so the layout picks up the theme given by
        // UiUtils.getThemeResourceId.
        View view =
            inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()))
                .inflate(R.layout.bottom_sheet_coins, container, false);

        localWalletText = view.findViewById(R.id.local_wallet);
        cloudWalletText = view.findViewById(R.id.cloud_wallet);
        localToCloudRadio = view.findViewById(R.id.local_to_cloud_radio_btn);
        localToCloudEditor = view.findViewById(R.id.local_to_cloud_editor);
        cloudToLocalRadio = view.findViewById(R.id.cloud_to_local_radio_btn);
        cloudToLocalEditor = view.findViewById(R.id.cloud_to_local_editor);
        transferButton = view.findViewById(R.id.transfer);
        transferringBar = view.findViewById(R.id.transferring);

        return view;
    }
}

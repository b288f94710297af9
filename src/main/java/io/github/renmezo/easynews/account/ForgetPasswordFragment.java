/*
 * Three-step password reset screen: the user enters an email to receive a recovery code, types the
 * six-character code, then sets a new password, while a vertical stepper tracks progress.
 * onCreateView binds the views and chains the stepper items, and onStart wires the handlers each
 * time the fragment starts. Step one calls requestPasswordResetCode. Step two calls verifyCode
 * with the session id once the code field reaches six characters, and a passing code reveals the
 * password fields. Their update button calls changePassword with the session id. Failures show the
 * server's error as a centred long toast.
 */
package io.github.renmezo.easynews.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.PasswordRecoveryApi;
import io.github.renmezo.easynews.account.api.RecoveryCodeApi;
import io.github.renmezo.easynews.api.message.EmailCallback;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

import moe.feng.common.stepperview.VerticalStepperItemView;

public class ForgetPasswordFragment extends Fragment {
    private EditText emailInput;
    private ImageButton verifyButton;
    private ProgressBar verifyingBar;
    private EditText recoveryCodeInput;
    private RelativeLayout passwordContainer;
    private EditText passwordInput;
    private EditText reEnterPasswordInput;
    private Button updateButton;
    private ProgressBar updatingBar;
    private Button loginLink;
    /**
     * Holds the stepper items in step order; index 0 advances after the code is sent and index 1
     * after the code is verified.
     */
    private VerticalStepperItemView[] steppers = new VerticalStepperItemView[3];
    /**
     * Kept in a field so onStart can remove the previous watcher before adding a new one.
     */
    private TextWatcher recoveryCodeWatcher;
    /**
     * Set in onAttach and used for toasts and session lookups inside the asynchronous callbacks.
     */
    private Context context;

    @Override
    public void onStart() {
        super.onStart();

        verifyButton.setOnClickListener(
            v -> {
                String email = emailInput.getText().toString();

                // An empty or malformed address gets an inline error and no request is sent.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setError(getString(R.string.please_enter_valid_email_address));
                } else {
                    // The verify button stays hidden while the request runs, so only one code
                    // request is in flight at a time.
                    verifyingBar.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.GONE);

                    PasswordRecoveryApi.requestPasswordResetCode(
                        getContext(),
                        email,
                        new EmailCallback() {
                            @Override
                            public void onComplete() {
                                // On success the stepper moves on and the verify button stays
                                // hidden, so this screen cannot request the code again.
                                steppers[0].nextStep();
                                verifyingBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String error) {
                                Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                verifyingBar.setVisibility(View.GONE);
                                // Restores the button so the user can correct the address and
                                // retry.
                                verifyButton.setVisibility(View.VISIBLE);
                            }
                        });
                }
            });

        // addTextChangedListener adds watchers rather than replacing them, so without removing the
        // one from the last onStart, every restart would add another and a single code would be
        // verified several times.
        recoveryCodeInput.removeTextChangedListener(recoveryCodeWatcher);
        recoveryCodeWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // the code is checked as soon as all six characters are entered
                    if (s.length() == 6) {
                        // The check fires on each edit that leaves exactly six characters, so
                        // deleting one character and typing it again sends a new request, while
                        // shorter or longer text sends nothing.
                        RecoveryCodeApi.verifyCode(
                            getContext(),
                            s.toString(),
                            new ResultCallback() {
                                @Override
                                public void onResult(String message) {
                                    // Only a verified code advances the stepper and shows the
                                    // password fields.
                                    steppers[1].nextStep();
                                    passwordContainer.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(String error) {
                                    // A rejected code leaves the field editable so the user can
                                    // fix it.
                                    Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            },
                            NetworkUtils.getSessionId(context));
                    }
                }
            };
        recoveryCodeInput.addTextChangedListener(recoveryCodeWatcher);

        updateButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.hideKeyboard();

                    String email = emailInput.getText().toString();
                    String passwd = passwordInput.getText().toString();
                    String passwd2 = reEnterPasswordInput.getText().toString();

                    // The email is checked again because nothing locks the field after step one.
                    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailInput.setError(getString(R.string.please_enter_valid_email_address));
                    } else {
                        if (passwd.isEmpty()) {
                            passwordInput.setError(getString(R.string.passwd_cannot_be_empty));
                        } else if (passwd.length() <= 8) {
                            passwordInput.setError(getString(R.string.passwd_length_error));
                        } else if (!passwd.equals(passwd2)) {
                            // The re-entered password must match exactly; every failed rule puts
                            // its error on the first password field.
                            passwordInput.setError(getString(R.string.passwd_not_same));
                        } else {
                            updatingBar.setVisibility(View.VISIBLE);
                            // INVISIBLE rather than GONE keeps the button's layout space while the
                            // progress bar shows.
                            updateButton.setVisibility(View.INVISIBLE);

                            // Only the new password and the session id are sent; the email field
                            // is not part of this request.
                            PasswordRecoveryApi.changePassword(
                                context,
                                passwd,
                                new ResultCallback() {
                                    @Override
                                    public void onResult(String message) {
                                        // On success the update button stays hidden and the user
                                        // is taken to the login screen.
                                        updatingBar.setVisibility(View.GONE);

                                        UiUtils.showToast(message, Toast.LENGTH_SHORT);

                                        // The activity may be gone by the time the reply arrives,
                                        // in which case navigation is skipped.
                                        if(getActivity()!=null){
                                            MainActivityNavigator.openLogin((MainActivity) getActivity());
                                        }

                                    }

                                    @Override
                                    public void onError(String error) {
                                        Toast toast =
                                            Toast.makeText(
                                                context, error, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                        updatingBar.setVisibility(View.GONE);
                                        // Restores the button so the user can retry.
                                        updateButton.setVisibility(View.VISIBLE);
                                    }
                                },
                                NetworkUtils.getSessionId(context));
                        }
                    }
                }
            });

        loginLink.setOnClickListener(v -> {
            if(getActivity()!=null){
                MainActivityNavigator.openLogin((MainActivity) getActivity());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_passwd, container, false);

        // The three items must all be collected before bindSteppers chains them in order, which
        // nextStep relies on.
        steppers[0] = view.findViewById(R.id.stepper_1);
        steppers[1] = view.findViewById(R.id.stepper_2);
        steppers[2] = view.findViewById(R.id.stepper_3);
        VerticalStepperItemView.bindSteppers(steppers);

        emailInput = view.findViewById(R.id.input_email);
        verifyButton = view.findViewById(R.id.to_verify);
        verifyingBar = view.findViewById(R.id.verifying);
        recoveryCodeInput = view.findViewById(R.id.input_recovery_code);
        passwordContainer = view.findViewById(R.id.btn_update_container);
        passwordInput = view.findViewById(R.id.input_password);
        reEnterPasswordInput = view.findViewById(R.id.input_reEnterPassword);
        updateButton = view.findViewById(R.id.btn_update);
        updatingBar = view.findViewById(R.id.updating);
        loginLink = view.findViewById(R.id.link_login);

        return view;
    }
}

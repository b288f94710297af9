/*
 * Runs a three-step sign-up form: send a code to an email address, check the code, then submit a
 * nickname and password. onCreateView finds the views and binds the three stepper items, and
 * onStart attaches every listener, so they are set again each time the fragment starts. A step
 * advances its stepper only when its server call reports success. After sign-up, the account is
 * fetched before the account screen opens, and every failure shows the message and restores the
 * relevant button.
 */
package io.github.renmezo.easynews.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import io.github.renmezo.easynews.account.api.RecoveryCodeApi;
import io.github.renmezo.easynews.account.api.SignupApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.api.message.EmailCallback;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

import moe.feng.common.stepperview.VerticalStepperItemView;

public class SignUpFragment extends Fragment {
    private EditText emailInput, nameInput, passwordInput, reEnterPasswordInput, verificationCodeInput;
    private Button loginLinkButton, signUpButton;
    private RelativeLayout signUpContainer;
    private ProgressBar verifyingProgress, signingUpProgress;
    /**
     * Stepper items in order: index 0 advances once the code is sent, and index 1 advances once
     * the code is accepted.
     */
    private VerticalStepperItemView[] steppers = new VerticalStepperItemView[3];
    /**
     * Captured in onAttach and used for the network calls, session id lookups and toasts.
     */
    private Context context;
    private ImageButton toVerifyButton;
    /**
     * Kept in a field so onStart can remove the previous watcher before adding a new one.
     */
    private TextWatcher codeWatcher;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        toVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString();
                // The address must be non-empty and match Android's email pattern before a code is
                // requested; otherwise only an error is set on the field.
                if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    verifyingProgress.setVisibility(View.VISIBLE);
                    // On success the send button stays hidden, so another code can be requested
                    // only after a failed request.
                    toVerifyButton.setVisibility(View.GONE);

                    SignupApi.requestEmailCode(context, email, new EmailCallback() {
                        @Override
                        public void onComplete() {
                            steppers[0].nextStep();
                            verifyingProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String message) {
                            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            verifyingProgress.setVisibility(View.GONE);
                            // On failure the button comes back so the user can correct the address
                            // and request again.
                            toVerifyButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    emailInput.setError(getString(R.string.please_enter_valid_email_address));
                }
            }
        });
        // onStart runs each time the fragment starts. The old watcher is removed first because
        // otherwise every restart would add another watcher, and each one would send its own
        // verification request.
        verificationCodeInput.removeTextChangedListener(codeWatcher);
        codeWatcher = new TextWatcher() {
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
                    // A request is sent each time the text reaches exactly six characters. For
                    // example, typing the sixth digit, deleting it and typing it again sends two
                    // requests, while shorter or longer input sends nothing.
                    RecoveryCodeApi.verifyCode(context, s.toString(), new ResultCallback() {
                        @Override
                        public void onResult(String message) {
                            // Accepting the code advances the stepper and reveals the container
                            // that holds the sign-up button.
                            steppers[1].nextStep();
                            signUpContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(String message) {
                            // A rejected code only shows a message; editing the field back to six
                            // characters tries again.
                            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }, NetworkUtils.getSessionId(context));
                }
            }
        };
        verificationCodeInput.addTextChangedListener(codeWatcher);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.hideKeyboard();
                String email = emailInput.getText().toString();
                String name = nameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String reEnterPassword = reEnterPasswordInput.getText().toString();
                // The checks run in this order and only the first failure is reported: empty
                // nickname, mismatched passwords, password length, then email.
                if (name.isEmpty()) {
                    nameInput.setError(getString(R.string.nickname_cannot_be_empty));
                } else if (!password.equals(reEnterPassword)) {
                    passwordInput.setError(getString(R.string.passwd_not_same));
                } else if (password.length() <= 8) {
                    passwordInput.setError(getString(R.string.passwd_length_error));
                } else if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Disabling and hiding the button stops a second tap from sending another
                    // sign-up while this one is running.
                    signUpButton.setClickable(false);
                    signingUpProgress.setVisibility(View.VISIBLE);
                    signUpButton.setVisibility(View.INVISIBLE);

                    SignupApi.signUp(context, email, name, password, new AuthCallback() {
                        @Override
                        public void onComplete() {
                            // Once sign-up succeeds, the account is fetched with the session id.
                            // The account screen opens only after a second fetch, nested inside
                            // this one, also succeeds.
                            AccountFetcher.fetchAccount(context, NetworkUtils.getSessionId(context), new AccountCallback() {
                                @Override
                                public void onComplete() {
                                    AccountFetcher.fetchAccount(getContext(), NetworkUtils.getSessionId(context), new AccountCallback() {
                                        @Override
                                        public void onComplete() {
                                            signingUpProgress.setVisibility(View.GONE);
                                            // The fragment may be detached by the time the fetch
                                            // returns, so navigation happens only while a
                                            // MainActivity is attached.
                                            if (getActivity() != null) {
                                                MainActivityNavigator.openAccount((MainActivity) getActivity(), false);
                                            }
                                        }

                                        @Override
                                        public void onError(String message) {
                                            // Each failure path shows the message and makes the
                                            // button visible and clickable again, so the form can
                                            // be resubmitted with its fields kept.
                                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                            signingUpProgress.setVisibility(View.GONE);
                                            signUpButton.setVisibility(View.VISIBLE);
                                            signUpButton.setClickable(true);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String message) {
                                    UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                    signingUpProgress.setVisibility(View.GONE);
                                    signUpButton.setVisibility(View.VISIBLE);
                                    signUpButton.setClickable(true);
                                }
                            });
                        }

                        @Override
                        public void onError(String message) {
                            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            signingUpProgress.setVisibility(View.GONE);
                            signUpButton.setVisibility(View.VISIBLE);
                            signUpButton.setClickable(true);
                        }

                    }, NetworkUtils.getSessionId(context));
                } else {
                    emailInput.setError(getString(R.string.please_enter_valid_email_address));
                }

            }
        });
        loginLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the login screen only while the fragment is attached to an activity.
                if (getActivity() != null)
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        steppers[0] = view.findViewById(R.id.stepper_1);
        steppers[1] = view.findViewById(R.id.stepper_2);
        steppers[2] = view.findViewById(R.id.stepper_3);
        // Binds the three items into one sequence, which the nextStep calls in the listeners rely
        // on.
        VerticalStepperItemView.bindSteppers(steppers);

        emailInput = view.findViewById(R.id.input_email);
        toVerifyButton = view.findViewById(R.id.to_verify);
        verifyingProgress = view.findViewById(R.id.verifying);
        verificationCodeInput = view.findViewById(R.id.input_verification_code);
        signUpContainer = view.findViewById(R.id.btn_signup_container);
        nameInput = view.findViewById(R.id.input_name);
        passwordInput = view.findViewById(R.id.input_password);
        loginLinkButton = view.findViewById(R.id.link_login);
        signUpButton = view.findViewById(R.id.btn_signup);
        reEnterPasswordInput = view.findViewById(R.id.input_reEnterPassword);
        signingUpProgress = view.findViewById(R.id.signuping);

        return view;
    }
}

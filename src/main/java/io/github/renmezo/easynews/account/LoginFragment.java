/*
 * Login screen offering email-and-password sign-in and Google sign-in, plus links to signup and
 * password reset. onAttach keeps the context, onCreate builds the Google sign-in client from it,
 * onCreateView binds the views and onStart wires the click handlers. Both sign-in paths end the
 * same way: after the server login succeeds, AccountFetcher.fetchAccount loads the account with
 * the session id, then the navigation header is refreshed and the account screen opened. The
 * Google path launches the sign-in intent with request code 2345, and onActivityResult passes a
 * matching result to handleGoogleSignInResult.
 */
package io.github.renmezo.easynews.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.googlelogin.GoogleAuthHelper;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

public class LoginFragment extends Fragment {

    private EditText emailInput;
    private Button signupLink;
    private EditText passwordInput;
    private AppCompatButton loginButton;
    private ProgressBar loginingBar;
    private Button forgetPasswordButton;
    private GoogleSignInClient googleSignInClient;
    private Context context;
    private SignInButton googleSignInButton;
    private SpinKitView googleLoadingView;

    /**
     * Turns the Google sign-in result into a server login. getResult throws ApiException when
     * sign-in failed; that case is only logged with its status code and leaves the button as it
     * was. Otherwise the account's ID token goes to GoogleAuthHelper.loginWithGoogle while a
     * spinner replaces the button.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                googleSignInButton.setVisibility(View.INVISIBLE);
                googleLoadingView.setVisibility(View.VISIBLE);
                GoogleAuthHelper.loginWithGoogle(context, account.getIdToken(),
                    new GoogleAuthHelper.GoogleAuthCallback() {
                        @Override
                        public void suc() {

                            // Once the server accepts the token, the account is fetched with the
                            // session id before any navigation.
                            AccountFetcher.fetchAccount(
                                context,
                                NetworkUtils.getSessionId(context),
                                new AccountCallback() {
                                    @Override
                                    public void onComplete() {

                                        loginingBar.setVisibility(
                                            View.GONE);

                                        // Navigation and restoring the Google button are both
                                        // skipped if the fragment has left its activity when the
                                        // reply arrives.
                                        if(getActivity()!=null){
                                            NavHeaderHelper.refreshProfile((MainActivity) getActivity());
                                            MainActivityNavigator.openAccount((MainActivity) getActivity(), true);

                                            googleLoadingView.setVisibility(View.GONE);
                                            googleSignInButton.setVisibility(View.VISIBLE);
                                        }

                                    }

                                    @Override
                                    public void onError(String error) {
                                        UiUtils.showToast(error, Toast.LENGTH_SHORT);

                                        // The Google button comes back after a failed fetch so the
                                        // user can retry.
                                        googleLoadingView.setVisibility(View.GONE);
                                        googleSignInButton.setVisibility(View.VISIBLE);
                                    }
                                });
                        }

                        @Override
                        public void onFailure() {
                            // A rejected token brings the button back without any message.
                            googleLoadingView.setVisibility(View.GONE);
                            googleSignInButton.setVisibility(View.VISIBLE);
                        }
                    });
            }
        } catch (ApiException e) {
            Log.w("google oauth", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        loginButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.hideKeyboard();

                    String email = emailInput.getText().toString();
                    String passwd = passwordInput.getText().toString();
                    // Only an empty password is rejected here; unlike the reset screen there is no
                    // length rule.
                    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailInput.setError(getString(R.string.please_enter_valid_email_address));
                    } else {
                        if (passwd.isEmpty()) {
                            passwordInput.setError(getString(R.string.passwd_cannot_be_empty));
                        } else {
                            // The login button is hidden while the attempt runs, so only one
                            // request is in flight at a time.
                            loginingBar.setVisibility(View.VISIBLE);
                            loginButton.setVisibility(View.GONE);

                            LoginApi.loginWithEmail(
                                context,
                                email,
                                passwd,
                                new AuthCallback() {
                                    @Override
                                    public void onComplete() {
                                        // After the email login succeeds, the full account is
                                        // fetched with the current session id before the screen
                                        // changes.
                                        AccountFetcher.fetchAccount(
                                            context,
                                            NetworkUtils.getSessionId(context),
                                            new AccountCallback() {
                                                @Override
                                                public void onComplete() {
                                                    loginingBar.setVisibility(View.GONE);

                                                    if(getActivity()!=null){

                                                        NavHeaderHelper.refreshProfile((MainActivity) getActivity());
                                                        MainActivityNavigator.openAccount((MainActivity) getActivity(), true);
                                                    }

                                                }

                                                @Override
                                                public void onError(String error) {
                                                    UiUtils.showToast(error, Toast.LENGTH_SHORT);

                                                    loginingBar.setVisibility(View.GONE);
                                                    loginButton.setVisibility(View.VISIBLE);
                                                }
                                            });
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // Login errors show a snackbar, while account fetch errors
                                        // show a short toast.
                                        UiUtils.showSnackbar(error);

                                        loginingBar.setVisibility(View.GONE);
                                        loginButton.setVisibility(View.VISIBLE);
                                    }
                                });
                        }
                    }
                }
            });

        googleSignInButton.setOnClickListener(
            view -> {
                // The intent is started from the host activity with request code 2345, the same
                // code onActivityResult checks; the cast requires the context to be an
                // AppCompatActivity.
                Intent signInIntent = googleSignInClient.getSignInIntent();
                ((AppCompatActivity) context)
                    .startActivityForResult(signInIntent, 2345);
            });

        signupLink.setOnClickListener(view -> {
            if(getActivity()!=null){
                MainActivityNavigator.openSignup((MainActivity) getActivity());
            }
        });

        forgetPasswordButton.setOnClickListener(view -> {
            if(getActivity()!=null){
                MainActivityNavigator.openForgetPassword((MainActivity) getActivity());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are ignored here.
        if (requestCode == 2345) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreate, which needs it to build the Google sign-in client.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions.Builder builder =
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // requestIdToken makes the signed-in account carry an ID token for the given server client
        // id, which handleGoogleSignInResult sends on; requestEmail adds the email address to the
        // requested profile data.
        builder.requestIdToken(
            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
        builder.requestEmail();
        GoogleSignInOptions options = builder.build();

        googleSignInClient = GoogleSignIn.getClient(context, options);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        emailInput = view.findViewById(R.id.input_email);
        signupLink = view.findViewById(R.id.link_signup);
        passwordInput = view.findViewById(R.id.input_password);
        googleSignInButton = view.findViewById(R.id.sign_in_button);
        forgetPasswordButton = view.findViewById(R.id.forget_passwd);
        loginButton = view.findViewById(R.id.btn_login);
        loginingBar = view.findViewById(R.id.logining);
        googleLoadingView = view.findViewById(R.id.google_login_processing);

        return view;
    }
}

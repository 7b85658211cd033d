/*
 * Drives a login screen. It prefills the username and password from a CredentialStore, validates
 * the input, and logs in through ParseUser.logInInBackground behind a progress dialog. On success
 * it syncs device info, starts session work for the current user, stores the credentials,
 * subscribes to premium topics and restarts the task at DispatchActivity. Login starts from either
 * the button or the password field's editor action. onCreate must run first because it assigns
 * every field the other methods read. Public View handlers cover password reset, tapping the
 * background and opening sign-up.
 */
package se.garvera.play.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.network.NetworkUtil;
import se.garvera.play.network.PartnerRefresher;
import se.garvera.play.util2.CredentialStore;
import se.garvera.play.util2.FavoritesSync;
import se.garvera.play.util2.PreferenceHelper;
import se.garvera.play.util2.UserHelper;
import se.kh.play.R;

public class LoginActivity extends Activity  {
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Holds the saved username and password. It is read in onCreate to prefill both fields and
     * written after each successful login.
     */
    private CredentialStore userStore;
    /**
     * Set to this activity in onCreate, then passed to the session helpers and the background
     * partner refresher.
     */
    private Context context;
    private FirebaseAnalytics analytics;


    /**
     * Hides the soft keyboard for whichever view currently has focus. With no focused view there
     * is no window token to pass, so nothing happens.
     */
    private void hideKeyboard() {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Does work only when Parse has a current user. It initialises the download cache and, when
     * UserHelper reports that an upgrade is needed, loads favorites from preferences and syncs
     * them. It then refreshes partners on a background thread. It is called right after a
     * successful login, so the just-logged-in user is the current one.
     */
    private void startSessionIfLoggedIn(){
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null){
            DownloadCacheManager.getInstance().init(getApplicationContext());
            UserHelper helper = UserHelper.INSTANCE;
            if(helper.needsUpgrade()){
                FavoritesSync.loadFavoritesFromPrefs(this);
                FavoritesSync.syncFavoritesInBackground(context);
            }
            // A plain thread keeps the partner refresh off the UI thread; nothing here joins it or
            // keeps a reference to it.
            Thread tr = new Thread(new PartnerRefresher(context));
            tr.start();
        }
    }

    /**
     * The analytics event is logged on every attempt, including ones that validation rejects
     * before any network call.
     */
    private void attemptLogin() {
        analytics.logEvent("login", null);
        hideKeyboard();

        // All whitespace is stripped from the username, not only at the ends, so " an na " becomes
        // "anna". The password is only trimmed, so spaces inside it are kept.
        final String username = usernameField.getText().toString().trim().replaceAll("\\s+","");
        final String password = passwordField.getText().toString().trim();
        boolean errorFound = false;

        String errorMessage = getString(R.string.error_intro);

        if (username.length() == 0) {
            errorFound = true;
            errorMessage += getString(R.string.error_blank_username);
        }

        // Messages replace each other rather than accumulate. A blank username alone gives
        // intro+blank_username, a blank password alone gives intro+blank_password, and both blank
        // gives intro+both_blank.
        if (password.length() == 0) {
            if (errorFound) {
                errorMessage = getString(R.string.error_intro) + getString(R.string.error_both_blank);
            } else {
                errorFound = true;
                errorMessage = getString(R.string.error_intro) + getString(R.string.error_blank_password);
            }
        }

        if (errorFound) {
            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        } else {

            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage(getString(R.string.progress_login));
            progressDialog.show();
            // The dialog is dismissed first in both outcomes. On failure only the Parse error
            // message is shown, and nothing is stored or started.
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    progressDialog.dismiss();
                    if (e != null) {
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        UserHelper helper = UserHelper.INSTANCE;
                        helper.syncDeviceInfo(context);
                        startSessionIfLoggedIn();
                        // The credentials are saved after normalisation, so the next onCreate
                        // prefills the whitespace-stripped username.
                        userStore.saveCredentials(username, password);
                        helper.subscribeToPremiumTopics();
                        Intent intent = new Intent(LoginActivity.this, DispatchActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this activity and everything
                        // below it, so Back from DispatchActivity does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Requests a Parse password reset for the typed username. It first checks that the username is
     * non-blank and that a network is available; if either check fails, it shows a toast and
     * returns without a request. Unlike attemptLogin, only the ends are trimmed here, so inner
     * whitespace is kept.
     */
    public void onClickForgetPassword(View view) {
        String username = usernameField.getText().toString().trim();
        StringBuilder errorMessage = new StringBuilder(getString(R.string.error_intro));

        if (username.length() == 0) {
            errorMessage.append(getString(R.string.error_blank_username));
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();
            return;
        }

        ParseUser.requestPasswordResetInBackground(username,
                new RequestPasswordResetCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.reset_pwd), Toast.LENGTH_LONG)
                                    .show();

                        } else {
                            // Something went wrong. Look at the ParseException to see
                            // what's up.
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.some_error) + " "
                                            + e.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Uses the clicked view's own window token, so the keyboard is hidden even when that view does
     * not hold focus, which hideKeyboard would need.
     */
    public void onClickMainView(View clickedView) {
        Log.d("Login", "hide keyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
    }

    public void onClickSignUp(View clickedView) {
        startActivity(new Intent(LoginActivity.this, PrivacyPolicyAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        analytics = FirebaseAnalytics.getInstance(this);

        userStore = new CredentialStore(context);

        usernameField = (EditText) findViewById(R.id.activity_login_username);
        
        // The legacy keys l1 and l2 are read with an empty default and removed from preferences
        // only when they hold a non-empty value.
        final String legacy1 = PreferenceHelper.getStringFromPreferenceWithDefault(this, "l1", "");
        final String legacy2 = PreferenceHelper.getStringFromPreferenceWithDefault(this, "l2", "");

        if(legacy1 != null && !legacy1.isEmpty()){
            PreferenceHelper.removeFromPreference(context, "l1");
        }

        if(legacy2 != null && !legacy2.isEmpty()){
            PreferenceHelper.removeFromPreference(context, "l2");
        }

        String username = userStore.getUserName();
        final String pwd = userStore.getPassword();

        usernameField.setText(username);
        // TYPE_NULL stops the prefilled username from opening the keyboard on focus. The click
        // listener below switches to text input and forces the keyboard open when the user taps
        // the field.
        usernameField.setInputType(InputType.TYPE_NULL);

        usernameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
                usernameField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameField, InputMethodManager.SHOW_FORCED);
            }
        });

        passwordField = (EditText) findViewById(R.id.activity_login_password);
        passwordField.setText(pwd);

        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Logs in on the layout's custom IME action or on IME_NULL, the id sent for a
                // hardware Enter (once, on its key down). Returning true consumes the event.
                if ((R.id.edittext_action_login == i) || (i == EditorInfo.IME_NULL
                        && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        // The button and the password field's editor action both lead to the same attemptLogin.
        Button loginButton = (Button) findViewById(R.id.activity_login_button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

}

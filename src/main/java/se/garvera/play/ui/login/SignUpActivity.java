/*
 * Drives account registration from a username that must be an email, a password and an optional
 * premium key. With no key, sign-up goes straight to registerWithPartner with a null partner. With
 * a key, the partner is fetched first, and registration goes ahead only when the current time
 * falls inside that partner's campaign dates. registerWithPartner validates the fields, shows a
 * progress dialog and calls NetworkApiDelegate.signUpUser. Its callback dismisses the dialog and
 * then either shows the error, or subscribes to the partner topic and restarts the task at
 * DispatchActivity. onCreate wires the fields, checkbox, policy link and key prompt, and hides the
 * key controls on the free price tier.
 */
package se.garvera.play.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.MessageFormat;

import se.garvera.play.model.Partner;
import se.garvera.play.network.NetworkApiDelegate;
import se.garvera.play.network.callback.NetworkError;
import se.garvera.play.network.callback.ResultCallback;
import se.garvera.play.util2.ClickableLinkSpan;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

public class SignUpActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private EditText usernameField;
    private EditText passwordField;
    private EditText keyField;
    private TextView policyText;
    private TextView haveKeyText;
    private Context context;
    /**
     * Partner fetched for the entered key. It is null until a key lookup succeeds, is never reset
     * in this class, and is what onRegisterSuccess passes to subscribeToPartnerTopic.
     */
    private Partner premiumInfo;
    private String logTag = "SignUpActivity";
    private NetworkApiDelegate registrationService;
    /**
     * A new dialog is created in registerWithPartner before each request; showProgress and
     * hideProgress expect it to be set already.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * A key whose partner is outside its campaign dates gets the same wrong-key toast as an
     * unknown key, and no registration is started.
     */
    private void handlePartnerKey(Partner response) {

        Log.d("partner", "Retrieved the object.");
        if(Utils.isNowBetween(response.getCampaignDateFrom(), response.getCampaignDateTo())){
            registerWithPartner(response);
        } else {
            Toast.makeText(this, getString(R.string.wrong_premium_key), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when input is rejected, after showing a toast, and false when sign-up may
     * proceed. Blank checks come first. Both blank gives
     * intro+blank_username+join+blank_password+end. Only non-blank input then goes on to the email
     * check.
     */
    private boolean validateFields(String username, String password){
        boolean errorFound = false;
        StringBuilder errorMessage = new StringBuilder(getString(R.string.error_intro));

        if (username.length() == 0) {
            errorFound = true;
            errorMessage.append(getString(R.string.error_blank_username));
        }

        if (password.length() == 0) {
            if (errorFound) {
                errorMessage.append(getString(R.string.error_join));
            }

            errorFound = true;
            errorMessage.append(getString(R.string.error_blank_password));

        }

        errorMessage.append(getString(R.string.error_end));

        if (errorFound) {
            Toast.makeText(SignUpActivity.this, errorMessage.toString(), Toast.LENGTH_LONG).show();
            return true;
        } else {
            if (!Utils.isValidEmail(username)){
                Toast.makeText(SignUpActivity.this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        return false;
    }

    private void onRegisterError(NetworkError error){
        hideProgress();
        showToast(error.getMessage());
    }

    /**
     * The dialog is dismissed before navigation. The partner topic uses premiumInfo, which may be
     * null for a key-less sign-up.
     */
    private void onRegisterSuccess(){
        hideProgress();
        UserHelper.INSTANCE.subscribeToPartnerTopic(premiumInfo);
        Intent intent = new Intent(SignUpActivity.this, DispatchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Logs anonym_register only when UserHelper reports the trial as expired. submitSignUp calls
     * this right after starting the asynchronous request, so it does not wait for the sign-up
     * result.
     */
    private void trackAnonymousSignUp(){
        UserHelper helper = UserHelper.INSTANCE;
        if (helper.isTrialExpired(SignUpActivity.this)) {
            analytics.logEvent("anonym_register", null);
        }
    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void registerWithPartner(Partner partner){

        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        // A true result means the input was rejected and a toast is already shown, so no dialog or
        // request is created.
        if(validateFields(username, password)){
            return;
        }

        // Because each attempt gets its own dialog, hideProgress dismisses the one shown for this
        // request.
        this.progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        showProgress();

        registrationService.signUpUser(username, password, partner, SignUpActivity.this, new ResultCallback<Boolean>() {
            @Override
            public void onError(NetworkError error) {
                onRegisterError(error);
            }

            @Override
            public void onSuccess(Boolean result) {
                onRegisterSuccess();
            }
        });
    }

    private void showProgress(){
        progressDialog.setMessage(getString(R.string.progress_signup));
        progressDialog.show();
    }

    private void hideProgress(){
        progressDialog.dismiss();
    }

    /**
     * Called from the button and from both editor actions. A key that is blank after trimming
     * means sign-up without a partner; any other key must first resolve to a partner.
     */
    public void submitSignUp(){
        analytics.logEvent("sign_up", null);
        final String premiumKey = keyField.getText().toString().trim();

        if(premiumKey.isEmpty()){
            registerWithPartner(null);
            trackAnonymousSignUp();
        } else {
            checkPremiumKey(premiumKey);
        }
    }

    /**
     * Any lookup error, whether from the network or an unknown key, shows the same
     * wrong-premium-key toast and ends the attempt. On success the partner is stored before the
     * campaign check runs.
     */
    public void checkPremiumKey(String premiumKey) {
        registrationService.fetchPartnerByKey(premiumKey, new ResultCallback<Partner>() {
            @Override
            public void onError(NetworkError error) {
                Toast.makeText(SignUpActivity.this, getString(R.string.wrong_premium_key), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Partner response) {
                premiumInfo = response;
                handlePartnerKey(response);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Log.d(logTag, Boolean.toString(isChecked));
        if(isChecked){
            keyField.setVisibility(View.VISIBLE);
            keyField.requestFocus();
        } else {
            keyField.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        context = this;
        analytics = FirebaseAnalytics.getInstance(this);
        this.registrationService = new NetworkApiDelegate();

        usernameField = (EditText) findViewById(R.id.activity_signup_username_edit_text);
        passwordField = (EditText) findViewById(R.id.activity_signup_password_edit_text);
        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Submits when i equals the action id defined in resources, or IME_NULL for a
                // hardware Enter (once, on its key down).
                if ((getResources().getInteger(R.integer.signUpPwdImeActionId) == i) || (i == EditorInfo.IME_NULL
                        && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    submitSignUp();
                    return true;
                }

                return false;
            }
        });

        keyField = (EditText) findViewById(R.id.activity_signup_key_edit_text);
        keyField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Same rule as the password field, but using the key field's own action id from
                // resources.
                if ((getResources().getInteger(R.integer.signUpKeyImeActionId) == i) || (i == EditorInfo.IME_NULL
                        && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    submitSignUp();
                    return true;
                }

                return false;
            }
        });

        View containerCheckKey = findViewById(R.id.activity_signup_check_key_container);
        CheckBox checkBox = (CheckBox) findViewById(R.id.activity_signup_key_checkbox);
        checkBox.setOnCheckedChangeListener(this);

        Button signUpButton = (Button) findViewById(R.id.activity_signup_button_signup);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSignUp();
            }
        });

        policyText = (TextView) findViewById(R.id.activity_signup_textview_accept_policy);

        String appLabel = Utils.getAppLabel(this);

        // MessageFormat puts the app label in place of {0} in the privacy policy sentence.
        String fullText = MessageFormat.format(getString(R.string.registration_accept_privacy_policy) ,appLabel);

        policyText.setText(fullText);

        // The lower-cased privacy policy phrase is made clickable inside the sentence, and tapping
        // it opens PrivacyPolicyActivity.
        ClickableLinkSpan.linkify(policyText, getString(R.string.registration_privacy_policy).toLowerCase(), new ClickableLinkSpan.LinkClickListener() {
            @Override
            public void onLinkClick() {
                Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                context.startActivity(intent);
            }
        });

        haveKeyText = (TextView) findViewById(R.id.activity_signup_have_key);
        String fullTextHaveKey = getString(R.string.have_premium_key);
        // The resource marks its placeholder as "%@". It is rewritten to "{0}" here so that
        // MessageFormat can insert the flavor name.
        fullTextHaveKey = fullTextHaveKey.replace("%@", "{0}");
        String flavorSpecific;

        // Compares a fixed code with a partner config code. When they match, the generic
        // i_have_code text replaces the flavor-specific prompt.
        if("khplay".equals(se.garvera.play.config.Partner.HKO.code)){
            flavorSpecific = getString(R.string.i_have_code);
        } else {
            flavorSpecific = MessageFormat.format(fullTextHaveKey, PlayConfig.getFlavorName(context));
        }

        haveKeyText.setText(flavorSpecific);

        // On the free tier the checkbox, its container and its prompt are all hidden, which leaves
        // no way to enter a premium key.
        if(PlayConfig.getTier() == PlayConfig.PriceTier.free ){
            containerCheckKey.setVisibility(View.GONE);
            haveKeyText.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }
    }
}

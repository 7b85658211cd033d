/*
 * Lets the user unlock premium in one of two ways: buying the yearly subscription through Play
 * billing, or entering a partner key that is looked up in the Parse "Partner" class. The buy, key
 * and cancel buttons all route to onClick, which starts the purchase, opens the key popup or pops
 * the back stack. Both unlock paths set premiumUnlocked and then call showPremiumStatus, which
 * hides the purchase views, shows the status text and replaces this fragment with the concert
 * list. The key lookup runs in the background, so a progress dialog is shown before the query and
 * dismissed in every branch of its callback.
 */
package se.garvera.play.ui.premium;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.MessageFormat;
import java.util.Date;

import se.garvera.play.config.AppConstants;
import se.garvera.play.model.Partner;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;
import stubs.playbilling.PlayBilling;

public class BuyPremiumFragment extends BaseFragment implements View.OnClickListener {

    static final int REQUEST_CODE_PURCHASE = 10001;
    private final String logTag = "BuyPremiumFragment";
    private Context context;

    /**
     * Counts subscription-query errors passed to handleError for the life of this fragment
     * instance; only the first one produces a dialog.
     */
    private int errorCount = 0;

    // purchase elements
    private Button buyButton, keyButton, cancelButton;
    private View buySection;
    private TextView priceView,priceTitleView;
    private TextView introTextView;
    private PopupWindow keyPopup;
    private View fragmentLayout;
    /**
     * Set from the billing result in startPurchase, or to true by a valid key; showPremiumStatus
     * reads it to choose between the unlocked layout and the purchase layout.
     */
    private boolean premiumUnlocked;
    private ProgressDialog progressDialog;

    public BuyPremiumFragment() {
        // Required empty public constructor
    }

    // Progress
    private void showProgress() {
        // A single dialog is created once and reused, so toggleProgress(false) dismisses the same
        // instance that was shown.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();
    }

    private void handleError(String errorMessage) {
        // Subscription-query errors are recognised by their full localized text. The first one
        // raises errorCount to 1 and is shown; later ones only raise the counter. Any other
        // message is always shown, prefixed with the generic error text.
        if (errorMessage.equalsIgnoreCase(getString(R.string.subscription_query_error))) {
            errorCount++;
            if (errorCount < 2) {
                showErrorDialog(getString(R.string.some_error) + errorMessage);
            }
        } else {
            // tell user
            showErrorDialog(getString(R.string.some_error) + errorMessage);
        }
    }

    private void updatePartnerVisibility() {

        // In the partner-only tier the intro text keeps its space but is hidden, and the whole buy
        // section is removed from the layout.
        if (PlayConfig.getTier() == PlayConfig.PriceTier.partnerOnly) {
            introTextView.setVisibility(View.INVISIBLE);
            buySection.setVisibility(View.GONE);
        }
    }

    private void centerIntroText() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pushes the intro text down by a third of the screen height; for example, a
        // 1920-pixel-tall screen gives a top margin of 640.
        lp.setMargins(0, Utils.getSystemScreenHeight() / 3, 0, 0);
        this.introTextView.setGravity(Gravity.CENTER);
        this.introTextView.setLayoutParams(lp);
    }

    // Popup for premium key
    public void showPremiumKeyPopup(final View v) {

        // Refreshes context from the current activity, because the editor listener and the
        // keyboard calls below read it.
        context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_for_key, null);
        // The popup is created focusable so its EditText can receive keyboard input.
        keyPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // show the pop up
        keyPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
        keyPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // set popup width
        int screenWidth = Utils.getSystemScreenWidth();
        // The popup takes 80% of the screen width, so a 1080-wide screen gives 864. The
        // multiplication happens first, so 4/5 is never truncated to 0 on its own.
        keyPopup.setWidth(screenWidth * 4 / 5);
        TextView titleText = (TextView) layout.findViewById(R.id.popup_for_key_title_textview);
        // Turns the "%@" placeholder into MessageFormat's {0} so the flavor name can be inserted
        // into the title.
        String titleString = getString(R.string.enter_premium_key).replace("%@", "{0}");
        titleText.setText(MessageFormat.format(titleString, PlayConfig.getFlavorName(getActivity())));
        final EditText editText = (EditText) layout.findViewById(R.id.editText_input);

        // Dismiss button
        Button buttonDismiss = (Button) layout.findViewById(R.id.buttonDismiss);
        buttonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != keyPopup) {
                    keyPopup.dismiss();
                }
            }
        });

        // OK button
        Button buttonOK = (Button) layout.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed, because the Parse query matches the key text
                // exactly.
                String enteredString = editText.getText().toString().trim();
                verifyPremiumKey(enteredString);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is tested first, so event is read only for other actions. This handler only
                // toggles the keyboard and consumes the event; submitting the key happens through
                // the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        // show keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open right away and focuses the input, so the user can type without
        // tapping the field.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        editText.requestFocus();

        // display the popup
        keyPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows or removes the key button, buy button and both price views together; GONE also frees
     * their space. Hiding them also switches the background, restyles the intro text in gold and
     * centers it. Nothing here reverts those changes when visible is true.
     */
    public void setPurchaseViewsVisible(boolean visible) {

        int visibility = visible ? View.VISIBLE : View.GONE;
        keyButton.setVisibility(visibility);
        buyButton.setVisibility(visibility);
        priceView.setVisibility(visibility);
        priceTitleView.setVisibility(visibility);

        // adjust layout
        if (!visible) {

            // Tablets get a different background drawable from other devices.
            int background = Utils.isTablet(context) ? R.drawable.backgroundipad : 2131230821;
            fragmentLayout.setBackground(ContextCompat.getDrawable(context, background));
            this.introTextView.setTextAppearance(context, R.style.TitleTextGold);

            centerIntroText();
        }
    }

    public void showPremiumStatus(String statusString) {

        // quit if we're gone
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // When unlocked, the purchase views and cancel button are hidden, the status is shown in
        // white, and the fragment navigates to the concerts. Otherwise only the purchase views are
        // re-shown, and statusString is ignored.
        if (premiumUnlocked) {

            setPurchaseViewsVisible(false);
            if (this.introTextView != null) {
                this.introTextView.setText(statusString);
                this.introTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }
            if (this.cancelButton != null) {
                this.cancelButton.setVisibility(View.GONE);
            }

            showConcerts();

        } else {
            setPurchaseViewsVisible(true);
        }
    }

    // Key check, notifies UI
    public void verifyPremiumKey(String enteredString) {

        toggleProgress(true);
        // Finds the first Partner row whose key equals the entered text. Parse runs the query off
        // the main thread and delivers the callback on the main thread.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Partner");
        query.whereEqualTo("key", enteredString);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject stringObject, ParseException e) {
                // A key with no match, and any failed query, both arrive with a null object, so
                // every error is reported as a wrong key.
                if (stringObject == null) {
                    Log.d("partner", "The get partner key failed.");
                    toggleProgress(false);
                    showErrorDialog(getString(R.string.wrong_premium_key));
                } else {
                    Log.d("partner", "Retrieved the object.");
                    // Pins the partner row to the local datastore in the background; the code does
                    // not wait for this to finish.
                    stringObject.pinInBackground();
                    Date from = stringObject.getDate("campaignDateFrom");
                    Date to = stringObject.getDate("campaignDateTo");

                    UserHelper helper = UserHelper.INSTANCE;
                    // The partner topic subscription happens for every key that is found, even one
                    // outside its campaign window.
                    helper.subscribeToPartnerTopic(new Partner(stringObject));
                    // The key unlocks premium only when the current time lies between the campaign
                    // start and end. trialDuration is passed along with the end date; Parse's
                    // getInt returns 0 when the field is missing.
                    if (Utils.isNowBetween(from, to)) {
                        int duration = stringObject.getInt("trialDuration");
                        helper.assignPartnerAccount(stringObject.getObjectId(), duration, to);
                        // This must be set before showPremiumStatus, which reads it to choose the
                        // unlocked branch.
                        premiumUnlocked = true;
                        toggleProgress(false);
                        showPremiumStatus(getString(R.string.correct_premium_key));
                        // dismiss key popup
                        if (keyPopup != null) {
                            keyPopup.dismiss();
                        }
                    } else {
                        toggleProgress(false);
                        // tell user
                        showErrorDialog(getString(R.string.wrong_premium_key));
                    }
                }
            }
        });
    }

    // Buy: Play billing answers whether the yearly subscription was paid; unpaid keeps the buy views
    private void startPurchase() {
        // The status is built and shown even when the purchase is not paid. In that case
        // showPremiumStatus only re-shows the buy views and ignores the expiry text.
        premiumUnlocked = PlayBilling.purchase(AppConstants.PRODUCT_YEARLY_SUBSCRIPTION);
        if (premiumUnlocked) {
            UserHelper.INSTANCE.startYearlySubscription();
        }
        String statusString = getString(R.string.premium_until).replace("%@", "{0}");
        showPremiumStatus(MessageFormat.format(statusString, Utils.formatDate(UserHelper.INSTANCE.getPremiumExpiryDate())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This context is used later by setPurchaseViewsVisible and showErrorDialog.
        this.context = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_buy_premium, container, false);
        this.buySection = root.findViewById(R.id.buy_section);
        this.introTextView = (TextView) root.findViewById(R.id.textViewIntro);
        priceTitleView = (TextView) root.findViewById(R.id.textViewPriceTitle);
        priceView = (TextView) root.findViewById(R.id.textViewPrice);

        this.buyButton = (Button) root.findViewById(R.id.buttonBuy);
        keyButton = (Button) root.findViewById(R.id.buttonKey);
        cancelButton = (Button) root.findViewById(R.id.buttonCancel);

        // All three buttons share this fragment's onClick, which chooses the action by view id.
        buyButton.setOnClickListener(this);
        keyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        this.fragmentLayout = root.findViewById(R.id.fragment_buy_premium_layout);
        // Must run after buySection and introTextView are assigned, since it changes their
        // visibility.
        updatePartnerVisibility();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // update title
        setTitle(getString(R.string.upgrade_to_premium));
    }

    @Override
    public void onClick(View clickedView) {

        // Buy button
        if (clickedView.getId() == R.id.buttonBuy) {

            Log.d(logTag, "buy clicked");

            // proceed with purchase only if the Play Store is installed
            if (Utils.isPlayStoreInstalled(getActivity())) {
                startPurchase();
            } else {
                handleError(getString(R.string.install_google_play));
            }

            // end buy button

            // Key
        } else if (clickedView.getId() == R.id.buttonKey) {

            Log.d(logTag, "key clicked");
            showPremiumKeyPopup(clickedView);

            // end key button

            // Cancel
        } else if (clickedView.getId() == R.id.buttonCancel) {

            // isAdded guards against getParentFragmentManager throwing when the fragment is not
            // attached.
            if (isAdded()) {
                getParentFragmentManager().popBackStack();
            }
        }
        // end cancel
    }

    void showErrorDialog(String message) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showDialog(context, context.getString(R.string.error), message, fragmentLayout);
        }
    }

    void toggleProgress(boolean toggle) {
        if (toggle) {
            showProgress();
        } else {
            // Does nothing if showProgress never ran.
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    public void showConcerts() {
        // quit if we're gone
        if (getActivity() == null || getActivity().isFinishing())
            return;

        ConcertListFragment concertListFragment = new ConcertListFragment();
        if (isAdded()) {
            // Runs after the asynchronous key check, so commitAllowingStateLoss avoids an
            // exception if the activity state was already saved. Because the transaction is on the
            // back stack, going back returns to this fragment.
            getParentFragmentManager().beginTransaction().replace(R.id.content_frame, concertListFragment, "BUY_PREMIUM_TAG").addToBackStack("BUY_PREMIUM_TAG").commitAllowingStateLoss();
        }
        getActivity().setTitle(getString(R.string.menu_concerts));
    }
}

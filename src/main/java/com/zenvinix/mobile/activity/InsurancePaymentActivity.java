/*
 * Runs an insurance premium payment screen. At startup it fetches the list of insurance companies.
 * The user picks a company, enters a policy or account number and an amount, and insurance agents
 * also enter an SMS mobile number. The Next button opens a payment-method sheet; when
 * confirmPayment receives the chosen card, the user confirms with the app password or the device
 * credential, and submitPayment sends the job that matches the card's kind. Card payments go
 * through several handlers in turn: challenge reply, gateway session creation, session update,
 * then createPaymentSession and startGatewaySession. The shared fields selectedCard,
 * selectedCompany, amount, payableAmount and password are set by earlier steps and read by later
 * ones, so those steps must run in that order. Result handlers either open the result screen or
 * show an error dialog, and they also build a purchase analytics event.
 */
package com.zenvinix.mobile.activity;

import app.adapters.AutoCompleteAdapter4;
import app.adapters.BillsFavoriteAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.jobs.AccountValidationJob2;
import app.jobs.CardPaymentJob2;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeJob;
import app.jobs.MpgSessionJob2;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DeleteFavoritesJob;
import app.jobs.FavoritesJob;
import app.jobs.GetInsuranceCompaniesJob;
import app.jobs.JustPayPayJob;
import app.jobs.LpgPayJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.PayMoneyJob;
import app.jobs.PaymentJob;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;
import app.model.ApiError;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.ProductInfo;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

import app.events.ConfigRecord;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.JsonArrayRecord;
import app.events.SingleText;
import app.events.TargetHolder;
import app.events.TextValue;
import app.events.Article;
import app.events.ItemGroup;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;
import app.text.SpacingTextWatcher;
import app.listeners.AccountListener;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback target for the drawer menu, the password dialog, the
 * payment-methods sheet and keyboard visibility changes. jobManager, preferences,
 * preferencesEditor and the loading, snackbar and error-dialog helpers are used without being
 * declared here, so they come from BaseActivity or its ancestors. Several interface callbacks
 * below have empty bodies and do nothing when they are invoked.
 */
public class InsurancePaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, PaymentMethodsFragment.Listener, BaseActivity.KeyboardVisibilityListener {
    private static final String TAG = "InsurancePaymentActivity";
    /**
     * Holds the app password taken from EnterPasswordDialogFragment. It is passed as the last
     * argument to every submit method. The device-credential path never assigns it, so a payment
     * confirmed that way sends whatever value was stored last, which starts as an empty string.
     */
    private String password = "";
    /**
     * Set only by confirmPayment. submitPayment, the submit methods, the gateway session steps and
     * the result handlers all dereference it without a null check. Every one of them must
     * therefore run after the payment sheet has reported a card.
     */
    private PaymentCard selectedCard = null;
    /**
     * A numeric string refreshed by validateField(amountLayout) on each form check. An empty
     * amount field is stored as "0". A result with request code 19 overwrites it. The Next button
     * and submitPayment send this stored value, not the live text.
     */
    private String amount = "0";
    private final double defaultAmount = 0.0;
    private LinearLayout amountErrorLayout;
    /**
     * The chosen company. It can be set four ways: a case-insensitive name match in validateField,
     * a dropdown click, prefillFromAccountDetails, or a result with request code 32. isFormValid
     * needs it to be non-null before Next is enabled.
     */
    private ProductInfo selectedCompany = null;
    /**
     * The contact alias passed to confirmPayment. It is forwarded unchanged as the alias argument
     * of each payment job.
     */
    private String selectedCardKey = "";
    /**
     * The custom top-up amount from confirmPayment. It is passed to every payment job and is the
     * value that createPaymentSession formats for the gateway.
     */
    private Double payableAmount = 0.0;
    private final int initialPage = 1;
    /**
     * The gateway session id stored when session creation succeeds. createPaymentSession later
     * hands it to startGatewaySession, so it must be set before an update handler reports success.
     */
    private String paymentSessionId = "";
    /**
     * requestId and referenceId hold the first dash-separated group of a fresh random UUID, which
     * is eight hex characters. createPaymentSession regenerates both on every call.
     */
    private String requestId = "";
    private String referenceId = "";
    private String generatedReference = "";
    /**
     * Passed as the currency argument of startGatewaySession together with the formatted
     * payableAmount.
     */
    String currency = "LKR";
    private BillsFavoriteAdapter2 favoritesAdapter;
    private RecyclerView favoritesRecyclerView;
    private PlaceHolderView drawerPlaceHolder;
    private RelativeLayout removeFavoritesLayout;
    private CustomFontButton alertCancelButton;
    private CustomFontButton alertConfirmButton;
    private CustomFontTextView emptyFavMessageView;
    private DrawerMenuFragment drawerMenuFragment;
    private LinearLayoutManager layoutManager;
    private LinearLayout favoritesLayout;
    /**
     * Zero-based index of the last favorites page requested. The scroll listener increments it,
     * while setupFavorites and a successful favorite removal reset it to 0.
     */
    private int currentPage = 0;

    /**
     * Becomes true once a favorites response brings fewer than 10 entries. While it is true, the
     * scroll listener stops asking for more pages.
     */
    private boolean noMorePages;
    private TextInputLayout amountLayout;
    private TextInputLayout insuranceTypeLayout;
    private TextInputLayout accountNumberLayout, mobileNumberLayout;;
    private LinearLayout accountErrorLayout, companyErrorLayout, mobileErrorLayout, smsMobileNumberLayout;
    private CustomFontButton nextButton;
    /**
     * Set to true whenever a favorites page is requested and cleared by every favorites response,
     * whether it succeeds or fails. The scroll listener requests no further page while it is true.
     */
    private boolean favoritesLoading = true;
    /**
     * The latest challenge reply. It is cleared before each new challenge request and set when
     * onChallengeBulkPaymentWebJobCompletedEvent runs.
     */
    private ConnectionSettings challengeResponse = null;
    /**
     * Prefill data, taken either from the intent's "DATA" JSON or from a tapped favorite.
     * prefillFromAccountDetails needs the keys productType, accountNumber and productId; if any of
     * them is missing, nothing is filled in.
     */
    private JSONObject accountDetails = null;
    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Replaced wholesale when the company list arrives. Until then it is empty, so any typed
     * company name fails validation and prefilling cannot match a company.
     */
    private ArrayList<ProductInfo> insuranceCompanies = new ArrayList<>();
    /**
     * The productId read from accountDetails. It is compared with each company's getProductType()
     * to pick the prefilled company.
     */
    private int productId = 0;
    private DrawerLayout drawerLayout;
    /**
     * The favorite whose removal the user is asked to confirm. The alert's confirm button reads
     * its "id" key.
     */
    private JSONObject favoriteRecord = null;
    /**
     * Becomes true once a tapped favorite has prefilled the form. The Next button's analytics
     * event reports it as isFavorite.
     */
    private boolean favorite = false;
    private final JSONObject analyticsData = new JSONObject();
    /**
     * Read once in onCreate from the "insuranceAgent" preference. It decides whether the SMS
     * mobile number row is shown and whether isFormValid requires a valid mobile number.
     */
    private boolean isInsuranceAgent = false;

    /**
     * Handles one page of favorites. A page of exactly 10 entries leaves paging open. A page of 1
     * to 9 entries, or an empty page, marks the end. New entries are appended to the adapter,
     * which keeps earlier pages. A null array or a non-success name shows the empty-favorites
     * message instead of the list.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsWebJob(JsonArrayRecord event) {
        // Cleared before any branch runs, so a failed response also lets the scroll listener ask
        // for another page.
        favoritesLoading = false;
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getArray() != null) {
                // Page-end rule traced: 10 entries sets noMorePages false and appends them; 7
                // entries appends them and sets it true; 0 entries sets it true and appends
                // nothing.
                if (event.getArray().length() == 10) {
                    noMorePages = false;
                    favoritesAdapter.addItems(event.getArray());
                    favoritesAdapter.notifyDataSetChanged();
                } else {
                    if (event.getArray().length() > 0) {
                        noMorePages = true;
                        favoritesAdapter.addItems(event.getArray());
                        favoritesAdapter.notifyDataSetChanged();
                    } else {
                        noMorePages = true;
                    }
                }
                // Visibility follows the adapter's total count, not this page's size. An empty
                // last page therefore keeps the items already loaded on screen.
                if(favoritesAdapter.getItemCount() > 0){
                    setFavoritesLayoutVisible(true);
                    favoritesRecyclerView.setVisibility(View.VISIBLE);
                    emptyFavMessageView.setVisibility(View.GONE);
                }else{
                    setFavoritesLayoutVisible(false);
                    favoritesRecyclerView.setVisibility(View.GONE);
                    emptyFavMessageView.setVisibility(View.VISIBLE);
                }

            } else {
                // A success reply with no array is treated like a failure: the list is hidden and
                // the empty message is shown.
                favoritesRecyclerView.setVisibility(View.GONE);
                emptyFavMessageView.setVisibility(View.VISIBLE);
            }
        } else {
            favoritesRecyclerView.setVisibility(View.GONE);
            emptyFavMessageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onGallerySelected() {

    }

    /**
     * Re-runs the full form check whenever the keyboard opens or closes. The amount field has no
     * text watcher, so this is one of the points at which the Next button catches up with typed
     * input.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        updateNextButtonState();
    }

    /**
     * Starts the challenge step that the card path in submitPayment uses. An empty cardId falls
     * back to selectedCard's id. submitPayment passes the company's product type as productId and
     * "154" as both productType and paymentType. When offline, the loading indicator is hidden and
     * a snackbar is shown, and no job is created.
     */
    private void submitRegularPayment(String amount, String cardId, String productId, String productType, String accountNumber, String selectedCardKey, String paymentType, String password) {
        // Cleared first, so that once a reply arrives this field reflects this request rather than
        // an earlier one.
        challengeResponse = null;
        String selectedCardId = cardId.equalsIgnoreCase("") ? selectedCard.getCardId() : cardId;
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ChallengeJob(amount, selectedCardId, productId, productType, accountNumber, selectedCardKey, paymentType, password));
        }
        else

        {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Opens a gateway session for selectedCard. Cards with token type 1 use
     * CreatePaymentSessionJob; any other token type uses MpgSessionJob with
     * AppConstants.PAYMENT_GATEWAY_TYPE. The same token-type split recurs at the session update and
     * payment steps. When offline, only a snackbar is shown and loading is not started.
     */
    private void submitSelectedPayment() {
        if (requiresNetwork()) {
            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new MpgSessionJob2(selectedCard.getPrefix()));
            } else {
                jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }

            showLoading();
        } else showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
    }

    /**
     * Binds the views, installs the drawer fragment and the button listeners, prefills from the
     * intent, loads favorites page 0 and requests the company list. setupInputListeners and the
     * company handler use the bound layouts, so the findViewById calls must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_payment);
        // Read before the views are shown, because it decides at once whether the SMS mobile
        // number row is visible.
        isInsuranceAgent= preferences.getBoolean("insuranceAgent",false);
        smsMobileNumberLayout=findViewById(R.id.llSMSMobileNumber);
        mobileNumberLayout=findViewById(R.id.tilEtMobileNumber);
        mobileErrorLayout=findViewById(R.id.llError6);
        if(isInsuranceAgent) {
            smsMobileNumberLayout.setVisibility(View.VISIBLE);
        }else {
            smsMobileNumberLayout.setVisibility(View.GONE);
        }
        nextButton = findViewById(R.id.btnNext);
        insuranceTypeLayout = findViewById(R.id.tilEtType);
        companyErrorLayout = findViewById(R.id.llError1);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        accountErrorLayout = findViewById(R.id.llError2);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        removeFavoritesLayout = findViewById(R.id.rlRemoveFavorites);
        alertCancelButton = findViewById(R.id.btnAccountAlertCancel);
        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyFavMessageView = findViewById(R.id.tvEmptyFavMessage);
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer fragment is placed without a back-stack entry, because false is passed for
        // addToBackStack.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);

        hideKeyboardFromFocus(this);
        getIntent().getExtras();

        // Next is enabled only after isFormValid has passed, and that check requires
        // selectedCompany to be non-null, so the dereference here depends on that state. Analytics
        // records the current amount text, while showPaymentMethods receives the stored amount
        // field, defaultAmount as the custom amount, and an empty ItemInfo.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLoading();
                new AnalyticsEvent("Bills Next Button Clicked")
                        .addProperty("Main Category", "Insurance")
                        .addProperty("Amount", amountLayout.getEditText().getText().toString())
                        .addProperty("isFavorite", CryptoUtils.toYesNo(favorite))
                        .logEvent(InsurancePaymentActivity.this);
                showPaymentMethods(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), defaultAmount, new ItemInfo());
            }
        });

        // The "DATA" extra must be a JSON object with an accountNumber key for the account field
        // to be filled. A malformed value or a missing key is ignored and the field stays empty.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
            try {
                accountDetails = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                String accNumber = accountDetails.getString("accountNumber");
                accountNumberLayout.getEditText().setText(accNumber);
            } catch (Exception ignored) {

            }
        }
        // Wires the favorites list and immediately requests page 0.
        setupFavorites();
        // The accountDetails stored here is used later by prefillFromAccountDetails, which can
        // only match a company once insuranceCompanies has arrived.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
            try {
                accountDetails = new JSONObject(getIntent().getExtras().getString("DATA", ""));
            } catch (Exception ignored) {

            }
        }
        // Dismisses the removal alert and shows the favorites list again, without removing
        // anything.
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavorites(false);
            }
        });

        // Hides the alert and then removes the favorite stored in favoriteRecord. If
        // favoriteRecord has no "id" key, the JSONException is printed and no removal job is sent.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavorites(false);
                try {
                    removeFavorite(favoriteRecord.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        // Registering this activity as the keyboard listener links keyboard show and hide events
        // to onKeyboardVisibilityChanged.
        setKeyboardVisibilityListener(this);
        // Shows loading until the company list handler hides it. Prefilling the company waits for
        // that response.
        requestInsuranceCompanies();
        setupInputListeners();
        // Makes the favorites list visible immediately and hides the removal alert, which is the
        // starting state.
        showFavorites(false);
    }

    /**
     * A non-agent passes with an amount above 0, a non-empty account number, a valid company field
     * and a non-null selectedCompany. An agent also needs a valid mobile number. Example: a
     * non-agent with amount "500", account "A12" and a matched company passes whatever the mobile
     * field holds.
     */
    private boolean isFormValid() {
        // every field is validated so that each one shows its own error state
        boolean validAmount = validateField(amountLayout);
        boolean validAgencyNumber = validateField(insuranceTypeLayout);
        boolean validAccountNumber = validateField(accountNumberLayout);
        boolean validMobileNumber = validateField(mobileNumberLayout);
        if (validAmount && validAmount && validAccountNumber && selectedCompany != null && validAgencyNumber && !isInsuranceAgent) {
            return true;
        }
        return validAmount && validAmount && validAccountNumber && selectedCompany != null && validAgencyNumber && isInsuranceAgent && validMobileNumber;
    }

    /**
     * Checks one field and updates its error row through CryptoUtils.showFieldError; a null
     * message clears the error. The fields are recognised by reference, so any other layout falls
     * through and counts as valid. Apart from returning a result, the check also updates amount,
     * selectedCompany and the account-number hint.
     */
    private boolean validateField(TextInputLayout field) {
        if (field == accountNumberLayout) {
            if (field.getEditText().getText().length() <= 0) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, accountErrorLayout, this);
                } else
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_policy_number), accountErrorLayout, this);
                return false;
            }
            CryptoUtils.showFieldError(field, null, accountErrorLayout, this);
        } else if (field == amountLayout) {
            // The amount must parse as a double; empty text becomes "0". Example: "" gives "0",
            // which fails; "250.50" gives 250.5, which passes. No error row is shown for a failing
            // amount.
            String amountText = amountLayout.getEditText().getText().toString().replace(getString(R.string.lkr) + " ", "");
            amount = amountText.equalsIgnoreCase("") ? "0" : amountText;
            if (Double.parseDouble(amount) <= 0) {
                return false;
            }

        } else if (field == insuranceTypeLayout) {
            // The typed name is compared case-insensitively with each company, and the first match
            // wins. That company becomes selectedCompany, the text is rewritten to its canonical
            // name and the account hint is taken from it. With no match, the error is shown and
            // the placeholder hint is restored. Empty text clears the error and is treated as
            // valid.
            if (field.getEditText().getText().toString().length() > 0) {
                for (ProductInfo product : insuranceCompanies) {
                    if (field.getEditText().getText().toString().equalsIgnoreCase(product.getName())) {
                        selectedCompany = product;
                        field.getEditText().setText(selectedCompany.getName());
                        CryptoUtils.showFieldError(field, null, companyErrorLayout, this);
                        accountNumberLayout.getEditText().setHint(selectedCompany.getHint());
                        return true;
                    }
                }
                CryptoUtils.showFieldError(field, getResources().getString(R.string.invalid_insurance_company), companyErrorLayout, this);
                accountNumberLayout.getEditText().setHint("xxxxxxxxxx");
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, companyErrorLayout, this);
                accountNumberLayout.getEditText().setHint("xxxxxxxxxx");
                return true;
            }
        }

        else if(field == mobileNumberLayout){
            // Spaces are removed before checking, because SpacingTextWatcher inserts them. Input
            // shaped like the hint "xxx xxx xxxx" reaches CryptoUtils.isValidMobileNumber as ten
            // characters. An empty field fails but shows no message.
            String mobileNumber = mobileNumberLayout.getEditText().getText().toString().replace(" ","");
            if (!CryptoUtils.isValidMobileNumber(mobileNumber)) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, mobileErrorLayout, this);
                } else
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                return false;
            }
            else CryptoUtils.showFieldError(field, null, mobileErrorLayout, this);
        }
        return true;
    }

    /**
     * Receives the company list and applies it inside runOnUiThread, so the adapter and view
     * changes run on the main thread. Prefilling and the button check come after the list is
     * assigned, because both match against insuranceCompanies.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onGetInsuranceCompanyWebJobCompletedEvent(ItemGroup returnCodeEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                InsurancePaymentActivity.this.insuranceCompanies = returnCodeEvent.getItems();
                final AutoCompleteAdapter4 companyAdapter = new AutoCompleteAdapter4(InsurancePaymentActivity.this, R.layout.activity_main, R.id.tvTextView, insuranceCompanies);
                AutoCompleteTextView actv = (AutoCompleteTextView) insuranceTypeLayout.getEditText();
                actv.setAdapter(companyAdapter);
                // Choosing a dropdown entry sets selectedCompany straight from the adapter,
                // bypassing name matching, and then re-checks the form.
                actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        selectedCompany = (ProductInfo) adapterView.getItemAtPosition(position);
                        insuranceTypeLayout.getEditText().setText(selectedCompany.getName());
                        accountNumberLayout.getEditText().setHint(selectedCompany.getHint());
                        updateNextButtonState();

                    }
                });
                // With a threshold of 1, suggestions appear after the first typed character.
                actv.setThreshold(1);
                prefillFromAccountDetails();
                updateNextButtonState();
            }
        });
    }

    /**
     * Fills the form from accountDetails. The productType, accountNumber and productId keys are
     * read in that order, and a missing one aborts everything after it without an error. Every
     * company whose product type equals productId is applied with no break, so the last match
     * wins. Called before the company list arrives, it fills only the account number.
     */
    private void prefillFromAccountDetails() {
        try {
            if (accountDetails != null) {
                accountDetails.getInt("productType");
                String accountNumber = accountDetails.getString("accountNumber");
                productId = accountDetails.getInt("productId");
                accountNumberLayout.getEditText().setText(accountNumber);
                for (ProductInfo productInfo : insuranceCompanies) {
                    if (productId == productInfo.getProductType()) {
                        selectedCompany = productInfo;
                        insuranceTypeLayout.getEditText().setText(selectedCompany.getName());
                        accountNumberLayout.getEditText().setHint(selectedCompany.getHint());
                    }
                }
                updateNextButtonState();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Routes the challenge reply by its host value. CHALLENGE_PAYMENT starts the card gateway
     * session. PROCEED sends a direct card payment. A rejection opens the payments-blocked screen.
     * A blacklisted device opens the user-blocked screen and closes this one. FAILURE shows the
     * default message, and any other value, including a null host, shows the reply's mode text as
     * a server message when it is non-empty.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengeBulkPaymentWebJobCompletedEvent(ConnectionSettings challengeResponse) {
        this.challengeResponse = challengeResponse;

        if (challengeResponse.getHost() != null && challengeResponse.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            submitSelectedPayment();
        } else if (challengeResponse.getHost() != null && challengeResponse.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // The reply fields map by position: port becomes mobileNumber, password becomes
            // cardId, database becomes arrearAmount, driver becomes payableCharges, charset
            // becomes totalPayableAmount, timeout becomes amount and schema becomes productId. The
            // activity's own password is appended last.
            submitBillPaymentWithDefaults(challengeResponse.getPort(),
                    challengeResponse.getPassword(),
                    challengeResponse.getDatabase(),
                    challengeResponse.getDriver(),
                    challengeResponse.getCharset(),
                    challengeResponse.getTimeout(),
                    challengeResponse.getSchema(),
                    password);
        }
        else if (challengeResponse.getHost() != null && challengeResponse.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED))
        {
            hideLoading();
            // This screen stays open after a rejection, whereas the blacklist branch below also
            // calls finish.
            startActivity(new Intent(InsurancePaymentActivity.this, PaymentsBlockedActivity.class));
        }
        else if (challengeResponse.getHost() != null && challengeResponse.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted"))
        {
            hideLoading();
            startActivity(new Intent(InsurancePaymentActivity.this, UserBlockedActivity.class));
            finish();
        }
        else if (challengeResponse.getHost() != null && challengeResponse.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            hideLoading();
            showErrorDialog(this,
                    null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), // ok button text
                    null,
                    null,
                    false,
                    0,
                    false,
                    0,
                    false);
        } else {
            hideLoading();
            // getMode() is compared directly, so on this path the reply must carry a non-null
            // mode.
            if (!challengeResponse.getMode().equalsIgnoreCase(""))
                showErrorDialog(this,
                        null,
                        challengeResponse.getMode(),
                        getResources().getString(R.string.ok), // ok button text
                        null,
                        null,
                        false,
                        0,
                        false,
                        0,
                        false);
            else
                showErrorDialog(this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok), // ok button text
                        null,
                        null,
                        false,
                        0,
                        false,
                        0,
                        false);
        }
    }


    /**
     * Picks one payment route from selectedCard's flags, and the first true flag wins. The order
     * is: loyalty points, in-app credits, bank account, refunded money, card refunded money,
     * account refunded money, then the challenge route for any card that is not a wallet. A wallet
     * card with none of the earlier flags sends no job. Every route gets the same arguments by
     * position: amount, product type, "154", the account number text, selectedCardKey, "154" and
     * password.
     */
    private void submitPayment() {
        showLoading();
        if (selectedCard.isLoyaltyPoints())
            submitLoyaltyPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if (selectedCard.isInAppCredits())
            submitWalletPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if(selectedCard.isAccount())
            submitBankPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if(selectedCard.isRefundedMoney())
            submitCardPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if(selectedCard.isCardRefundedMoney())
            submitTokenPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if(selectedCard.isAccountRefundedMoney())
            submitCreditPayment(amount, selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
        else if(!selectedCard.isWallet())
            submitRegularPayment(amount, selectedCard.getCardId(), selectedCompany.getProductType() + "", "154", accountNumberLayout.getEditText().getText().toString(), selectedCardKey, "154", password);
    }

    /**
     * Sends PayMoneyJob with payableAmount and a trailing 0. When offline it hides loading and
     * shows a snackbar.
     */
    public void submitCreditPayment(final String amount, final String productId, final String merchantId, final String accountNumber, final String contactAlias, final String utilityAccountType, final String paymentOption) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new PayMoneyJob(amount, productId, merchantId, accountNumber, contactAlias, utilityAccountType, paymentOption, payableAmount, 0));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends AccountValidationJob2 with the same argument layout as the other direct payments,
     * including payableAmount and a trailing 0.
     */
    public void submitTokenPayment(final String amount, final String productId, final String merchantId, final String accountNumber, final String contactAlias, final String utilityAccountType, final String paymentOption) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new AccountValidationJob2(amount, productId, merchantId, accountNumber, contactAlias, utilityAccountType, paymentOption, payableAmount, 0));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends PaymentJob, following the same online check and argument layout as the other direct
     * payment methods.
     */
    public void submitWalletPayment(final String amount, final String productId, final String merchantId, final String accountNumber, final String contactAlias, final String utilityAccountType, final String paymentOption) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new PaymentJob(amount, productId, merchantId, accountNumber, contactAlias, utilityAccountType, paymentOption, payableAmount, 0));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends LpgPayJob. The mobile number text is appended exactly as typed, so it still contains
     * the spaces that SpacingTextWatcher inserted.
     */
    public void submitLoyaltyPayment(final String accountOrMobileNumber, final String productType, final String utilityAccountType, final String merchantId,
                                     final String amount, final String productId, final String contactAlias) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LpgPayJob(accountOrMobileNumber, productType, utilityAccountType, merchantId, amount, productId, contactAlias, payableAmount, 0,mobileNumberLayout.getEditText().getText().toString()));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends PayMoneyJob with the same arguments as submitCreditPayment; only the card flag that
     * chose the route differs.
     */
    public void submitCardPayment(final String amount, final String productId, final String merchantId, final String accountNumber, final String contactAlias, final String utilityAccountType, final String paymentOption) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new PayMoneyJob(amount, productId, merchantId, accountNumber, contactAlias, utilityAccountType, paymentOption, payableAmount, 0));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Stores the chosen card, amount and alias, then asks the user to confirm. When
     * USER_SECURITY_OPTION is 1, the password dialog opens and onPasswordEntered continues the
     * payment. Otherwise a secure device lock is required: the device credential screen opens and
     * a RESULT_OK in onActivityResult calls submitPayment. Without a secure lock, no payment
     * starts and a mandatory-security dialog is shown.
     */
    @Override
    public void confirmPayment(PaymentCard paymentCard, String promoCode, double totalAmount) {
        selectedCard = paymentCard;
        payableAmount = totalAmount;
        selectedCardKey = promoCode;
        try {
            analyticsData.put("Main Category", "Insurance");
            analyticsData.put("Value", amount);
            analyticsData.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedCard));
            analyticsData.put("isFavorite", favorite);
        } catch (Exception ignored) {
        }
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                // The card id and loyalty flag are written with commit, which is synchronous, so
                // both are saved before the credential screen takes over.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, paymentCard.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, paymentCard.isLoyaltyPoints());
                preferencesEditor.commit();
                // The credential intent is requested only after isKeyguardSecure returns true,
                // because the platform offers it only when a secure lock is set.
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When the "delete_all_payment_options_for_user" preference is true, a
                // DeleteAllPaymentMethodsJob is sent before the dialog appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(InsurancePaymentActivity.this,
                        "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok),
                        "",
                        null,
                        Boolean.FALSE,
                        0,
                        false,
                        0L,
                        false);
            }
        }
    }

    /**
     * Pays from a bank account card. The work runs inside runOnUiThread, and loading is shown
     * before the network check, then hidden again when offline. selectedCard.getAccountDetails()
     * must be non-null, which holds on the isAccount route that calls this method.
     */
    private void submitBankPayment(final String amount, final String productId, final String productType,
                                     final String accountNumber, final String contactAlias, final String paymentType, final String password) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                final String accountId = "" + selectedCard.getAccountDetails().getId();
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new JustPayPayJob(amount, accountId, productId, productType, accountNumber, contactAlias, paymentType, password, "", payableAmount, 0));
                } else {
                    hideLoading();
                    showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
                }
            }
        });

    }

    /**
     * Sends CardPaymentJob2 for the PROCEED challenge reply, again inside runOnUiThread. An empty
     * cardId falls back to selectedCard. The account number is read from the field when the job is
     * sent, and "153" fills the slot after amount.
     */
    private void submitBillPayment(final String mobileNumber, final String cardId, final String arrearAmount, final String payableCharges,
                                   final String totalPayableAmount, final String amount, final String productId, final String password,
                                   final String utilityType, final String merchantId, final String contactAlias, final String payment3dsId,
                                   final Boolean saveCard) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                String selectedCardId = cardId.equalsIgnoreCase("") ? selectedCard.getCardId() : cardId;
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob2(mobileNumber, selectedCardId, arrearAmount, payableCharges, accountNumberLayout.getEditText().getText().toString(), amount, "153", password, utilityType, merchantId, contactAlias, payment3dsId, saveCard, payableAmount, 0));
                } else
                {
                    hideLoading();
                    showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Calls submitBillPayment with empty strings for utilityType, merchantId, contactAlias and
     * payment3dsId, and with saveCard set to FALSE.
     */
    private void submitBillPaymentWithDefaults(String mobileNumber, String cardId, String arrearAmount, String payableCharges,
                                               String totalPayableAmount, String amount, String productId, String password) {
        submitBillPayment(mobileNumber, cardId, arrearAmount, payableCharges, totalPayableAmount, amount, productId, password, "", "", "", "", Boolean.FALSE);
    }

    /**
     * Builds and runs a fragment transaction. Any exception is printed rather than thrown. Only
     * when addToBackStack is true is the transaction put on the back stack, under the tag.
     */
    private void replaceFragment(Fragment fragment, int fragmentContainer, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(fragmentContainer, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call runs isFormValid, so besides toggling the button it also re-shows or clears every
     * field's error row and refreshes amount and selectedCompany.
     */
    private void updateNextButtonState() {
        if (isFormValid()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Shows loading and sends DeleteFavoritesJob only when online. Offline, the snackbar is
     * anchored to the favorites list.
     */
    private void removeFavorite(int favoriteId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteFavoritesJob(favoriteId));
        } else {
            showSnackbar(favoritesRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean flagAltId) {

    }

    /**
     * Sends GetInsuranceCompaniesJob with 0 and an empty string. The loading shown here is hidden
     * by the company list handler.
     */
    private void requestInsuranceCompanies() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new GetInsuranceCompaniesJob(0, ""));
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Prepares the final gateway payment. It generates new request and reference ids and a
     * reference from CryptoUtils, then formats payableAmount to at most two decimals, always
     * rounding up. Example: 1234.561 becomes "1234.57", and 1500.0 becomes "1500". Calls it only
     * after paymentSessionId has been stored.
     */
    private void createPaymentSession() {
        String requestUUID = UUID.randomUUID().toString();
        requestId = requestUUID;
        // Keeps the text before the first dash. Example: "a1b2c3d4-e5f6-..." becomes "a1b2c3d4".
        requestId = requestId.substring(0, requestId.indexOf('-'));
        String referenceUUID = UUID.randomUUID().toString();
        referenceId = referenceUUID;
        referenceId = referenceId.substring(0, referenceId.indexOf('-'));
        generatedReference = CryptoUtils.generateTimestamp();
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        String amountForCargills = df.format(payableAmount);
        // DecimalFormat uses the default locale's symbols, so a locale with a comma decimal would
        // give "12,5". The replace turns that into "12.5".
        amountForCargills = amountForCargills.replace(",", ".");
        startGatewaySession(paymentSessionId, amountForCargills, currency, generatedReference, selectedCard.getPrefix());
    }

    /**
     * Sends the payment on the session opened earlier. Token type 1 uses SessionPaymentJob, and
     * any other uses Mpg3dsJob with the gateway type, matching the split in submitSelectedPayment.
     * Loading is not shown here, so the indicator from the earlier steps stays up.
     */
    private void startGatewaySession(String sessionId, String amount, String currency, String reference, String prefix) {
        if (requiresNetwork()) {
            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new ThreeDsAuthJob(sessionId, amount, currency, reference, prefix, Boolean.FALSE));
            } else {
                jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, reference, prefix, Boolean.FALSE, AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else {
            hideLoading();
            showSnackbar(insuranceTypeLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sets up the horizontal favorites list with paging and tap handling, then requests page 0.
     * currentPage and favoritesLoading are reset here, so a second call starts paging over from 0.
     */
    private void setupFavorites() {
        favoritesLayout = findViewById(R.id.favView);
        favoritesRecyclerView = findViewById(R.id.favRv);
        setFavoritesLayoutVisible(false);
        layoutManager = new LinearLayoutManager(this,
                RecyclerView.HORIZONTAL,
                false);
        currentPage = 0;
        favoritesLoading = true;
        favoritesRecyclerView.setLayoutManager(layoutManager);
        favoritesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollHorizontally(1) is false once the list cannot move further toward its
                // end. Reaching that edge while more pages remain and none is loading requests the
                // next page. Example: after pages 0 and 1 have loaded, reaching the end requests
                // page 2.
                if (!favoritesRecyclerView.canScrollHorizontally(1)) {
                    if (!noMorePages && !favoritesLoading) {
                        currentPage = currentPage + 1;
                        fetchFavoritesPage(currentPage);
                    }
                }
            }
        });
        favoritesAdapter = new BillsFavoriteAdapter2(this);
        favoritesAdapter.setListener(new AccountListener() {

            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                // A favorite action with tag 1 and a non-null object prefills the form from that
                // JSON and marks the payment as a favorite. Any other tag stores the object and
                // opens the removal alert.
                if (favoriteAction.getTag() == 1) {
                    if (favoriteAction.getObject() != null) {
                        accountDetails = (JSONObject) favoriteAction.getObject();
                        prefillFromAccountDetails();
                        favorite = true;
                    }
                } else {
                    favoriteRecord = (JSONObject) favoriteAction.getObject();
                    showFavorites(true);
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {


            }

        });
        favoritesRecyclerView.setAdapter(favoritesAdapter);
        fetchFavoritesPage(currentPage);
    }

    /**
     * Sends FavoritesJob with the page number, "20" and false, but only when online. Offline,
     * nothing is sent and no message is shown.
     */
    private void fetchFavoritesPage(final int pageNo) {
        if (requiresNetwork()) {
            favoritesLoading = true;
            jobManager.addJobInBackground(new FavoritesJob(pageNo, "20", false));
        }
    }

    /**
     * Showing the alert waits 170 ms on the main looper before it hides the list and shows the
     * removal layout. Hiding it happens at once.
     */
    private void showFavorites(boolean visible) {
        if (visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    favoritesRecyclerView.setVisibility(View.GONE);
                    removeFavoritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            favoritesRecyclerView.setVisibility(View.VISIBLE);
            removeFavoritesLayout.setVisibility(View.GONE);
        }
    }

    private void setFavoritesLayoutVisible(boolean visible){
        favoritesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the payment-method sheet, passing the stored USER_CARD_DETAILS string (null when the
     * preference is absent) along with the ids and amounts. The activity implements
     * PaymentMethodsFragment.Listener, whose confirmPayment, showAddCard and showAddAccount
     * continue the flow from the sheet.
     */
    private void showPaymentMethods(String amount, String productId, String productType, String accountNumber, double customAmount, ItemInfo itemInfo) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, preferences.getString(AppConstants.USER_CARD_DETAILS, null), productId, productType, accountNumber, false, customAmount, itemInfo, true, true, true, true, "", "", null, true);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    private void clearPendingState() {
    }

    /**
     * Attaches formatting and validation to the inputs. Focus listeners validate a field both when
     * it gains and when it loses focus. The Done key triggers a full form check, and returning
     * false leaves the key's default handling in place. The amount field has no text listener, so
     * typing alone does not change the button state.
     */
    private void setupInputListeners() {
        // Inserts the separator after positions 3 and 6, producing the "xxx xxx xxxx" shape that
        // the hint below shows.
        mobileNumberLayout.getEditText().addTextChangedListener(new  SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");

        // The limit of 12 allows ten digits plus the two inserted spaces.
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(mobileNumberLayout);
            }
        });
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNumberLayout);
            }
        });
        insuranceTypeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(insuranceTypeLayout);
            }
        });


        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(amountLayout);
            }
        });

        mobileNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        insuranceTypeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts notifications by splitting the stored text on "\n \n"; an empty string counts as 0.
     * Example: "a\n \nb" gives 2. The drawer item at NOTIFICATIONS_VIEW_POSITION is rebuilt with
     * that count only when drawerPlaceHolder has been bound.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsJsons = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (notificationsJsons.length() > 0) {
            size = notificationsJsons.split("\n \n").length;
        }
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    /**
     * Handles results from launched screens. A successful device-credential check sends the
     * payment with the current fields. Request code 19 sets the amount, 48 the account number and
     * 32 the company. Code 301 returns RESULT_OK and closes this screen, and 101 reloads the
     * sheet's payment options. Every path, including code 65 from the result screen, ends with a
     * form check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitPayment();
            }
        } else if (requestCode == 19) {
            if (resultCode == RESULT_OK) {
                amount = intent.getStringExtra("VALUE");
                // The field shows the localized currency string, a space, then the value. The
                // amount field keeps only the bare value.
                amountLayout.getEditText().setText(getString(R.string.lkr) + " " + amount);
                updateNextButtonState();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                updateNextButtonState();
            }
        } else if (requestCode == 23) {
            if (resultCode == RESULT_OK) {
                intent.getStringExtra("VALUE");
            }
        } else if (requestCode == 48) {
            if (resultCode == RESULT_OK) {
                String accountNumberValue = intent.getStringExtra("VALUE");
                accountNumberLayout.getEditText().setText(accountNumberValue);
            }
        } else if (requestCode == 32) {
            if (resultCode == RESULT_OK) {
                // Request code 32 must return a ProductInfo under "DATA", because its name and
                // hint are read straight away.
                selectedCompany = (ProductInfo) intent.getSerializableExtra("DATA");
                insuranceTypeLayout.getEditText().setText(selectedCompany.getName());
                accountNumberLayout.getEditText().setHint(selectedCompany.getHint());
                updateNextButtonState();
            }
        } else if (requestCode == 2 || requestCode == 43) {
            if (resultCode == RESULT_OK) {
                intent.getStringExtra("VALUE");
                updateNextButtonState();
            }
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.hasExtra("DATA")) {
                    intent.getStringExtra("DATA").equalsIgnoreCase("true");
                }
            }
        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            if (paymentMethodsFragment != null) {
                // The sheet exists only after Next has been pressed, hence the null check before
                // reloading.
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
        updateNextButtonState();
    }

    /**
     * Dereferences paymentMethodsFragment without a check, so it depends on being called only
     * while a sheet from showPaymentMethods exists.
     */
    @Override
    public void showAddAccount() {
        paymentMethodsFragment.loadPaymentOptions(true);
    }

    @Override
    public void applyPromo() {

    }

    /**
     * Opens the add-card screen only when a screen lock is set, with AMOUNT "1" and request code
     * 101. A successful return reloads the sheet's options in onActivityResult.
     */
    @Override
    public void showAddCard() {
            if (isScreenLockSet()) {
                Intent intent = new Intent(this, AddCargillsCardActivity.class);
                intent.putExtra("AMOUNT", "1");
                startActivityForResult(intent, 101);
            }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Handles the reply of the direct payment routes. SUCCESS opens the result screen. Each known
     * key shows its own dialog, and some keys also clear "reload_amount_in_points". status and
     * errorMessage follow the branch taken so that the analytics event at the end can report them.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(ConfigRecord event) {
        hideLoading();
        String errorMessage = "";
        String status = "Success";
        if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The reply's fields map by position: kind becomes the transaction id, zone the
            // account or mobile number, label the product type, and isEnabled the favorite flag.
            openPaymentResult(true,
                    event.getKind(),
                    event.getZone(),
                    event.getLabel(),
                    event.isEnabled());

        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
            status = "Fail";
            errorMessage = getString(R.string.check_account_password_and_try_again);
            showErrorDialog(this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("postpaid_mobile_number")) {
            status = "Fail";
            errorMessage = getString(R.string.postpaid_on_prepaid_message);
            showErrorDialog(this, getString(R.string.post_paid_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("invalid_account_number")) {
            status = "Fail";
            errorMessage = getString(R.string.postpaid_on_prepaid_message);
            showErrorDialog(this, getString(R.string.invalid_account_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            status = "Fail";
            errorMessage = getString(R.string.payment_password_limit_exceeded_for_the_day);
            showErrorDialog(this, "", getString(R.string.payment_password_limit_exceeded_for_the_day), getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
            status = "Fail";
            errorMessage = getString(R.string.not_enough_points);
            showErrorDialog(this, null, getString(R.string.not_enough_points), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
            status = "Fail";
            errorMessage = getString(R.string.card_got_billed_payment_did_not_go_through);
            showErrorDialog(this, null, getString(R.string.card_got_billed_payment_did_not_go_through), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.time_out_error_message);
            // Clearing the stored reload amount is committed synchronously, before the dialog
            // opens.
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.time_out_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
            status = "Fail";
            errorMessage = getString(R.string.m_cash_disabled_message);
            showErrorDialog(this, null, getString(R.string.m_cash_disabled_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("duplicate_reload")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.duplicate_reload_message);
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.duplicate_reload_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.ongoing_reload_request_found);
            showErrorDialog(this, null, getString(R.string.ongoing_reload_request_found), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.out_of_service_message);
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.out_of_service_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("too_busy")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.rmq_busy_message);
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.rmq_busy_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            status = "Fail";
            // errorMessage is still empty at this point, so the maintenance screen receives an
            // empty string.
            openMaintenance(errorMessage);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
            status = "Fail";
            errorMessage = "Invalid utility account number.";
            showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.FAILURE)) {
            status = "Fail";
            errorMessage = getString(R.string.default_error_message);
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
            status = "Fail";
            if (event.getValue() != null) {
                // getValue must hold an ApiError here. errorMessage takes the server message for
                // analytics, and it is replaced by the default text below when that message is
                // empty.
                ApiError apiError = (ApiError) event.getValue();
                errorMessage = apiError.getMessage();
                if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    showErrorDialog(this, null, "Less than minimum transaction limit", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                    showErrorDialog(this, null, apiError.getMessage(), getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
                else if (apiError.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error)))
                {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
                // the server message dialog follows for any other error code
                else if (apiError.getMessage() != null && !apiError.getMessage().equalsIgnoreCase("")) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else {
                    errorMessage = getString(R.string.default_error_message);
                    showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
            } else {
                status = "Fail";
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
            status = "Fail";
            errorMessage = getString(R.string.insufficient_funds);
            showErrorDialog(this, null, getString(R.string.insufficient_funds), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else {
            status = "Fail";
            errorMessage = getString(R.string.default_error_message);
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
        // The event reads analyticsData's keys. A JSONException from a missing key is caught, so
        // analytics can never stop the result handling.
        if (analyticsData != null) {
            try {
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                        .addProperty("Main Category", analyticsData.getString("Main Category"))
                        .addProperty("Value", analyticsData.getString("Value"))
                        .addProperty("Payment Method", analyticsData.getString("Payment Method"))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite")))
                        .addProperty("Status", status)
                        .addProperty("Error Message", errorMessage)
                        .logEvent(this);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Opens PaymentResultActivity with request code 65. The first argument is sent as "SUCCESS"
     * and the transactionId argument as "action", while the "transactionId" extra is always empty.
     * The JSON dataset extra is added only if building it throws nothing. It reads selectedCompany
     * and selectedCard, so both must still be set.
     */
    private void openPaymentResult(boolean showTransactionButton, String transactionId, String accountOrMobileNumber, String productType, boolean isFav) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", showTransactionButton);
        intent.putExtra("action", transactionId);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("amount", Double.parseDouble(amount));
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", isFav);
        intent.putExtra("productId", selectedCompany.getProductType() + "");
        intent.putExtra("trialEnabled", false);
        intent.putExtra("favoritesProductType", 20);
        intent.putExtra("doAnotherBillPayment", true);
        try {
            JSONObject data = new JSONObject();
            data.put("Main Category", "Insurance Payments");
            data.put("Sub Category", selectedCompany.getName());
            data.put("Amount", amount);
            data.put("Payment Type", CryptoUtils.getPaymentMethodName(selectedCard));
            intent.putExtra("mixpanelDataset", data.toString());
        } catch (Exception ignored) {
        }
        startActivityForResult(intent, 65);
    }

    /**
     * Handles the reply of the card and bank routes, following the same pattern as the handler
     * above. BLOCKED offers a retry. INVALID_TOKEN returns to SplashActivity and closes this
     * screen. Several keys clear the stored custom-value and reload preferences. For ERROR
     * replies, bank-account cards get a dialog that also carries the error type and account id.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article event) {
        hideLoading();
        String errorMessage = "";
        String status = "Success";
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            openPaymentResult(true,
                    event.getIcon(),
                    event.getPath(),
                    event.getSummary(),
                    event.isFeatured());
        }
        else if (event.getName() != null && event.getName().equalsIgnoreCase("BLOCKED")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.please_try_the_payment_again);
            showErrorDialog(this,
                    "",
                    getString(R.string.please_try_the_payment_again),
                    getResources().getString(R.string.ok),
                    null,
                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // A retry restarts at gateway session creation and reuses the same
                            // selectedCard. The challenge step is not repeated.
                            submitSelectedPayment();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    },
                    true,0, false, 0L, false);
        }
        else if (event.getName() != null && event.getName().equalsIgnoreCase("postpaid_mobile_number")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.postpaid_on_prepaid_message);
            showErrorDialog(this, getString(R.string.post_paid_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("invalid_account_number")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.postpaid_on_prepaid_message);
            showErrorDialog(this, getString(R.string.invalid_account_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.payment_password_limit_exceeded_for_the_day);
            showErrorDialog(this, "", getString(R.string.payment_password_limit_exceeded_for_the_day), getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.check_account_password_and_try_again);
            showErrorDialog(this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.m_cash_disabled_message);
            showErrorDialog(this, null, getString(R.string.m_cash_disabled_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            status = "Fail";
            hideLoading();
            openMaintenance("");
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.out_of_service_message);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.out_of_service_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("too_busy")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.rmq_busy_message);
            showErrorDialog(this, null, getString(R.string.rmq_busy_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
            status = "Fail";
            hideLoading();
            // Closing after opening SplashActivity leaves no payment screen behind.
            startActivity(new Intent(InsurancePaymentActivity.this, SplashActivity.class));
            finish();
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.time_out_error_message);
            showErrorDialog(this, null, getString(R.string.time_out_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("duplicate_reload")) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.duplicate_reload_message);
            showErrorDialog(this, null, getString(R.string.duplicate_reload_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
            status = "Fail";
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            errorMessage = "Invalid utility account number.";
            showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.ongoing_reload_request_found);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            showErrorDialog(this, null, getString(R.string.ongoing_reload_request_found), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
            status = "Fail";
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            errorMessage = "Transaction declined due to insufficient funds.";
            showErrorDialog(this, null, "Transaction declined due to insufficient funds.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
            status = "Fail";
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            errorMessage = "Your payment has been declined. Please check with your bank.";
            showErrorDialog(this, null, "Your payment has been declined. Please check with your bank.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
            status = "Fail";
            hideLoading();
            errorMessage = "Your card is expired. Please use a valid credit/debit card.";
            showErrorDialog(this, null, "Your card is expired. Please use a valid credit/debit card.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
            status = "Fail";
            hideLoading();
            errorMessage = "Connection timed out. Please try again.";
            showErrorDialog(this, null, "Connection timed out. Please try again.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
            status = "Fail";
            hideLoading();
            errorMessage = "Your card transaction has been declined. Please check with your bank and retry again.";
            showErrorDialog(this, null, "Your card transaction has been declined. Please check with your bank and retry again.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
            status = "Fail";
            hideLoading();
            errorMessage = getString(R.string.default_error_message);
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ERROR)) {
            status = "Fail";
            hideLoading();
            if (event.getPayload() != null) {
                ApiError apiError = (ApiError) event.getPayload();
                errorMessage = apiError.getMessage();
                if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    showErrorDialog(this, null, "Less than minimum transaction limit.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                    showErrorDialog(this, null, apiError.getMessage(), getString(R.string.ok), null, null, false, 0, false, 0, false);
                } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                        apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                    showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
                else {
                    // Codes not listed above fall through to here. Bank-account cards pass the
                    // error type, a true flag and the account id to the dialog, and other cards
                    // get a plain message dialog.
                    if (selectedCard.isAccount()) {
                        if (apiError.getMessage() != null && !apiError.getMessage().equalsIgnoreCase("")) {
                            showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, apiError.getResponseCode(), true, selectedCard.getAccountDetails().getId(), false);
                        } else {
                            errorMessage = getString(R.string.justpay_default_error_message);
                            showErrorDialog(this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false, apiError.getResponseCode(), true, selectedCard.getAccountDetails().getId(), false);
                        }
                    } else {
                        if (apiError.getMessage() != null && !apiError.getMessage().equalsIgnoreCase("")) {
                            showErrorDialog(this, null, apiError.getMessage(), "Ok", null, null, false, 0, false, 0, false);
                        } else {
                            errorMessage = getString(R.string.default_error_message);
                            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                        }
                    }
                }
            } else {
                status = "Fail";
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(InsurancePaymentActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        } else {
            status = "Fail";
            hideLoading();
            preferencesEditor.commit();
            errorMessage = getString(R.string.default_error_message);
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
        if (analyticsData != null) {
            try {
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                        .addProperty("Main Category", analyticsData.getString("Main Category"))
                        .addProperty("Value", analyticsData.getString("Value"))
                        .addProperty("Payment Method", analyticsData.getString("Payment Method"))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite")))
                        .addProperty("Status", status)
                        .addProperty("Error Message", errorMessage)
                        .logEvent(this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * On success, stores the new session id and attaches the card to it: token type 1 uses
     * UpdateSessionJob, and any other uses CardSessionUpdateJob with the gateway type. On failure,
     * the blacklist and maintenance statuses leave early; any other failure shows the event's
     * message, which must be non-null, or the default text when the message is empty.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent createPaymentGatewaySessionEvent) {
        if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            paymentSessionId = createPaymentGatewaySessionEvent.getSessionId();
            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new UpdateSessionJob(paymentSessionId, selectedCard.getCardId(), selectedCard.getPrefix()));
            } else {
                jobManager.addJobInBackground(new CardSessionUpdateJob(paymentSessionId, selectedCard.getCardId(),  selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else {
            clearPendingState();
            if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                hideLoading();
                startActivity(new Intent(InsurancePaymentActivity.this, UserBlockedActivity.class));
                finish();
                return;
            } else if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                openMaintenance("");
                return;
            }
            showErrorDialog(this, null, !createPaymentGatewaySessionEvent.getMessage().equalsIgnoreCase("") ? createPaymentGatewaySessionEvent.getMessage() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * When this update result is SUCCESS, createPaymentSession runs and sends the final payment on
     * the stored session. Any other value shows the default error. getTarget() must be non-null.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(final TargetHolder tapInfoEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tapInfoEvent.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    createPaymentSession();
                } else {
                    clearPendingState();
                    hideLoading();
                    showErrorDialog(InsurancePaymentActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            false,
                            0,
                            false,
                            0,
                            false);
                }
            }
        });
    }


    /**
     * Follows the same success and failure routing as the handler above, but for a SingleText
     * result, whose text must be non-null.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onUpdateMPGSessionWebJobCompletedEvent(final SingleText messageEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageEvent.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    createPaymentSession();
                } else {
                    clearPendingState();
                    hideLoading();
                    showErrorDialog(InsurancePaymentActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            false,
                            0,
                            false,
                            0,
                            false);
                }
            }
        });
    }


    /**
     * After a successful removal, the adapter is emptied and paging is reset before page 0 is
     * fetched again, so the list is rebuilt without the deleted entry. A failure leaves the list
     * as it was and shows a snackbar.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue event) {
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favoritesAdapter.clearItems();
            currentPage = 0;
            noMorePages = false;
            fetchFavoritesPage(0);
        } else {
            showSnackbar(favoritesRecyclerView, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from the call is ignored, so onStart always completes.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop. Unlike the call in onStart, it has no try/catch.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * The password must be stored before submitPayment runs, because every payment route reads the
     * field rather than a parameter.
     */
    @Override
    public void onPasswordEntered(String password, Boolean recordId) {
        this.password = password;
        submitPayment();
    }
}

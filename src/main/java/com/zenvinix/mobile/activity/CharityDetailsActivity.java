/*
 * Shows one charity's details and lets the user pick a saved bank account or card, enter an amount
 * and a reference, and continue to a donation confirmation screen. The charity comes from the
 * launching intent, or arrives later from a details fetch keyed by a request id read from
 * deep-link data. Payment methods are first loaded from preferences and then refreshed in a chain:
 * a successful foreign-card event triggers the bank-account fetch, and that fetch's completion
 * reloads both lists and re-requests charity details. selectedPaymentMethod is shared by both
 * lists and by the amount rules, and updateProceedButton re-runs validation to enable or disable
 * the proceed button. The EventBus subscription lasts from onStart to onStop, while the push
 * banner receiver lasts from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BankAccountsJob;
import jobs.GetCharityDetailsFromRequestIdWebJob;
import jobs.GetForeignCardsWebJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter7;

import app.model3.DonationCampaign;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.events.GetCharityDetailsFromRequestIdWebJobCompletedEvent;
import app.events.GetForeignCardsWebJobCompletedEvent;


import app.dialog.DrawerMenuFragment;
import fragments.OptionsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model.PaymentCard;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.config.CryptoUtils;
import app.config.AppConstants;

public class CharityDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.NotificationListener, BaseActivity.MenuListener, OptionsFragment.OptionsListener {
    public static final String TAG = "CharityDetailsActivity";
    private PlaceHolderView drawerView;

    private DrawerLayout drawerLayout;

    /**
     * Replaced as a whole by loadPaymentMethods from preferences, and the same list is then handed
     * to cardsAdapter.
     */
    List<PaymentCard> cards = new ArrayList<>();

    /**
     * Replaced as a whole by loadPaymentMethods, and the same list is then handed to
     * paymentAccountsAdapter.
     */
    List<PaymentCard> bankAccounts = new ArrayList<>();

    private DrawerMenuFragment drawerMenuFragment;

    /**
     * The single method being paid with, taken from either list. It stays null until
     * loadPaymentMethods or a tap picks one, and while it is null the proceed button stays
     * disabled and the amount check fails.
     */
    private PaymentCard selectedPaymentMethod;

    private CustomFontTextView tvTitle;

    private CustomFontTextView tvDescription;

    private CustomFontTextView tvMoreInfoUrl;

    private CustomFontTextView tvAuthorizationLetterUrl;

    private LinearLayout rlMoreInfo;

    private LinearLayout rlAuthorizationLetter;

    private DonationCampaign charity;

    private AppCompatImageView ivImage;

    private PaymentMethodAdapter7 paymentAccountsAdapter;

    private PaymentMethodAdapter cardsAdapter;

    private RecyclerView rvPayAccounts;

    private RecyclerView rvCards;

    private RelativeLayout rlAddNewAccount,rlAddNewCard, rlAmountBackground;

    private TextInputLayout tilDescription,tilAmount;

    private CustomFontButton btnProceed,btnEditRecurringPayment;

    private LinearLayout llAmountError,llDescriptionError,llShare;

    /**
     * Read once in onCreate before bindCharityDetails. 16 picks the Si texts, 17 the Ta texts, and
     * any other value the En texts.
     */
    private int selectedLanguage;

    private CustomFontTextView tvAmountCurrency,tvMaxTransferAmount;

    /**
     * An empty value means the deep-link path did not run. A non-empty value makes
     * fetchCharityDetailsFromRequestId send its request and makes back navigation open the
     * dashboard instead of returning a result.
     */
    private String requestId = "";

    /**
     * Shows incoming push notifications as an in-app banner.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only ProfileUpdate and AccountInfo payloads produce a banner, and both
            // get the same blue banner anchored to tvTitle with the helper's shared duration and
            // style. Missing extras or any other payload type are ignored.
            if (intent.getExtras() != null &&  intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate notificationData = ((ProfileUpdate)intent.getSerializableExtra("push_intent_data"));
                    NotificationHelper.getInstance();
                    NotificationHelper.make(tvTitle, CharityDetailsActivity.this, NotificationHelper.DURATION_DEFAULT, notificationData.getAddress(), NotificationHelper.TYPE_DEFAULT);

                    // The colour is set on the shared helper instance's view after make and before
                    // show, so it applies to the banner just built.
                    NotificationHelper.getInstance().getView().setBackgroundColor(CharityDetailsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo notificationData = ((AccountInfo)intent.getSerializableExtra("push_intent_data"));
                    NotificationHelper.getInstance();
                    NotificationHelper.make(tvTitle, CharityDetailsActivity.this, NotificationHelper.DURATION_DEFAULT, notificationData.getAccountName(), NotificationHelper.TYPE_DEFAULT);

                    NotificationHelper.getInstance().getView().setBackgroundColor(CharityDetailsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Order matters: initViews must run before the listeners and before bindCharityDetails, since
     * all of them use the views and adapters it creates. charity and requestId are read from the
     * intent before binding and before the fetches that depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charity_details_activity);

        initViews();

        // Builds the share text from the invite template stored in preferences for the current
        // language. Example: with language 16 and the template "Help <name>: <link>", the
        // placeholders become getNameSi() and getLkrLink(), and that name is also the subject.
        // The language is re-read on each click, not taken from selectedLanguage.
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (charity == null) {
                    return;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String shareBody = "";
                String name = "";
                sendIntent.setType("text/plain");

                if (preferences.getInt("SELECTED_LANGUAGE", 15) == 16) {
                    String shareContent = preferences.getString("donation_user_invite_si", "");
                    shareBody = shareContent.replace("<name>", charity.getNameSi());
                    name = charity.getNameSi();
                } else if (preferences.getInt("SELECTED_LANGUAGE", 15) == 17) {
                    String shareContent = preferences.getString("donation_user_invite_ta", "");
                    shareBody = shareContent.replace("<name>", charity.getNameTa());
                    name = charity.getNameTa();
                } else {
                    String shareContent = preferences.getString("donation_user_invite_en", "");
                    shareBody = shareContent.replace("<name>", charity.getNameEn());
                    name = charity.getNameEn();
                }

                shareBody = shareBody.replace("<link>", charity.getLkrLink());

                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                // The finished share text also serves as the chooser title.
                startActivity(Intent.createChooser(sendIntent, shareBody));
            }
        });

        // Starts the recurring-payment screen with request code 302. onActivityResult checks that
        // code for the SUB_CANCELLED extra.
        btnEditRecurringPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CharityDetailsActivity.this,
                        CharityDetailsRecurringPaymentActivity.class);
                intent.putExtra("DATA", charity);

                startActivityForResult(intent, 302);
            }
        });

        // Picking a bank account sets the card list to -1, so only one list shows a selected row.
        // It then re-validates, because currency and limits depend on the new method.
        paymentAccountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard selectedCard, int pos) {
                selectedPaymentMethod = selectedCard;
                paymentAccountsAdapter.setSelectedPosition(pos);
                paymentAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();

                updateProceedButton();
            }

            @Override
            public void onPaymentAction(PaymentCard selectedCard, int pos) {

            }
        });

        // Mirror of the account listener: a card pick clears the account list's selection and
        // re-validates.
        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard selectedCard, int pos) {
                selectedPaymentMethod = selectedCard;
                paymentAccountsAdapter.setSelectedPosition(-1);
                paymentAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(pos);
                cardsAdapter.notifyDataSetChanged();

                updateProceedButton();
            }
        });

        // The amount text goes through Double.parseDouble. The button is only enabled by
        // updateProceedButton after isFormValid passes. DonationCampaign, amount, reference and selected
        // method are all passed to the confirmation screen.
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CharityDetailsActivity.this,
                        DonateToCharityConfirmation.class);
                intent.putExtra("DATA", charity);
                intent.putExtra("AMOUNT", Double.parseDouble(tilAmount.getEditText().getText().toString()));
                intent.putExtra("REFERENCE", tilDescription.getEditText().getText().toString());
                intent.putExtra("SELECTED_CARD", selectedPaymentMethod);
                startActivity(intent);
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false, false);
        loadFragment(drawerMenuFragment,
                R.id.container_view, false, "drawer_menu_fragment");

        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // Without DATA, charity stays null until the request-id fetch binds one, and
        // bindCharityDetails skips its charity section while it is null.
        if (getIntent().hasExtra("DATA")) {
            charity = (DonationCampaign)getIntent().getSerializableExtra("DATA");
        }

        // The intent extra only marks the deep-link case; the payload itself is JSON in
        // preferences with a requestId key. It is removed after a successful read so it is used
        // once. If the stored string is empty or not valid JSON, the exception is swallowed,
        // requestId stays empty and the stored entry remains.
        if (getIntent().hasExtra("DONATIONS_DEEPLINK_DATA")) {
            try {
                JSONObject object = new JSONObject(preferences.getString("DONATIONS_DEEPLINK_DATA", ""));
                requestId = object.getString("requestId");

                preferencesEditor.remove("DONATIONS_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (Exception e) {
            }
        }

        setupNavigationDrawer(drawerView,
                drawerLayout);

        // Binds whatever charity came with the intent. It runs again from the charity-details
        // event when a request-id fetch succeeds.
        bindCharityDetails();
        registerCallbacks(this);

        setupInputListeners();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Shows cached payment methods at once. fetchForeignCards then starts the refresh chain,
        // whose completion calls loadPaymentMethods again.
        loadPaymentMethods();
        fetchForeignCards(true);
        // Returns immediately unless requestId was set from the deep-link data above.
        fetchCharityDetailsFromRequestId();
    }

    /**
     * Only when the flag is true is the transaction added to the back stack, with the entry
     * named by tag. Any exception is printed and not rethrown, so onCreate
     * carries on.
     */
    private void loadFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any other setup, because later code uses these views without null checks.
     * Both lists use a one-column vertical GridLayoutManager, and each adapter is built with false
     * as its second argument.
     */
    private void initViews() {
        llShare = (LinearLayout) findViewById(R.id.llShare);
        btnEditRecurringPayment = (CustomFontButton)findViewById(R.id.btnEditRecurringPayment);
        tvMaxTransferAmount = (CustomFontTextView)findViewById(R.id.tvMaxTransferAmount);
        tvAmountCurrency = findViewById(R.id.tvAmountCurrency);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        rlAmountBackground = (RelativeLayout)findViewById(R.id.rlAmountBackground);
        llAmountError = findViewById(R.id.llError1);
        llDescriptionError = (LinearLayout)findViewById(R.id.llError2);
        btnProceed = findViewById(R.id.btnAddShop);
        tilDescription = findViewById(R.id.tilEtDescription);
        tilAmount = (TextInputLayout)findViewById(R.id.tilEtAmount);
        rvPayAccounts = findViewById(R.id.rvPayAccounts);
        rvCards = findViewById(R.id.rvCards);
        rlAuthorizationLetter = findViewById(R.id.rlAuthorizationLetter);
        tvAuthorizationLetterUrl = findViewById(R.id.tvAuthorizationLetterUrl);
        rlMoreInfo = findViewById(R.id.rlMoreInfo);
        tvMoreInfoUrl = findViewById(R.id.tvMoreInfoUrl);
        tvTitle = findViewById(R.id.tvTitle);
        ivImage = findViewById(R.id.ivImage);
        tvDescription = findViewById(R.id.tvDescription);
        rlAddNewCard = (RelativeLayout)findViewById(R.id.rlAddNewCard);
        rlAddNewAccount = findViewById(R.id.rlAddNewAccount);

        rvPayAccounts.setLayoutManager(new GridLayoutManager(this,
                1,
                GridLayoutManager.VERTICAL,
                false));

        rvCards.setLayoutManager(new GridLayoutManager(this,
                1,
                GridLayoutManager.VERTICAL,
                false));

        cardsAdapter = new PaymentMethodAdapter(this,
                false);
        rvCards.setAdapter(cardsAdapter);

        paymentAccountsAdapter = new PaymentMethodAdapter7(this,
                false);
        rvPayAccounts.setAdapter(paymentAccountsAdapter);
    }

    /**
     * Always shows progress; onGetAllBankAccountsWebJob hides it.
     */
    private void fetchBankAccounts() {
        showLoading();
        jobManager.addJobInBackground(new BankAccountsJob());
    }

    /**
     * Passing false skips the spinner, though every caller here passes true.
     * onGetForeignCardsWebJobCompletedEvent hides the progress.
     */
    private void fetchForeignCards(boolean showProgress) {
        if (showProgress) {
            showLoading();
        }

        jobManager.addJobInBackground(new GetForeignCardsWebJob());
    }

    /**
     * Skips the request when requestId is empty, which is the normal case outside the deep link.
     * It is called from onCreate and again after every bank-account refresh, so with a request id
     * the details are fetched and rebound more than once.
     */
    private void fetchCharityDetailsFromRequestId() {
        if (requestId != null && requestId.equalsIgnoreCase("")) {
            return;
        }

        showLoading();
        jobManager.addJobInBackground(new GetCharityDetailsFromRequestIdWebJob(requestId));
    }

    /**
     * Re-validates whenever the payment-methods fragment reports an add or removal.
     */
    @Override
    public void onOptionsChanged(boolean add) {
        updateProceedButton();
    }

    /**
     * Sets the amount hint, currency label and limit text for the selected method, then enables
     * the button only if isFormValid passes. Local-currency methods get the fixed hint 1000 and
     * limit text 49950. Other methods get the fmt_max_amount preference, 500 if unset, for both.
     * Because isFormValid calls validateField, this can also show or clear field errors.
     */
    private void updateProceedButton() {
        if (selectedPaymentMethod != null) {
            if ((selectedPaymentMethod.getCurrencyCode() == null || selectedPaymentMethod.getCurrencyCode().isEmpty() || selectedPaymentMethod.getCurrencyCode().equalsIgnoreCase("LKR"))) {
                tilAmount.getEditText().setHint("1000");
                tvAmountCurrency.setText(getString(R.string.lkr));
                tvMaxTransferAmount.setText(String.format(Locale.ENGLISH,
                        getString(R.string.max_money_transfer_amount_hint_donate),
                        getString(R.string.lkr),
                        "49950"));
            } else {
                tilAmount.getEditText().setHint("" + preferences.getInt(AppConstants.fmt_max_amount, 500));
                tvAmountCurrency.setText(getString(R.string.usd));
                tvMaxTransferAmount.setText(String.format(Locale.ENGLISH,
                        getString(R.string.max_money_transfer_amount_hint_donate),
                        getString(R.string.usd),
                        ""+preferences.getInt(AppConstants.fmt_max_amount, 500)));
            }

            // The blue drawable always goes with enabled and the inactive drawable with disabled,
            // so the look matches the clickable state.
            if (isFormValid()) {
                btnProceed.setEnabled(true);
                btnProceed.setBackground(ContextCompat.getDrawable(CharityDetailsActivity.this,
                        R.drawable.round_button_blue));
            } else {
                btnProceed.setEnabled(false);
                btnProceed.setBackground(ContextCompat.getDrawable(CharityDetailsActivity.this,
                        R.drawable.inactive_round_button_blue));
            }
        } else {
            btnProceed.setEnabled(false);
            btnProceed.setBackground(ContextCompat.getDrawable(CharityDetailsActivity.this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Both fields are validated before the results are combined so each field's error state is
     * refreshed. A short-circuit && would stop at the first failure.
     */
    private boolean isFormValid() {
        boolean isAmountValid = validateField(tilAmount);
        boolean isDescriptionValid = validateField(tilDescription);

        return isAmountValid && isDescriptionValid && selectedPaymentMethod != null;
    }

    /**
     * Returns true for any layout other than tilAmount and tilDescription. Amount limits come from
     * the charity: min and max LKR for local-currency methods, min and max foreign otherwise, with
     * both bounds inclusive. Example: with a local method, min 100 and max 5000, "50" shows the
     * minimum message with 100, "5000" passes and clears the error, and "5001" shows the maximum
     * message with 5000.
     */
    private boolean validateField(TextInputLayout taxId) {
        if (taxId == tilAmount) {
            // Defaults to "0" so the parses below never receive an empty string.
            String amt = "0";

            if (!tilAmount.getEditText().getText().toString().equalsIgnoreCase("")) {
                amt = tilAmount.getEditText().getText().toString();
            }

            // An empty amount goes to the final else, which clears the error, resets the amount
            // background and returns false.
            if (taxId.getEditText().getText().length() > 0) {

                // Amount limits depend on the selected payment method and the charity
                if (selectedPaymentMethod == null || charity == null) {
                    return false;
                }

                if ((selectedPaymentMethod.getCurrencyCode() == null || selectedPaymentMethod.getCurrencyCode().isEmpty() || selectedPaymentMethod.getCurrencyCode().equalsIgnoreCase("LKR"))) {
                    if (tilAmount.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(taxId,
                                null,
                                llAmountError,
                                this);

                        return false;
                    } else if (Double.parseDouble(amt) >= charity.getMinLkr()) {
                        if (Double.parseDouble(amt) <= charity.getMaxLkr()) {
                            CryptoUtils.showFieldError(taxId,
                                    null,
                                    llAmountError,
                                    this);
                        } else {
                            // %.0f drops the fraction in the message, so a maximum of 5000.0 is
                            // shown as 5000.
                            CryptoUtils.showFieldError(taxId,
                                    String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                                            getString(R.string.lkr),
                                            String.format(Locale.ENGLISH, "%.0f", charity.getMaxLkr())),
                                    llAmountError,
                                    this);

                            return false;
                        }
                    } else {
                        CryptoUtils.showFieldError(taxId,
                                String.format(getResources().getString(R.string.fmt_min_total_amount_is),
                                        getString(R.string.lkr),
                                        String.format(Locale.ENGLISH, "%.0f", charity.getMinLkr())),
                                llAmountError,
                                this);

                        return false;
                    }
                } else {
                    if (tilAmount.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(taxId,
                                null,
                                llAmountError,
                                this);

                        return false;
                    } else if (Double.parseDouble(amt) >= charity.getMinUsd()) {
                        if (Double.parseDouble(amt) <= charity.getMaxUsd()) {
                            CryptoUtils.showFieldError(taxId,
                                    null,
                                    llAmountError,
                                    this);
                        } else {
                            // Foreign-limit messages use the method's own currency string, while
                            // updateProceedButton labels the field with the usd string.
                            CryptoUtils.showFieldError(taxId,
                                    String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                                            selectedPaymentMethod.getCurrencyCode(),
                                            String.format(Locale.ENGLISH, "%.0f", charity.getMaxUsd())),
                                    llAmountError,
                                    this);

                            return false;
                        }
                    } else {
                        CryptoUtils.showFieldError(taxId,
                                String.format(getResources().getString(R.string.fmt_min_total_amount_is),
                                        selectedPaymentMethod.getCurrencyCode(),
                                        String.format(Locale.ENGLISH, "%.0f", charity.getMinUsd())),
                                llAmountError,
                                this);

                        return false;
                    }
                }
            } else {
                CryptoUtils.showFieldError(taxId,
                        null,
                        llAmountError,
                        this);

                // Only this empty-amount branch sets the amount background.
                rlAmountBackground.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));

                return false;
            }
        }

        // The description only has to be non-empty. Its error is cleared with a null message
        // either way, so an empty description fails without a visible message.
        if (taxId == tilDescription) {
            if (taxId.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(taxId,
                        null,
                        llDescriptionError,
                        this);


            } else {
                CryptoUtils.showFieldError(taxId,
                        null,
                        llDescriptionError,
                        this);

                return false;
            }
        }

        // Reached by an amount within limits, a non-empty description, or any other layout.
        return true;
    }

    /**
     * Runs when the screen opens and again after a request-id fetch; each setOnClickListener
     * replaces the listener from the earlier run. The add rows depend only on preference flags, so
     * they are set up even while charity is null.
     */
    private void bindCharityDetails() {
        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            rlAddNewAccount.setVisibility(View.VISIBLE);

            rlAddNewAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isScreenLockSet, from BaseActivity, gates both add screens. Results come
                    // back with request codes 77 and 76 and are handled by the generic RESULT_OK
                    // branch in onActivityResult.
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(CharityDetailsActivity.this,
                                AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        startActivityForResult(intent, 77);
                    }
                }
            });
        } else {
            rlAddNewAccount.setVisibility(View.GONE);
        }

        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
            rlAddNewCard.setVisibility(View.VISIBLE);

            rlAddNewCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read again at click time with default true, so the alert appears
                    // only if the preference was set to false after binding.
                    if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                        if (isScreenLockSet()) {
                            Intent intent = new Intent(CharityDetailsActivity.this,
                                    AddCargillsCardActivity.class);
                            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                            // AMOUNT is passed as the string "1" here, unlike the double sent to
                            // the confirmation screen.
                            intent.putExtra("AMOUNT", "1");
                            intent.putExtra("isAddingForeignCard", true);
                            intent.putExtra("isFromDashboardAddCard", false);
                            startActivityForResult(intent, 76);
                        }
                    } else {
                        showErrorDialog(CharityDetailsActivity.this, "",
                                getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok),
                                "",
                                null, Boolean.FALSE, 0, false, 0L, false);
                    }
                }
            });
        } else {
            rlAddNewCard.setVisibility(View.GONE);
        }

        if (charity != null) {
            // The edit button shows only while the charity has a recurring payment;
            // onActivityResult hides it when that payment is cancelled.
            if (charity.getDonationSubscription() != null) {
                btnEditRecurringPayment.setVisibility(View.VISIBLE);
            } else {
                btnEditRecurringPayment.setVisibility(View.GONE);
            }

            // An empty URL shows "-" and gets no new click listener. A non-empty URL opens through
            // ACTION_VIEW in whatever app handles it.
            if (!charity.getMoreInfoUrl().equalsIgnoreCase("")) {
                tvMoreInfoUrl.setText(charity.getMoreInfoUrl());

                tvMoreInfoUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(charity.getMoreInfoUrl()));
                        startActivity(browserIntent);
                    }
                });
            } else {
                tvMoreInfoUrl.setText("-");
            }

            if (!charity.getAuthorizationLetterUrl().equalsIgnoreCase("")) {
                tvAuthorizationLetterUrl.setText(charity.getAuthorizationLetterUrl());

                tvAuthorizationLetterUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(charity.getAuthorizationLetterUrl()));
                        startActivity(browserIntent);
                    }
                });
            } else {
                tvAuthorizationLetterUrl.setText("-");
            }

            // Same language mapping as the share text: 16 uses the Si fields, 17 the Ta fields,
            // and anything else the En fields.
            if (selectedLanguage == 16) {
                tvTitle.setText(charity.getNameSi());
                tvDescription.setText(charity.getTextDescriptionSi());
            } else if (selectedLanguage == 17) {
                tvTitle.setText(charity.getNameTa());
                tvDescription.setText(charity.getTextDescriptionTa());
            } else {
                tvTitle.setText(charity.getNameEn());
                tvDescription.setText(charity.getTextDescriptionEn());
            }

            // The image request carries the stored access token as the Authorization header. A
            // null or empty image id hides the image view instead of loading anything.
            if (charity.getImageUrl() != null && !charity.getImageUrl().equalsIgnoreCase("")) {
                String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + charity.getImageUrl();
                GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());

                // The spinning drawable is the placeholder shown until Glide finishes loading.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                Glide.with(this).load(glideUrl).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(ivImage);
            } else {
                ivImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The proceed button is recomputed on the IME done action and on every change of the amount,
     * while focus changes only refresh the field's own error. Returning false leaves the done
     * action unconsumed, so the editor's default handling still runs.
     */
    private void setupInputListeners() {
        tilDescription.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProceedButton();
                }

                return false;
            }
        });

        tilAmount.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProceedButton();
                }

                return false;
            }
        });

        tilAmount.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateProceedButton();
            }
        });

        // hasFocus is ignored, so validation runs both when the field gains focus and when it
        // loses it.
        tilDescription.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(tilDescription);
            }
        });

        tilAmount.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(tilAmount);
            }
        });
    }

    @Override
    public void onStatusChanged(boolean success) {

    }

    /**
     * Starts the same chain as onCreate, which ends with the bank-account fetch and a reload of
     * both lists.
     */
    @Override
    public void reloadCards() {
        fetchForeignCards(true);
    }

    @Override
    public void reloadBankAccounts() {
        fetchBankAccounts();
    }

    @Override
    public void onNotificationCountChanged(int notificationCount, boolean showNotificationSeen) {

    }

    @Override
    public void onMessageCountChanged(int notificationCount, boolean showNotificationSeen) {

    }

    /**
     * Same logic as onBackPressed: with a request id set, the dashboard is started; otherwise
     * RESULT_OK goes back to the caller. Either way the screen finishes.
     */
    @Override
    public void onBackClicked() {
        if (!requestId.equalsIgnoreCase("")) {
            startActivity(new Intent(CharityDetailsActivity.this,
                    DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }

        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications as entries separated by "\n \n"; for example "a\n \nb"
     * gives 2. The length check matters because splitting an empty string still yields one
     * element. The count is passed to a new DrawerNotificationItem for
     * Constants.DRAWER_NOTIFICATION_ID.
     */
    @Override
    public void onNotificationsUpdated() {
        int inAppNotificationCount = 0;

        String inApp = preferences.getString("in_app_notifications",
                "");
        if (inApp.length() > 0) {
            String[] data = inApp.split("\n \n");
            inAppNotificationCount = data.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,
                    8,
                    this,
                    inAppNotificationCount));
        }
    }

    /**
     * hideLoading runs for every result. Codes 70 and 69 reload the cached lists from
     * preferences. Code 302 clears the recurring payment when the returned data has SUB_CANCELLED,
     * whatever the resultCode. Any other code with RESULT_OK refetches cards, which chains into
     * bank accounts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideLoading();

        if (requestCode != 70 && requestCode != 69) {
            if (requestCode == 302) {
                if (data != null && data.hasExtra("SUB_CANCELLED")) {
                    // The recurring payment is also cleared on the charity object, so a later
                    // bindCharityDetails keeps the button hidden.
                    charity.setDonationSubscription(null);
                    btnEditRecurringPayment.setVisibility(View.GONE);
                }
            } else if (resultCode == RESULT_OK) {
                fetchForeignCards(true);
            }
        } else {
            loadPaymentMethods();
        }
    }

    @Override
    public void onBackPressed() {
        if (!requestId.equalsIgnoreCase("")) {
            startActivity(new Intent(CharityDetailsActivity.this,
                    DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Last step of the refresh chain: it re-requests charity details when a request id is set,
     * then reloads both lists from preferences. The event's status is not checked, so this runs
     * after failures too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJob(GetAllBankAccountsWebJobCompletedEvent event) {
        hideLoading();

        fetchCharityDetailsFromRequestId();
        loadPaymentMethods();
    }

    /**
     * Success moves on to bank accounts. Failure stops the chain and shows the generic error
     * dialog, leaving the lists as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(GetForeignCardsWebJobCompletedEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchBankAccounts();
        } else {
            hideLoading();

            showErrorDialog(this, null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null,
                    null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    /**
     * On success the charity is rebuilt from the event's data and rebound. A parse failure is
     * swallowed and the previous charity, possibly null, stays. Other statuses are ignored without
     * a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCharityDetailsFromRequestIdWebJobCompletedEvent(GetCharityDetailsFromRequestIdWebJobCompletedEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                charity = new DonationCampaign().parseJson(new JSONObject(event.getData()));
                bindCharityDetails();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Subscribes only while started, so this activity gets no events posted while it is stopped.
     * Any Throwable from register is ignored.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Bank accounts take priority: the first account flagged default is selected, and if none is
     * default the previous selection stays. With no bank accounts the first card is selected,
     * because the loop breaks after one pass. With neither, the limit text is cleared. Positions
     * are set before setItems, so they refer to indexes in the new lists.
     */
    private void loadPaymentMethods() {
        cards = CryptoUtils.getSavedCards(preferences);

        bankAccounts = CryptoUtils.getSavedAccounts(preferences);

        if (bankAccounts.size() > 0) {
            // i counts accounts in list order, so the default account's index matches its row in
            // the adapter.
            int i = 0;

            for (PaymentCard b : bankAccounts) {
                if (b.isDefault()) {
                    selectedPaymentMethod = b;
                    paymentAccountsAdapter.setSelectedPosition(i);
                    paymentAccountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(-1);
                    cardsAdapter.notifyDataSetChanged();

                    break;
                }

                i++;
            }
        } else if (cards.size() > 0) {
            for (PaymentCard b : cards) {
                selectedPaymentMethod = b;
                paymentAccountsAdapter.setSelectedPosition(-1);
                paymentAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(0);
                cardsAdapter.notifyDataSetChanged();

                break;
            }
        } else {
            // selectedPaymentMethod is not cleared here, so an earlier choice still drives
            // updateProceedButton.
            tvMaxTransferAmount.setText("");
        }

        cardsAdapter.setItems(cards);
        paymentAccountsAdapter.setItems(bankAccounts);

        cardsAdapter.notifyDataSetChanged();
        paymentAccountsAdapter.notifyDataSetChanged();

        // Refreshes labels and button state for whatever ended up selected.
        updateProceedButton();
    }
}

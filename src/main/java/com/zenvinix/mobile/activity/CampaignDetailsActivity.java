/*
 * Shows one fundraising campaign and lets the user either ask to join it or donate to it from a
 * saved bank account or card. The campaign arrives in an intent extra or is fetched by requestId.
 * A chain of jobs and @Subscribe handlers loads payment methods and the bank list, then redraws
 * the campaign view. On submit, the campaign type, admin flag and join status decide the route:
 * joining queues JoinCampaignJob, while donating first confirms a password or device credential.
 * Account donations go straight to DonateToCampaignJob; card donations create a session, pass a
 * 3DS web view and only then queue DonateFromForeignCardJob, with shared fields carrying ids
 * between these asynchronous steps.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BankAccountsJob;
import app.jobs.CreateUpdateSessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DonateFromForeignCardJob;
import app.jobs.DonateToCampaignJob;
import app.jobs.FetchBanksJob;
import app.jobs.ForeignCardsJob;
import app.jobs.GetCampaignJob;
import app.jobs.JoinCampaignJob;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.adapters.LeaderboardAdapter2;
import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter7;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;

import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.events.GroupList;
import app.events.JsonText;
import app.events.NamedBody;
import app.events.Pair2;
import app.events.PaySessionResult;
import app.events.TextPairC;

import app.model.AccountInfo;
import app.model.Bank;
import app.model.Notification;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import app.model3.Fundraiser;

import notification.NotificationHelper;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CampaignDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    public static final String TAG = CampaignDetailsActivity.class.getSimpleName();
    private LeaderboardAdapter2 topDonorsAdapter;
    /**
     * cards and payAccounts are replaced wholesale by refreshPaymentOptions from what CryptoUtils
     * reads out of preferences, and they feed the two payment adapters.
     */
    List<PaymentCard> cards = new ArrayList<>();
    List<PaymentCard> payAccounts = new ArrayList<>();
    private PaymentMethodAdapter cardsAdapter;
    private PaymentMethodAdapter7 payAccountsAdapter;
    private RecyclerView cardsRecycler;
    private RecyclerView payAccountsRecycler;
    private LinearLayout joinedUsersLayout1;
    private LinearLayout joinedUsersLayout2;
    private LinearLayout joinedUsersLayout3;
    private LinearLayout joinRequestLayout1;
    private LinearLayout joinRequestLayout2;
    private RelativeLayout stepOneLayout;
    private RelativeLayout stepTwoLayout;
    private LinearLayout campaignDetailsLayout;
    private LinearLayout stepTwoContentLayout;
    private RecyclerView topDonorsRecycler;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private LinearLayout topDonorsLayout;
    private TextInputLayout amountInput;
    private TextInputLayout descriptionInput;
    private TextInputLayout yourNameInput;
    private LinearLayout usernameLayout;
    private TextInputLayout accountNameInput;
    private TextInputLayout accountNumberInput;
    private TextInputLayout bankInput;
    private RoundedHorizontalProgressBar progressBar;
    private CustomFontTextView campaignTargetText;
    private CustomFontTextView campaignCompletedAmountText;
    private CustomFontTextView processedUsdText;
    private CustomFontTextView pendingTitleText;
    private AdvancedWebView webView;
    private LinearLayout authorizationLetterLayout;
    private CustomFontTextView authorizationLetterUrlText;
    private LinearLayout moreInfoLayout;
    private CustomFontTextView moreInfoUrlText;
    private LinearLayout errorLayout1;
    private LinearLayout errorLayout2;
    private LinearLayout amountErrorLayout;
    private LinearLayout descriptionErrorLayout;
    private LinearLayout yourNameErrorLayout;
    private AppCompatImageView imageView;
    private CustomFontTextView creatorNameText;
    private CustomFontTextView endDateText;
    private CustomFontTextView topDonorsTitleText;
    private LinearLayout shareLayout;
    private CustomFontButton editRecurringPaymentButton;
    private CustomFontButton invitationsButton;
    private RelativeLayout usdNotificationLayout;
    private CustomFontTextView amountCurrencyText;
    private CustomFontTextView maxTransferAmountText;
    private RelativeLayout amountBackgroundLayout;
    private CustomFontButton submitButton;
    private CustomFontTextView titleText;
    private CustomFontTextView descriptionText;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Read from SELECTED_LANGUAGE with default 15 in onCreate, after bindViews has already run;
     * updateCampaignView uses it to pick which language's title and description to show.
     */
    private int selectedLanguage;
    private Notification notificationData;
    /**
     * Set by the adapter listeners or by refreshPaymentOptions. Its isAccount() flag decides
     * between the LKR account path and the card session path in updateSubmitButton, validateInput
     * and submitPayment.
     */
    private PaymentCard selectedPaymentOption;
    /**
     * Both step flags start false, so the first toggle expands; onCreate draws both steps
     * collapsed to match.
     */
    private boolean stepOneExpanded;
    private boolean stepTwoExpanded = false;
    /**
     * Empty until the GroupList handler fills it; updateCampaignView searches it to turn the
     * campaign's bank code into a bank name.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    /**
     * Stays empty when the campaign comes in the DATA extra. When set from notification or
     * deep-link data, it makes fetchCampaign load the campaign and makes back navigation open
     * DashboardActivity.
     */
    private String requestId = "";
    private Fundraiser campaign;
    private LinearLayout yourNameLayout;
    /**
     * Holds the password from EnterPasswordDialogFragment and is only assigned in
     * onPasswordEntered, so the device-credential path sends whatever value it already holds,
     * initially empty.
     */
    private String securityToken = "";
    /**
     * orderId and transactionId come from a successful PaySessionResult and are passed on to
     * DonateFromForeignCardJob after the 3DS step returns.
     */
    private String orderId;
    private String transactionId;
    private RelativeLayout addCardLayout;
    private RelativeLayout addAccountLayout;
    private CustomFontTextView showMoreText;
    private String sessionId;
    /**
     * Shows a banner anchored on titleText for a ProfileUpdate or AccountInfo payload under
     * push_intent_data, using the address or the account name as its text. A missing payload or
     * any other type shows nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") == null) {
                    return;
                }
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate pushMessage = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(titleText, CampaignDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, pushMessage.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    // The banner colour is set between make and show, so it applies to the view
                    // about to be shown.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo pushMessage = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(titleText, CampaignDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, pushMessage.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else {
                    return;
                }
            }
        }
    };

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Opening or closing the keyboard re-runs the whole enable, hint and currency logic of
        // updateSubmitButton.
        updateSubmitButton();
    }

    public void onPopupAccepted() {
        // Accepting the popup queues BankAccountsJob through fetchForeignCards, which leads on
        // through the bank-account handlers.
        fetchForeignCards();
    }

    public void onSendMoneyResult() {

        // After a send, payment methods are fetched again with the loader shown, restarting the
        // ForeignCardsJob chain.
        fetchPaymentOptions(true);
    }

    @Override
    public void onPositive(int id, boolean value) {

    }

    @Override
    public void onNegative(int id, boolean value) {

    }


    /**
     * Precondition: selectedPaymentOption and campaign are set and amountInput holds a number.
     * Accounts donate directly with securityToken and the account id; any other method takes the
     * card session path.
     */
    private void submitPayment() {

        if (selectedPaymentOption.isAccount()) {
            showLoading();
            // The amount is parsed from the raw field text, for example "1500" becomes 1500.0, and
            // the account id is turned into text by prefixing an empty string.
            jobManager.addJobInBackground(new DonateToCampaignJob(
                    securityToken,
                    Double.parseDouble(amountInput.getEditText().getText().toString()),
                    descriptionInput.getEditText().getText().toString(),
                    campaign.getUniqueId(),
                    "" + selectedPaymentOption.getAccountDetails().getId()
            ));
        } else {

            submitSimplePayment();
        }

    }

    /**
     * Starts the card path: the amount stays as raw text and goes with the card's currency code
     * and card id; the PaySessionResult handler continues the flow.
     */
    private void submitSimplePayment() {
        showLoading();
        jobManager.addJobInBackground(
                new CreateUpdateSessionJob(
                        amountInput.getEditText().getText().toString(),
                        selectedPaymentOption.getCurrencyCode(), selectedPaymentOption.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL)
        );
    }


    /**
     * Recomputes whether the submit button is usable. Non-admins of a private campaign with join
     * status 0, 3 or 4 are in the join flow, where only the name field counts. Everyone else needs
     * a selected payment option and a valid form, and choosing an account or a card also switches
     * the currency label, hint and maximum text. It is called from the keyboard listener, editor
     * actions, selection changes, refreshPaymentOptions and updateCampaignView.
     */
    private void updateSubmitButton() {

        if (campaign != null && !campaign.isAdmin() && campaign.getType() == 1 && (campaign.getJoinRequestStatus() == 3 || campaign.getJoinRequestStatus() == 0 || campaign.getJoinRequestStatus() == 4)) {
            //request to join

            if (!validateInput(yourNameInput)) {
                // Every branch sets both the enabled flag and the matching drawable, so the
                // button's look always follows its state.
                submitButton.setEnabled(false);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            } else {
                submitButton.setEnabled(true);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            }
        } else {


            // With nothing selected, the USD notice is hidden and the button stays off whatever
            // the form holds.
            if (selectedPaymentOption == null) {
                usdNotificationLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            } else {


                if (selectedPaymentOption.isAccount()) {
                    usdNotificationLayout.setVisibility(View.GONE);
                    // Account donations use fixed LKR text: 1000 as the hint and 49950 as the
                    // shown maximum.
                    amountInput.getEditText().setHint("1000");
                    amountCurrencyText.setText(getString(R.string.lkr));
                    maxTransferAmountText.setText(String.format(Locale.ENGLISH, getString(R.string.max_money_transfer_amount_hint_donate), getString(R.string.lkr), "49950"));
                } else {
                    usdNotificationLayout.setVisibility(View.VISIBLE);
                    // Cards read fmt_max_amount from preferences, defaulting to 500, for both the
                    // hint and the maximum text; a stored 300 shows hint 300 and a USD 300
                    // maximum.
                    amountInput.getEditText().setHint("" + preferences.getInt(AppConstants.fmt_max_amount, 500));
                    amountCurrencyText.setText(getString(R.string.usd));
                    maxTransferAmountText.setText(String.format(Locale.ENGLISH, getString(R.string.max_money_transfer_amount_hint_donate), getString(R.string.usd), "" + preferences.getInt(AppConstants.fmt_max_amount, 500)));
                }

                // isFormValid also paints field errors, so this call changes what the user sees
                // besides the button.
                if (!isFormValid()) {
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
                } else {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
                }

            }
        }
    }

    /**
     * Queues BankAccountsJob; the GetAllBankAccountsWebJobCompletedEvent handler then continues
     * with fetchBankAccounts.
     */
    private void fetchForeignCards() {
        showLoading();
        jobManager.addJobInBackground(new BankAccountsJob());
    }

    /**
     * First step of the payment-method refresh chain. showProgress only controls whether the
     * loader appears; the job is queued either way.
     */
    private void fetchPaymentOptions(boolean showProgress) {
        if (showProgress) {
            showLoading();
        }
        jobManager.addJobInBackground(new ForeignCardsJob());
    }


    /**
     * When requiresNetwork() returns false, the loader is hidden and a no-connection snackbar
     * appears on cardsRecycler instead of queueing FetchBanksJob; after a fetch the GroupList
     * handler takes over.
     */
    private void fetchBankAccounts() {
        if (!requiresNetwork()) {
            hideLoading();
            showSnackbar(cardsRecycler, getString(R.string.no_internet_connetion));
        } else {
            showLoading();
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));

        }
    }

    /**
     * Loads only by requestId; with the empty default, which is the case when the campaign came in
     * DATA, it returns without showing the loader.
     */
    private void fetchCampaign() {

        if (requestId != null && requestId.equalsIgnoreCase("")) {
            return;
        }

        showLoading();
        jobManager.addJobInBackground(new GetCampaignJob(requestId));

    }

    /**
     * When opened from a notification or deep link (requestId set), back goes to
     * DashboardActivity; otherwise RESULT_OK goes to the caller before finishing.
     */
    @Override
    public void onBackClicked() {

        if (!requestId.equalsIgnoreCase("")) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }


    @Override
    public void onPasswordCancelled(Boolean success) {

    }

    /**
     * Last step of the load chain: it stores the bank list, redraws so the bank name can resolve,
     * fetches the campaign when requestId is set and reloads saved payment methods.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList pairs) {
        hideLoading();
        this.banks = pairs.getGroups();
        updateCampaignView();
        fetchCampaign();

        refreshPaymentOptions();
    }


    /**
     * Must run before anything else touches views. It also builds the three adapters, so onCreate
     * can attach their listeners afterwards. The account name, account number and bank fields are
     * made read-only because they display the campaign's receiving account.
     */
    private void bindViews() {

        joinedUsersLayout3 = findViewById(R.id.llJoinedUsers3);
        stepTwoLayout = findViewById(R.id.rlStepTwo);
        stepTwoContentLayout = findViewById(R.id.llStepTwoContent);
        pendingTitleText = findViewById(R.id.tvPendingTitle);
        campaignDetailsLayout = findViewById(R.id.llCampaignDetails);
        stepOneLayout = findViewById(R.id.rlStepOne);
        yourNameErrorLayout = findViewById(R.id.llError6);
        yourNameLayout = findViewById(R.id.llYourName);
        usdNotificationLayout = findViewById(R.id.rlUSDNotification);
        showMoreText = findViewById(R.id.tvShowMore);
        invitationsButton = findViewById(R.id.btnInvitations);
        joinRequestLayout1 = findViewById(R.id.llJoinRequestOnly1);
        joinRequestLayout2 = findViewById(R.id.llJoinRequestOnly2);
        joinedUsersLayout1 = findViewById(R.id.llJoinedUsers1);
        joinedUsersLayout2 = findViewById(R.id.llJoinedUsers2);
        topDonorsRecycler = findViewById(R.id.rvTopDonors);
        endDateText = findViewById(R.id.tvEndDate);
        topDonorsLayout = findViewById(R.id.llTopDonors);
        topDonorsTitleText = findViewById(R.id.tvTopDonors);
        accountNameInput = findViewById(R.id.tilEtAccountName);
        yourNameInput = findViewById(R.id.tilEtYourName);
        // accountNameInput is disabled as a whole layout, while the account number and bank fields
        // disable only their EditText.
        accountNameInput.setEnabled(false);

        progressBar = findViewById(R.id.campaignProgressBar);
        processedUsdText = findViewById(R.id.etProcessedUSD);
        campaignCompletedAmountText = findViewById(R.id.tvCampaignCompletedAmount);
        campaignTargetText = findViewById(R.id.tvCampaignTarget);
        webView = findViewById(R.id.webView);
        creatorNameText = findViewById(R.id.tvCreatorName);

        accountNumberInput = findViewById(R.id.tilEtAccountNumber);
        accountNumberInput.getEditText().setEnabled(false);
        bankInput = findViewById(R.id.tilEtBank);
        bankInput.getEditText().setEnabled(false);
        errorLayout1 = findViewById(R.id.llError1);
        errorLayout2 = findViewById(R.id.llError2);
        amountErrorLayout = findViewById(R.id.llError3);
        descriptionErrorLayout = findViewById(R.id.llError4);

        shareLayout = findViewById(R.id.llShare);

        editRecurringPaymentButton = findViewById(R.id.btnEditRecurringPayment);

        maxTransferAmountText = findViewById(R.id.tvMaxTransferAmount);
        amountCurrencyText = findViewById(R.id.tvAmountCurrency);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        amountBackgroundLayout = findViewById(R.id.rlAmountBackground);
        errorLayout1 = findViewById(R.id.llError1);
        errorLayout2 = findViewById(R.id.llError2);
        submitButton = findViewById(R.id.btnAddShop);
        descriptionInput = findViewById(R.id.tilEtDescription);

        amountInput = findViewById(R.id.tilEtAmount);
        payAccountsRecycler = findViewById(R.id.rvPayAccounts);
        cardsRecycler = findViewById(R.id.rvCards);
        authorizationLetterLayout = findViewById(R.id.rlAuthorizationLetter);
        authorizationLetterUrlText = findViewById(R.id.tvAuthorizationLetterUrl);
        moreInfoLayout = findViewById(R.id.rlMoreInfo);
        moreInfoUrlText = findViewById(R.id.tvMoreInfoUrl);
        titleText = findViewById(R.id.tvTitle);
        imageView = findViewById(R.id.ivImage);
        descriptionText = findViewById(R.id.tvDescription);
        addCardLayout = findViewById(R.id.rlAddNewCard);
        addAccountLayout = findViewById(R.id.rlAddNewAccount);

        // All three lists use a one-column vertical grid, which lays out as a plain vertical list.
        payAccountsRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cardsRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        topDonorsRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));

        // Starts empty; updateCampaignView fills it with the campaign's top three donors. The
        // stored access token is handed to the adapter.
        topDonorsAdapter = new LeaderboardAdapter2(this, new ArrayList<>(), preferences.getInt("SELECTED_LANGUAGE", 15), preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        topDonorsRecycler.setAdapter(topDonorsAdapter);

        cardsAdapter = new PaymentMethodAdapter(this, false);
        cardsRecycler.setAdapter(cardsAdapter);

        payAccountsAdapter = new PaymentMethodAdapter7(this, false);
        payAccountsRecycler.setAdapter(payAccountsAdapter);


    }


    /**
     * Flips the expansion state rather than setting it: expanded uses the borderless background
     * and shows the details, collapsed uses the bordered background and hides them.
     */
    private void toggleStepOne() {
        if (stepOneExpanded) {
            stepOneExpanded = false;
            stepOneLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
            campaignDetailsLayout.setVisibility(View.GONE);

        } else {
            stepOneExpanded = true;
            stepOneLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_no_borders));
            campaignDetailsLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same flip logic as toggleStepOne, applied to the step-two content.
     */
    private void toggleStepTwo() {

        if (stepTwoExpanded) {
            stepTwoExpanded = false;
            stepTwoLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
            stepTwoContentLayout.setVisibility(View.GONE);


        } else {
            stepTwoExpanded = true;
            stepTwoLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_no_borders));
            stepTwoContentLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Places the fragment in the given container and commits. Only when addToBackStack is true
     * is the transaction put on the back stack, under backStackName. Any exception is
     * printed and dropped, so onCreate carries on without the drawer menu.
     */
    private void replaceFragment(Fragment fragment, int layout, boolean addToBackStack, String backStackName) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layout, fragment);

            if (addToBackStack)
                transaction.addToBackStack(backStackName);

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The join request sends the campaign's unique id and the typed name as text; the TextPairC
     * handler shows the outcome.
     */
    private void submitYourName() {
        showLoading();
        jobManager.addJobInBackground(new JoinCampaignJob("" + campaign.getUniqueId(), "" + yourNameInput.getEditText().getText().toString()));
    }

    /**
     * Redraws everything that depends on feature flags and on campaign. The layout is chosen by
     * campaign type (1 is private), admin flag and join status, and with no campaign yet the
     * not-joined layout is shown. It runs from onCreate, after the bank list arrives and after
     * each campaign fetch, so it must cope with a null campaign and an empty bank list.
     */
    private void updateCampaignView() {

        // The add-account entry shows only when ADD_ACCOUNTS_ENABLED is true; its click opens the
        // add-account screen with request code 77 when isScreenLockSet allows it.
        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isScreenLockSet()) {
                        Intent intent = new Intent(CampaignDetailsActivity.this, AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        startActivityForResult(intent, 77);
                    }

                }
            });
        } else {

            addAccountLayout.setVisibility(View.GONE);

        }


        // At click time the add-card flag is read again, with default true. If it is now false,
        // the card_adding_disabled dialog appears instead of the add-card screen, which otherwise
        // opens with request code 76.
        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {


            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {

                        if (isScreenLockSet()) {
                            Intent intent = new Intent(CampaignDetailsActivity.this, AddCargillsCardActivity.class);
                            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                            intent.putExtra("AMOUNT", "1");
                            intent.putExtra("isAddingForeignCard", true);
                            intent.putExtra("isFromDashboardAddCard", false);
                            startActivityForResult(intent, 76);
                        }
                    } else {
                        showErrorDialog(CampaignDetailsActivity.this, "",
                                getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok),
                                "",
                                null,
                                Boolean.FALSE,
                                0,
                                false, 0, false);
                    }

                }
            });
        } else {

            addCardLayout.setVisibility(View.GONE);

        }


        if (campaign != null) {
            // Invitations open CampaignJoinRequestsActivity with campaign under DATA; the branches
            // below decide who sees the button, which admins always see and non-admins never do.
            invitationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CampaignDetailsActivity.this, CampaignJoinRequestsActivity.class);
                    intent.putExtra("DATA", campaign);
                    startActivity(intent);
                }
            });

            // Private campaigns: non-admins get different layouts for status 1 (pending), status 2
            // (joined) and anything else (not joined), while admins always get the full donation
            // layout.
            if (campaign.getType() == 1) {//Private
                if (!campaign.isAdmin()) {


                    invitationsButton.setVisibility(View.GONE);

                    if (campaign.getJoinRequestStatus() == 1) {//Pending Approval

                        joinRequestLayout1.setVisibility(View.VISIBLE);
                        joinRequestLayout2.setVisibility(View.VISIBLE);
                        joinedUsersLayout1.setVisibility(View.GONE);
                        joinedUsersLayout2.setVisibility(View.VISIBLE);
                        joinedUsersLayout3.setVisibility(View.GONE);

                        yourNameLayout.setVisibility(View.GONE);

                        stepOneLayout.setVisibility(View.GONE);
                        stepTwoLayout.setVisibility(View.GONE);

                        // The pending and not-joined branches call both toggles, which flip the
                        // current state; the joined branch only expands steps still collapsed.
                        toggleStepOne();
                        toggleStepTwo();

                        submitButton.setText(getString(R.string.pending_approval));

                    } else if (campaign.getJoinRequestStatus() == 2) {//Approved(Has Joined)
                        joinRequestLayout1.setVisibility(View.VISIBLE);
                        joinRequestLayout2.setVisibility(View.VISIBLE);
                        joinedUsersLayout1.setVisibility(View.VISIBLE);
                        joinedUsersLayout2.setVisibility(View.VISIBLE);

                        yourNameLayout.setVisibility(View.GONE);

                        stepOneLayout.setVisibility(View.VISIBLE);
                        stepTwoLayout.setVisibility(View.VISIBLE);

                        if (!stepOneExpanded) toggleStepOne();
                        if (!stepTwoExpanded) toggleStepTwo();

                        submitButton.setText(getString(R.string.donate));

                    } else {//Not joined yet
                        joinRequestLayout1.setVisibility(View.VISIBLE);
                        joinRequestLayout2.setVisibility(View.VISIBLE);
                        joinedUsersLayout1.setVisibility(View.GONE);
                        joinedUsersLayout2.setVisibility(View.VISIBLE);
                        joinedUsersLayout3.setVisibility(View.GONE);

                        yourNameLayout.setVisibility(View.VISIBLE);

                        stepOneLayout.setVisibility(View.GONE);
                        stepTwoLayout.setVisibility(View.GONE);

                        toggleStepOne();
                        toggleStepTwo();

                        submitButton.setText(getString(R.string.request_to_join));

                    }

                } else {
                    invitationsButton.setVisibility(View.VISIBLE);
                    joinRequestLayout1.setVisibility(View.VISIBLE);
                    joinRequestLayout2.setVisibility(View.VISIBLE);
                    joinedUsersLayout1.setVisibility(View.VISIBLE);
                    joinedUsersLayout2.setVisibility(View.VISIBLE);
                    joinedUsersLayout3.setVisibility(View.GONE);

                    yourNameLayout.setVisibility(View.GONE);

                    stepOneLayout.setVisibility(View.VISIBLE);
                    stepTwoLayout.setVisibility(View.VISIBLE);

                    submitButton.setText(getString(R.string.donate));

                }
            } else {
                // Other campaign types show the donation layout to everyone; only the invitations
                // button depends on the admin flag.
                if (!campaign.isAdmin()) {
                    invitationsButton.setVisibility(View.GONE);
                } else {
                    invitationsButton.setVisibility(View.VISIBLE);
                }
                joinRequestLayout1.setVisibility(View.VISIBLE);
                joinRequestLayout2.setVisibility(View.VISIBLE);
                joinedUsersLayout1.setVisibility(View.VISIBLE);
                joinedUsersLayout2.setVisibility(View.VISIBLE);

                yourNameLayout.setVisibility(View.GONE);
                submitButton.setText(getString(R.string.donate));

            }

            // getTop3Donors is expected to be non-null; an empty list hides the whole section.
            if (campaign.getTop3Donors().size() > 0) {
                topDonorsLayout.setVisibility(View.VISIBLE);
                topDonorsAdapter.setItems(campaign.getTop3Donors());
            } else {
                topDonorsLayout.setVisibility(View.GONE);
            }

            endDateText.setText(campaign.getEndDate());

            accountNumberInput.getEditText().setText(campaign.getBankAccountNumber());
            accountNameInput.getEditText().setText(campaign.getBankAccountName());

            //Loop all banks till you find the code

            for (Bank bank : banks) {
                // Bank codes match case-insensitively and the first match wins. With no match, or
                // before the bank list has arrived, the bank field keeps its previous text.
                if (bank.getBankCode().equalsIgnoreCase(campaign.getBankCode())) {
                    bankInput.getEditText().setText(bank.getBankName());
                    break;
                }
            }


            // Progress is a percentage truncated by the int cast: 2500 of 10000 gives 25, and 3333
            // of 10000 gives 33.33, then 33.
            progressBar.setProgress((int) ((campaign.getCurrentAmount() / campaign.getTargetAmount()) * 100));

            // %.0f with Locale.ENGLISH rounds to whole units with ASCII digits, so 1234.6 shows as
            // 1235.
            campaignTargetText.setText(String.format(Locale.ENGLISH, "%.0f", campaign.getTargetAmount()));
            campaignCompletedAmountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f / %.0f", campaign.getCurrentAmount(), campaign.getTargetAmount()));

            processedUsdText.setText("");
            // The pending USD amount goes after a space, also rounded to whole units.
            pendingTitleText.setText(getString(R.string.pending_usd) + String.format(Locale.ENGLISH, " %.0f", campaign.getPendingUsdAmount()));

            // An empty intro video path hides the web view; otherwise the path is appended to
            // BASE_URL_BUCKET and loaded.
            if (!campaign.getIntroVideoUrl().equalsIgnoreCase("")) {
                String url = AppConstants.BASE_URL_BUCKET + campaign.getIntroVideoUrl();
                webView.loadUrl(url);
            } else {
                webView.setVisibility(View.GONE);
            }

            // Language codes: 16 shows the Si name and description, 17 the Ta ones, and any other
            // value the En ones.
            if (selectedLanguage == 16) {
                String title = campaign.getNameSi();
                // Title suffix: type 2 is labelled public and every other type private.
                titleText.setText(title + " (" + (campaign.getType() == 2 ? getString(R.string.public_default) : getString(R.string.private_default)) + ")");
                descriptionText.setText(campaign.getDescriptionSi());

            } else if (selectedLanguage == 17) {
                String title = campaign.getNameTa();
                titleText.setText(title + " (" + (campaign.getType() == 2 ? getString(R.string.public_default) : getString(R.string.private_default)) + ")");
                descriptionText.setText(campaign.getDescriptionTa());

            } else {
                String title = campaign.getNameEn();
                titleText.setText(title + " (" + (campaign.getType() == 2 ? getString(R.string.public_default) : getString(R.string.private_default)) + ")");
                descriptionText.setText(campaign.getDescriptionEn());

            }


            creatorNameText.setText(campaign.getOrganizerName());

            // A null or empty image path hides the image. Otherwise the image loads from BASE_URL
            // + GET_PROFILE_IMAGE + path, with the stored access token sent under the
            // AUTHORIZATION header.
            if (campaign.getImageUrl() == null || campaign.getImageUrl().equalsIgnoreCase("")) {
                imageView.setVisibility(View.GONE);
            } else {
                String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + campaign.getImageUrl();

                GlideUrl imageRequest = new GlideUrl(imageUrl,
                        new LazyHeaders.Builder()
                                .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                                .build());

                // A started CircularProgressDrawable is given to RequestOptions for this Glide
                // request.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                Glide
                        .with(this)
                        .load(imageRequest)
                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                        .into(imageView);
            }


            // Recomputed last, after the campaign fields are drawn, because the join-or-donate
            // decision reads campaign.
            updateSubmitButton();


        } else {

            // With no campaign yet, the name field shows and both steps are hidden, the same as
            // the not-joined state.
            joinRequestLayout1.setVisibility(View.VISIBLE);
            joinRequestLayout2.setVisibility(View.VISIBLE);
            joinedUsersLayout1.setVisibility(View.GONE);
            joinedUsersLayout2.setVisibility(View.VISIBLE);
            joinedUsersLayout3.setVisibility(View.GONE);

            yourNameLayout.setVisibility(View.VISIBLE);

            stepOneLayout.setVisibility(View.GONE);
            stepTwoLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Pressing Done on any of the three fields re-runs updateSubmitButton; returning false leaves
     * the default Done handling in place.
     */
    private void setupInputListeners() {

        yourNameInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        descriptionInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        amountInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });


        // Any focus change, gained or lost, validates only that field so its error shows or
        // clears; the boolean result is not needed here.
        yourNameInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput(yourNameInput);
            }
        });

        descriptionInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput(descriptionInput);
            }
        });


        amountInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput(amountInput);
            }
        });

    }

    /**
     * Reloads saved methods from preferences and picks a default, with accounts winning over
     * cards. If any account exists, the first one marked default is selected at its index and the
     * card selection is cleared; if none is marked default, the selection stays as it was. With no
     * accounts, the first card is selected at position 0, and with neither, the maximum text is
     * blanked.
     */
    private void refreshPaymentOptions() {


        this.cards = CryptoUtils.getSavedCards(preferences);
        this.payAccounts = CryptoUtils.getSavedAccounts(preferences);

        if (payAccounts.size() <= 0) {

            if (cards.size() <= 0) {
                maxTransferAmountText.setText("");
            } else {
                // Only the first card is ever looked at, because the loop breaks at once.
                for (PaymentCard paymentCard : cards) {

                    selectedPaymentOption = paymentCard;
                    payAccountsAdapter.setSelectedPosition(-1);
                    payAccountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(0);
                    cardsAdapter.notifyDataSetChanged();
                    break;
                }


            }
        } else {
            // position counts entries up to the default one, so a default third entry selects
            // index 2.
            int position = 0;
            for (PaymentCard paymentCard : payAccounts) {
                if (paymentCard.isDefault()) {
                    selectedPaymentOption = paymentCard;
                    payAccountsAdapter.setSelectedPosition(position);
                    payAccountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(-1);
                    cardsAdapter.notifyDataSetChanged();
                    break;
                }
                position++;
            }
        }

        // The lists are replaced after the selection positions are set; notifyDataSetChanged() is then called on each
        // adapter, as after every selection change.
        cardsAdapter.setItems(cards);
        payAccountsAdapter.setItems(payAccounts);

        cardsAdapter.notifyDataSetChanged();
        payAccountsAdapter.notifyDataSetChanged();

        updateSubmitButton();
    }

    /**
     * Opens PaymentResultActivity with request code 65. Only success, mobileNumber and
     * alreadyExists reach the intent, alongside fixed -2002 values for action and productType, an
     * empty transactionId and goBackToDashboard set to true.
     */
    private void openPaymentResult(boolean success, String referenceNumber, String mobileNumber, String transferType, boolean alreadyExists, Object success1) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2002");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", mobileNumber);
        intent.putExtra("productType", "-2002");
        intent.putExtra("shouldSaveContact", alreadyExists);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);

    }

    private boolean isFormValid() {
        // Both fields are validated so that each shows its own error
        boolean amountValid = validateInput(amountInput);
        boolean descriptionValid = validateInput(descriptionInput);
        // A missing payment option fails the form even when both fields pass.
        return amountValid && descriptionValid && selectedPaymentOption != null;
    }


    /**
     * Checks one field, shows or clears its error through CryptoUtils.showFieldError and returns
     * whether it passed. A field that matches none of the blocks below returns true.
     */
    private boolean validateInput(TextInputLayout input) {

        if (input == amountInput) {


            // amount defaults to "0" so parsing never sees empty text, though the empty case
            // already fails just below.
            String amount = "0";
            if (!amountInput.getEditText().getText().toString().equalsIgnoreCase("")) {

                amount = amountInput.getEditText().getText().toString();
            }


            // An empty amount clears the message on amountErrorLayout (null message), resets the amount
            // background and fails.
            if (input.getEditText().getText().length() <= 0) {

                CryptoUtils.showFieldError(input, null, amountErrorLayout, this);
                amountBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));
                return false;
            }


            // Amount limits depend on the method: accounts use the campaign's LKR minimum and
            // maximum, cards its USD ones. With minLkr 100, an amount of 50 shows the minimum
            // error with "100"; with maxLkr 50000, 60000 shows the maximum error. Both bounds are
            // inclusive, so exactly 100 passes. Needs selectedPaymentOption and campaign set.
            if (selectedPaymentOption == null) {
                return false;
            }
            if (selectedPaymentOption.isAccount()) {
                if (amountInput.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(input, null, amountErrorLayout, this);
                    return false;
                } else if (Double.parseDouble(amount) < (campaign.getMinLkr())) {
                    CryptoUtils.showFieldError(input, String.format(getResources().getString(R.string.fmt_min_total_amount_is), getString(R.string.lkr), String.format(Locale.ENGLISH, "%.0f", campaign.getMinLkr())), amountErrorLayout, this);
                    return false;
                } else if (Double.parseDouble(amount) > (campaign.getMaxLkr())) {
                    CryptoUtils.showFieldError(input, String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben), getString(R.string.lkr), String.format(Locale.ENGLISH, "%.0f", campaign.getMaxLkr())), amountErrorLayout, this);
                    return false;
                }
            } else {
                if (amountInput.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(input, null, amountErrorLayout, this);
                    return false;
                } else if (Double.parseDouble(amount) < (campaign.getMinUsd())) {
                    // Card errors label the limit with the card's own currency code, while the
                    // numbers are the campaign's USD limits.
                    CryptoUtils.showFieldError(input, String.format(getResources().getString(R.string.fmt_min_total_amount_is), selectedPaymentOption.getCurrencyCode(), String.format(Locale.ENGLISH, "%.0f", campaign.getMinUsd())), amountErrorLayout, this);
                    return false;
                } else if (Double.parseDouble(amount) > (campaign.getMaxUsd())) {
                    CryptoUtils.showFieldError(input, String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben), selectedPaymentOption.getCurrencyCode(), String.format(Locale.ENGLISH, "%.0f", campaign.getMaxUsd())), amountErrorLayout, this);
                    return false;
                }
            }

            // All amount checks passed: the error is cleared and control falls through to the
            // later checks, ending in true.
            CryptoUtils.showFieldError(input, null, amountErrorLayout, this);
        }


        // Any non-empty description passes and clears descriptionErrorLayout; empty text fails with a null
        // message.
        if (input == descriptionInput) {

            if (input.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(input, null, descriptionErrorLayout, this);
            } else {

                if (input.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(input, null, descriptionErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(input, null, descriptionErrorLayout, this);
                return false;
            }

        }

        // The name check applies unless the user is an admin with join status 2. Fewer than 3
        // characters fails: empty text gets a null message, "Al" gets invalid_name, and "Ali"
        // passes.
        if (input == yourNameInput && (campaign == null || !campaign.isAdmin() || campaign.getJoinRequestStatus() != 2)) {


            if (input.getEditText().getText().length() < 3) {


                if (input.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(input, null, yourNameErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(input, getString(R.string.invalid_name), yourNameErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(input, null, yourNameErrorLayout, this);
            }
        }


        return true;

    }

    /**
     * Guards every donation. Security option 1 asks for the in-app password, whose dialog answers
     * through onPasswordEntered. Any other value uses the device lock screen from
     * KEYGUARD_SERVICE, which returns in onActivityResult under DEVICE_CREDENTIAL_REQUEST_CODE.
     * Both routes end in submitPayment.
     */
    private void confirmSecurity() {

        final int securityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (securityOption == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.isKeyguardSecure()) {
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock screen no payment starts. If
                // delete_all_payment_options_for_user is set, DeleteAllPaymentMethodsJob is queued
                // first, then the device_security_is_mandatory dialog appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    //Delete all stored payment options
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok),
                        "",
                        null,
                        Boolean.FALSE,
                        0,
                        false, 0, false);
            }

        }

    }

    /**
     * Final step of the card path, run after a SUCCESS result from the 3DS screen. The amount,
     * description, campaign id and card id go together with securityToken and the orderId and
     * transactionId saved from the session result.
     */
    public void submitDonation() {

        showLoading();


        jobManager.addJobInBackground(new DonateFromForeignCardJob(
                securityToken,
                Double.parseDouble(amountInput.getEditText().getText().toString()),
                descriptionInput.getEditText().getText().toString(),
                campaign.getUniqueId(),
                "" + selectedPaymentOption.getCardId(),
                orderId,
                transactionId
        ));

    }

    @Override
    public void onPasswordEntered(String password, Boolean success) {
        // The typed password becomes securityToken before submitPayment reads it.
        securityToken = password;
        submitPayment();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications by splitting in_app_notifications on "\n \n": "a\n \nb"
     * gives 2, and an empty string gives 0 because the split is skipped. The count goes into a new
     * DrawerNotificationItem at NOTIFICATION_VIEW_ID only when drawerView exists.
     */
    @Override
    public void onNotificationsUpdated() {
        int inAppNotifcationCount = 0;
        String json = preferences.getString("in_app_notifications", "");
        if (json.length() > 0) {
            String[] parts = json.split("\n \n");
            inAppNotifcationCount = parts.length;
        }


        if (drawerView != null) {
            int viewId = AppConstants.DRAWER_NOTIFICATION_POSITION;
            drawerView.removeView(viewId);
            drawerView.addView(viewId, new DrawerNotificationItem(CampaignDetailsActivity.this, 8, this, inAppNotifcationCount));


        }

    }


    /**
     * Every return hides the loader first. Codes 70 and 69 reload saved methods; 8101 needs
     * RESULT_OK and a SUCCESS result to finish the card donation; the credential code needs
     * RESULT_OK to submit. Any other code with RESULT_OK, such as 76, 77 or 65, fetches payment
     * methods again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideLoading();

        if (requestCode == 70 || requestCode == 69) {
            refreshPaymentOptions();
        } else if (requestCode == 302) {//Returned from recurring payment editing

            if (data != null) {
                data.hasExtra("SUB_CANCELLED");
            }
        } else if (requestCode == 8101 && resultCode == RESULT_OK) {//When redirect from 3ds url


            // A missing result extra does nothing, and any value other than SUCCESS shows the
            // default error.
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    submitDonation();
                } else {
                    showErrorDialog(this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            Boolean.TRUE,
                            0,
                            false, 0, false);
                }


            }


        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitPayment();
            }
        } else if (resultCode == RESULT_OK) {
            fetchPaymentOptions(true);
        }

    }

    /**
     * Same routing as onBackClicked: DashboardActivity when requestId is set, RESULT_OK otherwise.
     */
    @Override
    public void onBackPressed() {

        if (!requestId.equalsIgnoreCase("")) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }


    /**
     * Order matters here. bindViews supplies views and adapters before any listener attaches, and
     * the campaign source is read before updateCampaignView. Saved methods appear at once from
     * preferences before fetchPaymentOptions starts the network chain, and fetchCampaign runs
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_details_activity);
        bindViews();


        // Both steps start collapsed to match stepOneExpanded and stepTwoExpanded being false.
        campaignDetailsLayout.setVisibility(View.GONE);
        stepOneLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
        stepTwoContentLayout.setVisibility(View.GONE);
        stepTwoLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));

        stepOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStepOne();
            }
        });
        stepTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStepTwo();
            }
        });

        // The full donor list, like the recurring payment editor below, receives campaign under
        // DATA.
        showMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampaignDetailsActivity.this, CampaignAllDonorsActivity.class);
                intent.putExtra("DATA", campaign);
                startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a plain-text share from the language-specific invite template in
                // preferences, replacing <name> with the campaign name; the same text is also the
                // chooser title. Here the language is read fresh from preferences, with default
                // 15, rather than from the field.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
                String inviteMessage = "";
                if (selectedLanguage == 16) {
                    inviteMessage = preferences.getString("donation_user_invite_si", "");
                    inviteMessage = inviteMessage.replace("<name>", campaign.getNameSi());

                } else if (selectedLanguage == 17) {
                    inviteMessage = preferences.getString("donation_user_invite_ta", "");
                    inviteMessage = inviteMessage.replace("<name>", campaign.getNameTa());

                } else {
                    inviteMessage = preferences.getString("donation_user_invite_en", "");
                    inviteMessage = inviteMessage.replace("<name>", campaign.getNameEn());

                }

                shareIntent.putExtra(Intent.EXTRA_TEXT, "" + inviteMessage);
                startActivity(Intent.createChooser(shareIntent, inviteMessage));

            }
        });

        editRecurringPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampaignDetailsActivity.this, CharityDetailsRecurringPaymentActivity.class);
                intent.putExtra("DATA", campaign);
                startActivityForResult(intent, 302);
            }
        });


        // Picking an account clears the card selection and picking a card clears the account
        // selection, so only one list shows a selection and selectedPaymentOption matches it.
        payAccountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard paymentCard, int position) {
                selectedPaymentOption = paymentCard;
                payAccountsAdapter.setSelectedPosition(position);
                payAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();
                updateSubmitButton();
            }

            @Override
            public void onPaymentAction(PaymentCard paymentCard, int position) {

            }
        });


        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard paymentCard, int position) {
                selectedPaymentOption = paymentCard;
                payAccountsAdapter.setSelectedPosition(-1);
                payAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(position);
                cardsAdapter.notifyDataSetChanged();

                updateSubmitButton();
            }
        });

        // The campaign type, admin flag and join status decide the route: public campaigns, admins
        // and joined members (status 2) go through confirmSecurity, pending members (status 1) of a
        // private campaign get nothing, and any other status sends a join request.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!campaign.isAdmin() && campaign.getType() == 1) {
                    if (campaign.getJoinRequestStatus() == 1) { //Pending Approval

                    } else if (campaign.getJoinRequestStatus() == 2) {//Approved
                        confirmSecurity();
                    } else if (campaign.getJoinRequestStatus() == 3) {
                        submitYourName();
                    } else if (campaign.getJoinRequestStatus() == 4) {
                        submitYourName();
                    } else {
                        submitYourName();
                    }
                } else {
                    confirmSecurity();
                }
            }
        });


        // The drawer menu goes into container_view without being added to the back stack.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // Campaign source, first match wins: a full Fundraiser in DATA, a Notification whose
        // reference id becomes requestId, or deep-link JSON stored in preferences.
        if (getIntent().hasExtra("DATA")) {
            this.campaign = (Fundraiser) getIntent().getSerializableExtra("DATA");
        } else if (getIntent().hasExtra("NOTIFICATION_DATA")) {
            this.notificationData = (Notification) getIntent().getSerializableExtra("NOTIFICATION_DATA");
            requestId = notificationData.getReferenceId();
        } else if (getIntent().hasExtra("CAMPAIGN_DEEPLINK_DATA")) {
            try {
                // requestId comes from the stored JSON, and the entry is removed and committed
                // after reading so it is used only once. A parse failure leaves requestId empty
                // and the entry in place.
                JSONObject obj = new JSONObject(preferences.getString("CAMPAIGN_DEEPLINK_DATA", ""));
                requestId = obj.getString("requestId");
                preferencesEditor.remove("CAMPAIGN_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (Exception e) {

            }

        }


        setupNavigationDrawer(drawerView, drawerLayout);

        updateCampaignView();


        setKeyboardVisibilityListener(this);
        setupInputListeners();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Saved methods fill the lists immediately; fetchPaymentOptions then starts the
        // ForeignCardsJob chain that ends in the GroupList handler.
        refreshPaymentOptions();
        fetchPaymentOptions(true);

        fetchCampaign();

    }

    /**
     * Handles the session result for the card path. On SUCCESS, the session, order and transaction
     * ids are kept and ThreeDSWebViewActivity starts with request code 8101, whose result
     * onActivityResult handles. On failure, the order id text serves as the error message unless
     * it is null, empty or "null".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult event) {

        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            orderId = event.getOrderId();
            transactionId = event.getTransactionId();

            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);

            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(intent, 8101);


        } else {
            showErrorDialog(CampaignDetailsActivity.this,
                    null,
                    event.getOrderId() != null && !event.getOrderId().equalsIgnoreCase("") && !event.getOrderId().equalsIgnoreCase("null") ? event.getOrderId() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    Boolean.TRUE,
                    0,
                    false, 0, false);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        super.onDestroy();
    }


    /**
     * Moves the chain on to FetchBanksJob through fetchBankAccounts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJob(GetAllBankAccountsWebJobCompletedEvent event) {

        hideLoading();
        fetchBankAccounts();
    }


    /**
     * Only a SUCCESS name replaces campaign with a new Fundraiser parsed from the body. Parse
     * errors are swallowed, leaving the previous campaign and view in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignFromRequestIdWebJobCompletedEvent(NamedBody event) {

        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {

                campaign = new Fundraiser().parseJson(event.getBody());

                updateCampaignView();
            } catch (Exception e) {


            }
        }

    }

    /**
     * SUCCESS continues the chain with fetchForeignCards; anything else shows the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(JsonText event) {
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchForeignCards();
        } else {

            hideLoading();
            showErrorDialog(CampaignDetailsActivity.this,
                    null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    Boolean.FALSE,
                    0,
                    false, 0, false);
        }
    }

    /**
     * SUCCESS opens the result screen. Otherwise the returned text is shown when it is non-empty
     * and not "null", or else the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDonateToCharityCompletedWebJobEvent(Pair2 event) {

        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {

            if (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) {
                showErrorDialog(CampaignDetailsActivity.this,
                        null,
                        event.getValue(),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        Boolean.TRUE,
                        0,
                        false, 0, false);
            } else {
                showErrorDialog(CampaignDetailsActivity.this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        Boolean.TRUE,
                        0,
                        false, 0, false);
            }
        }
    }

    /**
     * SUCCESS switches the screen to pending approval without fetching the campaign again: the
     * name field is hidden and the button is disabled with the pending text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRequestToJoinCampaignCompletedWebJobEvent(TextPairC event) {

        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {

            yourNameLayout.setVisibility(View.GONE);


            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));

            submitButton.setText(getString(R.string.pending_approval));


        } else {


            if (event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null")) {

                showErrorDialog(CampaignDetailsActivity.this,
                        null,
                        event.getBody(),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        Boolean.TRUE,
                        0,
                        false, 0, false);
            } else {
                showErrorDialog(CampaignDetailsActivity.this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        Boolean.TRUE,
                        0,
                        false, 0, false);
            }
        }
    }


    /**
     * Any Throwable from the EventBus call is swallowed, so onStart always completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {

            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Takes payment for either posting a new classified (intent extras "CATEGORY" and "DATA") or
 * extending an existing one ("EXTEND_DATA"), letting the user choose one payment method across
 * bulk-posting credit, saved cards and saved accounts. onCreate wires the three lists so a single
 * selectedItem is shared between them, then enqueues CardListJob. Completion events from the
 * EventBus lead through loadUserCards to populatePackages, which fills the lists and picks a
 * default. The pay button passes through password or device-credential checks, then
 * submitSelectedPayment. New posts upload their images one at a time, then either post with bulk
 * credit or open a payment session and a ThreeDSWebViewActivity, whose result triggers the final
 * post or extend job and then PaymentResultActivity.
 */
package com.zenvinix.mobile.activity;

import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter6;
import app.adapters.PaymentMethodAdapter7;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.AddShopResult;
import app.events.LabelValue2;
import app.events.LoanImageUploadEvent;
import app.events.NamedAccountList;
import app.events.ObjectWithLabel;
import app.events.PaySessionResult;
import app.events.PostClassifiedExtendEvent;
import notification.NotificationHelper;
import app.jobs.CardListJob;
import app.jobs.ClassifiedExtendJob;
import app.jobs.CreateMpgPaySessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.PostClassifiedJob;
import app.jobs.PurchasedPackagesJob;
import app.jobs.UploadClassifiedImageJob;
import app.model.AccountInfo;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import app.model2.Category;
import app.model2.CategoryStats;
import app.model2.Classified;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Many of the implemented listener callbacks are left empty; the ones with bodies are
 * onBackClicked, onDrawerClicked, onPasswordEntered and onNotificationsUpdated.
 */
public class ClassifiedsPaymentActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolder;
    public static final String TAG = ClassifiedsPaymentActivity.class.getSimpleName();
    private RelativeLayout addAccountLayout;
    private RecyclerView cardsRecycler;
    private RecyclerView payAccountsRecycler;
    private PaymentMethodAdapter cardsAdapter;
    private PaymentMethodAdapter7 accountsAdapter;
    private RecyclerView addressesRecycler;
    private LinearLayout backLayout;
    private PaymentMethodAdapter6 addressAdapter;
    private RelativeLayout addAddressLayout;
    private RelativeLayout addCardLayout;
    /**
     * Both lists are replaced in populatePackages with whatever CryptoUtils reads back from
     * preferences, so their initial empty values only matter before the first package event.
     */
    private ArrayList<PaymentCard> cards = new ArrayList<>();
    private ArrayList<PaymentCard> accounts = new ArrayList<>();
    private CustomFontButton addShopButton;
    /**
     * The one payment choice shared by all three adapters; every selection path sets it and resets
     * the other two adapters to position -1, and updatePayButtonState enables paying only while it
     * is non-null.
     */
    private PaymentCard selectedItem;
    private CustomFontTextView amountText;
    private CustomFontTextView mainTitleText;
    private CustomFontTextView titleText;
    private AppCompatCheckBox feeCheckBox;
    private LinearLayout bulkPostingsLayout;
    private RelativeLayout accountsLayout;
    /**
     * Exactly one of category and extendData is set in onCreate; throughout the class, extendData
     * == null is the test that selects the new-post path over the extension path.
     */
    private Category category;
    private Classified extendData;
    private String pendingToken;

    /**
     * Backs the bulk-posting list; populatePackages rebuilds it and adds at most one entry.
     */
    private ArrayList<PaymentCard> summaryItems = new ArrayList<>();
    private LinearLayout serviceFeeLayout;

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * These three start empty and are filled only by a successful PaySessionResult, so the bulk
     * and account jobs send empty order and transaction ids unless a session has already run.
     */
    private String sessionId = "";
    private String orderId = "";
    private String transactionId = "";
    private String pendingValue = "";
    /**
     * Parsed from the "DATA" extra; if parsing fails it stays an empty object, and its "images"
     * value is read as a comma-separated list of image paths.
     */
    private JSONObject classifiedData = new JSONObject();
    /**
     * Upload progress for a new post: imageUrls is the split list, imageIndex the next entry to
     * send, uploadedCount the successes so far, and uploadedImages the comma-joined names returned
     * by the server.
     */
    private List<String> imageUrls;
    private String uploadedImages = "";
    private int uploadedCount;
    private int imageIndex = 0;

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {

    }

    @Override
    public void onPositive(int tag, boolean extra) {

    }

    @Override
    public void onNegative(int tag, boolean extra) {

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Rebuilds all lists from the package list and picks a default choice in this priority: the
     * bulk entry for a new post with packages, else the default account when extending, else the
     * first saved card. The pay button label and state are then refreshed.
     */
    private void populatePackages(ArrayList<CategoryStats> packages) {

        cards = CryptoUtils.getSavedCards(preferences);
        accounts = CryptoUtils.getSavedAccounts(preferences);
        summaryItems = new ArrayList<>();

        // The bulk list is emptied first so a reload never shows a stale entry while summaryItems
        // is rebuilt.
        addressAdapter.setItems(new ArrayList<>());
        addressAdapter.notifyDataSetChanged();

        PaymentCard bulkCard = new PaymentCard();
        bulkCard.setBulkPosting(true);
        // A bulk entry appears only for a new post with at least one package; extensions never get
        // one because the bulk section is hidden for them.
        if (extendData == null && packages != null && packages.size() > 0) {
            int remainingCount = 0;
            // Counts one per package, so the value equals packages.size(); for 3 packages the
            // entry shows 3 available postings.
            for (CategoryStats stats : packages) {
                remainingCount++;
            }
            bulkCard.setAvailableBulkPostingsCount(remainingCount);
            summaryItems.add(bulkCard);
        }

        if (packages != null && packages.size() > 0) {
            // Select the first bulk posting entry, if one was added
            for (PaymentCard summaryItem : summaryItems) {
                // The loop body runs at most once. When extending with packages present,
                // summaryItems is empty, so nothing is selected here and the account and card
                // branches below are skipped.
                selectedItem = summaryItem;
                addressAdapter.setSelectedPosition(0);
                addressAdapter.notifyDataSetChanged();
                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();
                break;
            }
        } else if (extendData != null && accounts.size() > 0) {
            // i tracks the list position so the accounts adapter highlights the default account;
            // if no account is marked default, no selection is made.
            int i = 0;
            for (PaymentCard card : accounts) {
                if (card.isDefault()) {
                    selectedItem = card;
                    addressAdapter.setSelectedPosition(-1);
                    addressAdapter.notifyDataSetChanged();
                    accountsAdapter.setSelectedPosition(i);
                    accountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(-1);
                    cardsAdapter.notifyDataSetChanged();
                    break;
                }
                i++;
            }
        } else if (cards.size() > 0) {
            // The break means this takes the first saved card, which is shown at position 0.
            for (PaymentCard card : cards) {
                selectedItem = card;
                addressAdapter.setSelectedPosition(-1);
                addressAdapter.notifyDataSetChanged();
                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(0);
                cardsAdapter.notifyDataSetChanged();
                break;
            }
        }

        // Items are set after the selection positions, so each adapter is refreshed with both its
        // list and its highlighted index.
        addressAdapter.setItems(summaryItems);
        addressAdapter.notifyDataSetChanged();

        cardsAdapter.setItems(cards);
        cardsAdapter.notifyDataSetChanged();

        serviceFeeLayout.setVisibility(View.GONE);
        // The acknowledgement text is built even though its layout is hidden, embedding the fixed
        // amount "50" and the name of the chosen method.
        feeCheckBox.setText(String.format(getString(R.string.service_fee_acknowledgement), "50", CryptoUtils.getPaymentMethodName(selectedItem, ClassifiedsPaymentActivity.this)));

        if (extendData == null) {
            // "%.0f" with Locale.ENGLISH rounds to whole units with Latin digits whatever the
            // device locale, for example a fee of 1499.6 shows as "1500".
            addShopButton.setText(getString(R.string.pay) + " " + getString(R.string.lkr) + " " + String.format(Locale.ENGLISH,"%.0f", category.getListingFeeAmount()));
        } else {
            addShopButton.setText(getString(R.string.pay) + " " + getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", extendData.getClassifiedCategory().getExtendingFeeAmount()));
        }

        updatePayButtonState();
    }

    /**
     * Only status, receiverMobile and isPhoneFormatCorrect reach the intent; the other parameters
     * are ignored. onActivityResult has no branch for request code 65, so returning from the
     * result screen triggers nothing here.
     */
    private void openBulkPostingResult(boolean status, String productName, String receiverMobile, String receiverName, boolean isPhoneFormatCorrect, Object redeemItem) {
        Intent i = new Intent(ClassifiedsPaymentActivity.this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", status);
        i.putExtra("action", "-2008");
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber", receiverMobile);
        i.putExtra("productType", "-2008");
        i.putExtra("shouldSaveContact", isPhoneFormatCorrect);
        i.putExtra("goBackToDashboard", true);
        startActivityForResult(i, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Same as openBulkPostingResult but with its own action code, and it first clears
     * "freePostAvailable" with commit, which writes synchronously before the result screen starts.
     */
    private void openExtendResult(boolean status, String productName, String receiverMobile, String receiverName, boolean isPhoneFormatCorrect, Object redeemItem) {
        Intent i = new Intent(ClassifiedsPaymentActivity.this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", status);
        i.putExtra("action", "-2009");
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber", receiverMobile);
        i.putExtra("productType", "-2009");
        i.putExtra("shouldSaveContact", isPhoneFormatCorrect);
        i.putExtra("goBackToDashboard", true);
        preferencesEditor.putBoolean("freePostAvailable", false);
        preferencesEditor.commit();
        startActivityForResult(i, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * The security option 1 path shows the password dialog and continues in onPasswordEntered.
     * Otherwise the device credential screen is used, and onActivityResult continues only on
     * RESULT_OK. Without a secure lock screen paying is refused, and if
     * "delete_all_payment_options_for_user" is set a DeleteAllPaymentMethodsJob is queued first.
     */
    private void verifySecurityBeforePay() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment =
                    EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager kService = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (kService.isKeyguardSecure()) {
                Intent intent = kService.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    DeleteAllPaymentMethodsJob remoteJob = new DeleteAllPaymentMethodsJob();
                    jobManager.addJobInBackground(remoteJob);
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null,
                        false, 0, false, 0L, false);
            }
        }
    }

    /**
     * A new post always starts by uploading images from index 0, with the counters reset so a
     * retry resends every image. The chain continues in onLoanImageUploadWebJobCompletedEvent. A
     * missing "images" key is caught silently, so nothing happens and no loading indicator is
     * shown.
     */
    private void submitSelectedPayment() {
        if (extendData == null) {
            uploadedImages = "";
            try {
                uploadedCount = 0;
                imageIndex = 0;
                imageUrls = Arrays.asList(classifiedData.getString("images").split(","));
                uploadImage(imageUrls.get(imageIndex));
            } catch (Exception e) {

            }
        } else {
            if (selectedItem.isBulkPosting()) {
                // An extension paid with bulk credit sends type "2" with "0" as the instrument id;
                // an account sends "3" with the account id. Both reuse whatever orderId and
                // transactionId hold.
                jobManager.addJobInBackground(new ClassifiedExtendJob("" + extendData.getId(), "2", "0", orderId, transactionId));
            } else if (selectedItem.isAccount()) {
                jobManager.addJobInBackground(new ClassifiedExtendJob("" + extendData.getId(), "3", "" + selectedItem.getAccountDetails().getId(), orderId, transactionId));
            } else {
                submitPaymentRequest();
            }
        }
    }

    /**
     * When offline the chain stops with a snackbar, leaving uploadedCount short of the list size;
     * the next pay attempt starts over.
     */
    private void uploadImage(String imageUrl) {
        if (requiresNetwork()) {
            showLoading();
            UploadClassifiedImageJob remoteJob = new UploadClassifiedImageJob(imageUrl, 0);
            jobManager.addJobInBackground(remoteJob);
        } else {
            showSnackbar(cardsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void submitClassifiedPost() {
        showLoading();
        // Bulk credit posts immediately with the uploaded image names. Any other choice must be a
        // card here, because the accounts section is hidden for new posts, so it goes through a
        // payment session.
        if (selectedItem.isBulkPosting()) {
            jobManager.addJobInBackground(new PostClassifiedJob(classifiedData.toString(), 2 + "", category.getId() + "", "0", orderId, transactionId, uploadedImages));
        } else {
            submitPaymentRequest();
        }
    }

    private void submitPaymentRequest() {
        showLoading();
        String serviceFee;
        if (extendData == null) {
            // The amount is built by string concatenation of the fee, so 1500.0 becomes "1500.0",
            // unlike the rounded "%.0f" label on the button.
            serviceFee = category.getListingFeeAmount() + "";
        } else {
            serviceFee = extendData.getClassifiedCategory().getExtendingFeeAmount() + "";
        }
        // The session result arrives as a PaySessionResult in
        // onCreateAndUpdateSessionFMTWebJobCompletedEvent.
        jobManager.addJobInBackground(new CreateMpgPaySessionJob(serviceFee + "", "LKR", selectedItem.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL));
    }

    @Override
    public void onPasswordCancelled(Boolean fromUpdate) {

    }

    @Override
    public void onPasswordEntered(String password, Boolean fromUpdate) {
        // The entered password is kept in pendingToken before the payment continues.
        this.pendingToken = password;
        submitSelectedPayment();
    }

    /**
     * The enabled state depends only on selectedItem, so although the fee checkbox listener calls
     * this method, the checkbox itself never changes the outcome.
     */
    private void updatePayButtonState() {
        if (selectedItem != null) {
            addShopButton.setEnabled(true);
            addShopButton.setBackground(ContextCompat.getDrawable(ClassifiedsPaymentActivity.this, R.drawable.round_button_blue));
        } else {
            addShopButton.setEnabled(false);
            addShopButton.setBackground(ContextCompat.getDrawable(ClassifiedsPaymentActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * selectedCardId is not read, and loadStored only decides whether to show the loading
     * indicator; the caller passes true right after hiding it.
     */
    private void loadUserCards(boolean loadStored, int selectedCardId) {
        if (requiresNetwork()) {
            PurchasedPackagesJob job = new PurchasedPackagesJob();
            jobManager.addJobInBackground(job);
            if (!loadStored) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(addressesRecycler, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onNotificationsUpdated() {
        String notificationsJson = preferences.getString("in_app_notifications", "");
        int numberOfItems = 0;
        // The length guard keeps an empty string from counting as one item, since splitting ""
        // yields a single empty element. For example "a\n \nb" gives 2.
        if (notificationsJson.length() > 0) {
            List<String> notifications = Arrays.asList(notificationsJson.split("\n \n"));
            numberOfItems = notifications.size();
        }

        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            // The count is passed in a new DrawerNotificationItem at
            // NOTIFICATIONS_DRAWER_POSITION, and only when the drawer view exists.
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, ClassifiedsPaymentActivity.this, numberOfItems));
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It shows a banner with the profile
     * address or the new account name depending on the payload type; other payloads are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate updatedProfile = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(cardsRecycler, ClassifiedsPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, updatedProfile.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo newAccount = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(cardsRecycler, ClassifiedsPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, newAccount.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCodes, int resultCodes, Intent dataValue) {
        super.onActivityResult(requestCodes, resultCodes, dataValue);
        // Request code 301 is ignored entirely. Codes 3001 (bulk package purchase) and 76 (add
        // card) reload the card list whatever the result code, which restarts the chain that ends
        // in populatePackages.
        if (requestCodes != 301) {
            if (requestCodes == 3001) {
                showLoading();
                CardListJob remoteJob = new CardListJob();
                jobManager.addJobInBackground(remoteJob);
            } else if (requestCodes == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
                if (resultCodes == Activity.RESULT_OK) {
                    submitSelectedPayment();
                }
            } else if (requestCodes == 8101) {
                if (resultCodes == Activity.RESULT_OK) {
                    if (dataValue.hasExtra("result")) {
                        if (dataValue.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            showLoading();
                            if (extendData == null) {
                                jobManager.addJobInBackground(new PostClassifiedJob(classifiedData.toString(), 1 + "", category.getId() + "", selectedItem.getCardId(), orderId, transactionId, uploadedImages));
                            } else {
                                jobManager.addJobInBackground(new ClassifiedExtendJob("" + extendData.getId(), "1", selectedItem.getCardId(), orderId, transactionId));
                            }
                        } else {
                            showErrorDialog(ClassifiedsPaymentActivity.this, null,
                                    getString(R.string.default_error_message),
                                    getResources().getString(R.string.ok), null, null, true,
                                    0, false, 0L, false);
                        }
                    }
                }
            } else if (requestCodes == 76) {
                showLoading();
                CardListJob remoteJob = new CardListJob();
                jobManager.addJobInBackground(remoteJob);
            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each success appends the returned name, so "a.jpg" then "b.jpg" gives "a.jpg,b.jpg". When
     * uploadedCount reaches the list size the post is submitted; otherwise the next index is
     * uploaded. A failure hides loading and stops the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImages = uploadedImages.equalsIgnoreCase("") ? event.getImageName() : uploadedImages + "," + event.getImageName();
            uploadedCount++;
            imageIndex++;
            if (imageUrls.size() == uploadedCount) {
                submitClassifiedPost();
            } else {
                uploadImage(imageUrls.get(imageIndex));
            }
        } else {
            hideLoading();
            showSnackbar(cardsRecycler, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classifieds_payment_activity);
        // The returned language value is discarded.
        preferences.getInt("SELECTED_LANGUAGE", 15);
        bulkPostingsLayout = findViewById(R.id.llBulkPostings);
        accountsLayout = findViewById(R.id.llAccounts);
        addAccountLayout = findViewById(R.id.rlAddNewAccount);
        payAccountsRecycler = findViewById(R.id.rvPayAccounts);
        mainTitleText = findViewById(R.id.tvMainTitle);
        titleText = findViewById(R.id.tvTitle);
        feeCheckBox = findViewById(R.id.feeCheckBox);
        serviceFeeLayout = findViewById(R.id.llServiceFee);
        serviceFeeLayout.setVisibility(View.GONE);
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePayButtonState();
            }
        });

        addShopButton = findViewById(R.id.btnAddShop);
        addCardLayout = findViewById(R.id.rlAddNewCard);

        // The add-account row is shown only when ADD_ACCOUNTS_ENABLED is set; its launch uses
        // request code 77.
        if(preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)){
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isScreenLockSet()) {
                        Intent i = new Intent(ClassifiedsPaymentActivity.this, AddBankAccountCargillsActivity.class);
                        i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        startActivityForResult(i, 77);
                    }
                }
            });
        }else {
            addAccountLayout.setVisibility(View.GONE);
        }

        if(preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)){
            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read again at click time, so if it was cleared after onCreate
                    // the user sees the card-adding-disabled dialog instead of the add card
                    // screen.
                    if(preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)){
                        if (isScreenLockSet()) {
                            Intent i = new Intent(ClassifiedsPaymentActivity.this, AddCargillsCardActivity.class);
                            i.putExtra("AMOUNT", "1");
                            startActivityForResult(i, 76);
                        }
                    }else {
                        showErrorDialog(ClassifiedsPaymentActivity.this, "",
                                getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok), "", null,
                                false, 0, false, 0L, false);
                    }
                }
            });
        }else {
            addCardLayout.setVisibility(View.GONE);
        }

        addAddressLayout = findViewById(R.id.rlAddNewAddress);
        cardsRecycler = findViewById(R.id.rvCards);
        // Returning from the bulk package purchase uses request code 3001, which reloads the lists
        // in onActivityResult.
        addAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ClassifiedsPaymentActivity.this, ClassifiedsPurchaseBulkPackageActivity.class);
                startActivityForResult(i, 3001);
            }
        });
        addressesRecycler = findViewById(R.id.rvAddresses);
        addressesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        addressAdapter = new PaymentMethodAdapter6(ClassifiedsPaymentActivity.this, false);

        // Unlike the accounts listener, this one does not call updatePayButtonState itself.
        addressAdapter.setClickListener(new PaymentMethodAdapter6.PaymentMethodSelectListener() {
            @Override
            public void onItemSelected(PaymentCard payee, int index) {
                selectedItem = payee;
                addressAdapter.setSelectedPosition(index);
                addressAdapter.notifyDataSetChanged();
                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();
            }
        });
        addressesRecycler.setAdapter(addressAdapter);

        amountText = findViewById(R.id.tvAmount);
        // Every payment starts with the security check, never directly with the submit methods.
        addShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifySecurityBeforePay();
            }
        });
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backLayout = findViewById(R.id.btnBack);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);
        setKeyboardVisibilityListener(ClassifiedsPaymentActivity.this);
        // Paired with the unregister in onDestroy, so the receiver lives for the whole activity
        // lifetime, not just while visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        cardsRecycler.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));

        // All three adapters must exist before any list event arrives, because populatePackages
        // and each selection listener update all of them.
        cardsAdapter = new PaymentMethodAdapter(ClassifiedsPaymentActivity.this, false);

        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard card, int fromIndex) {
                selectedItem = card;
                addressAdapter.setSelectedPosition(-1);
                addressAdapter.notifyDataSetChanged();
                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(fromIndex);
                cardsAdapter.notifyDataSetChanged();
            }
        });
        cardsRecycler.setAdapter(cardsAdapter);

        payAccountsRecycler.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        accountsAdapter = new PaymentMethodAdapter7(this, false);
        payAccountsRecycler.setAdapter(accountsAdapter);

        accountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard card, int fromIndex) {
                selectedItem = card;
                addressAdapter.setSelectedPosition(-1);
                addressAdapter.notifyDataSetChanged();
                accountsAdapter.setSelectedPosition(fromIndex);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();
                updatePayButtonState();
            }

            @Override
            public void onPaymentAction(PaymentCard card, int action) {

            }
        });

        // A new post hides the accounts section and reads the listing fee; an extension hides the
        // bulk section and reads the extending fee from the classified's category. If the intent
        // has neither extra, both category and extendData stay null.
        if (getIntent().hasExtra("CATEGORY")) {
            accountsLayout.setVisibility(View.GONE);
            category = (Category) getIntent().getSerializableExtra("CATEGORY");
            try {
                classifiedData = new JSONObject(getIntent().getStringExtra("DATA"));
                titleText.setText(classifiedData.getString("title"));
            } catch (Exception e) {

            }

            amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH,"%.0f", category.getListingFeeAmount()));
        } else if (getIntent().hasExtra("EXTEND_DATA")) {
            accountsLayout.setVisibility(View.VISIBLE);
            extendData = (Classified) getIntent().getSerializableExtra("EXTEND_DATA");
            bulkPostingsLayout.setVisibility(View.GONE);
            mainTitleText.setText(getString(R.string.extend_classified_for_one_week));
            titleText.setText(extendData.getTitle());
            amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH,"%.0f", extendData.getClassifiedCategory().getExtendingFeeAmount()));
        }
        // The index argument is not used; the method only makes the pay button visible.
        showPayButton(2);

        // Starts the load chain: CardListJob completion arrives as ObjectWithLabel, which calls
        // loadUserCards.
        showLoading();
        CardListJob remoteJob = new CardListJob();
        jobManager.addJobInBackground(remoteJob);
    }

    private void showPayButton(int fromIndex) {
        addShopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only SUCCESS rebuilds the lists; TEMPORARILY_UNAVAILABLE opens maintenance, and any other
     * status just hides loading and leaves the lists as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsGetBulkPostingPackagesWebJobCompletedEvent(NamedAccountList event) {
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            populatePackages(event.getAccounts());
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        }
    }

    /**
     * On success the stored marketplace cart key is removed before the result screen opens. A
     * server message that is null, empty or the literal "null" falls back to the default error
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceCheckoutCartWebJobCompletedEvent(LabelValue2 event) {
        hideLoading();
        if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
            preferencesEditor.commit();
            openBulkPostingResult(true, "", "", "", false, null);
        } else {
            showErrorDialog(ClassifiedsPaymentActivity.this, null,
                    event.getValue() != null
                            && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null") ? event.getValue() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, true,
                    0, false, 0L, false);
        }
    }

    /**
     * Handled like the cart event, with the same message fallback, but without clearing any stored
     * cart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openBulkPostingResult(true, "", "", "", false, null);
        } else {
            showErrorDialog(ClassifiedsPaymentActivity.this, null,
                    event.getMessage() != null
                            && !event.getMessage().equalsIgnoreCase("") && !event.getMessage().equalsIgnoreCase("null") ? event.getMessage() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, true,
                    0, false, 0L, false);
        }
    }

    /**
     * A successful extension goes to openExtendResult, which also clears the free-post flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedExtendWebJobCompletedEvent(PostClassifiedExtendEvent event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openExtendResult(true, "", "", "", false, null);
        } else {
            showErrorDialog(ClassifiedsPaymentActivity.this, null,
                    event.getMessage() != null
                            && !event.getMessage().equalsIgnoreCase("") && !event.getMessage().equalsIgnoreCase("null") ? event.getMessage() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, true,
                    0, false, 0L, false);
        }
    }

    /**
     * The session ids are kept in fields because the 8101 branch of onActivityResult sends them
     * with the final job. On failure the order id field doubles as the error text, with the same
     * null, empty and "null" fallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            orderId = event.getOrderId();
            transactionId = event.getTransactionId();
            Intent i = new Intent(ClassifiedsPaymentActivity.this, ThreeDSWebViewActivity.class);
            i.putExtra("sessionId", sessionId);
            i.putExtra("transactionId", transactionId);
            i.putExtra("orderId", orderId);
            i.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(i, 8101);
        } else {
            showErrorDialog(ClassifiedsPaymentActivity.this, null,
                    event.getOrderId() != null
                            && !event.getOrderId().equalsIgnoreCase("") && !event.getOrderId().equalsIgnoreCase("null") ? event.getOrderId() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, true,
                    0, false, 0L, false);
        }
    }

    /**
     * Marks the end of CardListJob and starts the package request without showing loading again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJob(ObjectWithLabel event) {
        hideLoading();
        loadUserCards(true, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed so that onStart always completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

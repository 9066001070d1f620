/*
 * Drives the screen for paying a foreign-currency transfer request that arrives through a link.
 * onCreate reads the rate, amount and fee from intent extras, takes a request id from a stored
 * deep-link JSON entry, binds the views and queues a bank-list job. Job results arrive through
 * EventBus subscribers that are registered from onStart to onStop. The bank list comes first, then
 * the request details, which fill in the amount, payee, note and bank and re-check the Next
 * button. Next builds one transfer entry, applies USD fee tiers and opens the payment screen.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FetchBanksJob;
import app.jobs.Sm2slRequestJob;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import app.events.GroupList;
import app.events.JsonEntryD;

import app.callback.DrawerNotificationItem;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;

import app.config.AppConstants;
import app.config.CryptoUtils;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bank;
import app.model.ExchangeRate;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.TransferAccount;
import app.model.TransferFee;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

/**
 * Acts as listener for the drawer, tab, image-source, password-dialog, keyboard and payment-method
 * callbacks; several of these are left empty here.
 */
public class ForeignFundTransferPayLinkActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener,PaymentMethodsFragment.Listener {

    private static final String TAG = ForeignFundTransferPayLinkActivity.class.getSimpleName();

    /**
     * Replaced as a whole by the bank-list event, so selectBankByCode finds nothing until that
     * event has arrived.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    /**
     * While this is null the Next button stays disabled, because updateNextButton requires a bank.
     */
    private Bank selectedBank;
    /**
     * Copied into the flag of the transfer entry built on Next.
     */
    private boolean isDiscounted;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private String accountNumber;
    private String payerName;
    /**
     * Kept as text and parsed with Double.parseDouble on Next. The request details overwrite it
     * with a double's string form, so 25 becomes "25.0".
     */
    private String amount = "0";
    private String payerUsername = "";
    private JSONObject transferData = null;
    private double requestAmount;


    public TextInputLayout noteLayout;
    public LinearLayout errorLayoutOne;
    public LinearLayout errorLayoutTwo;
    private String note = "";
    /**
     * Empty means no request link: fetchPayRequestDetails does nothing, and back navigation
     * returns a result instead of opening the dashboard.
     */
    private String payRequestId = "";
    public TextInputLayout requestersNoteLayout;
    private CustomFontButton nextButton;

    private CustomFontTextView titleView;
    private final boolean isRedoRequest = false;
    private final double defaultAmount = 0;
    private final double baseFee = 0;
    private final int defaultCount = 0;

    private ForeignCashTransfer resendData;


    private ExchangeRate exchangeRate;
    private double fee;
    /**
     * Overwritten in onCreate from an int preference that defaults to 1000, so 500 only holds
     * before onCreate runs.
     */
    private double totalLimit = 500;
    /**
     * Holds at most one entry, because the Next handler either adds the first entry or overwrites
     * slot 0.
     */
    private ArrayList<TransferAccount> transferList = new ArrayList<>();
    private ArrayList<ForeignCashTransfer> resendDataList = new ArrayList<>();
    private final ArrayList<TransferFee> feeTiers = new ArrayList<>();
    /**
     * When true, leaving the screen opens the dashboard instead of returning a result to the
     * caller.
     */
    private boolean fromSplash = false;

    /**
     * Runs only when the intent carries the marker extra. The stored entry is removed after it
     * parses, so it is consumed once; if parsing throws, the removal is skipped and the entry
     * stays.
     */
    private void consumeDeepLinkData() {
        if (getIntent().hasExtra("PAYME_DEEPLINK_DATA")) {
            try {
                JSONObject data = new JSONObject(preferences.getString("PAYME_DEEPLINK_DATA", ""));



                preferencesEditor.remove("PAYME_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Queues the bank-list job. Its GroupList event reaches
     * onGetMoneyTransferBanksAutoFillWebJobCompletedEvent, which then asks for the request
     * details, so details always follow a loaded bank list. When offline, the snackbar is anchored
     * on nextButton, so that view must already be bound.
     */
    private void requestPayRequest(boolean showLoading) {
        if (requiresNetwork()) {
            if (showLoading) showLoading();
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The Sm2slRequestJob result comes back as a JsonEntryD event handled by
     * onGetSM2SLPayRequestWebJobCompletedEvent.
     */
    private void fetchPayRequestDetails() {
        if (!"".equals(payRequestId)) {
            jobManager.addJobInBackground(new Sm2slRequestJob(payRequestId));
        }
    }

    /**
     * With tag false the transaction is not added to the back stack, so Back will not undo it.
     * Exceptions from the commit are printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int container, boolean tag, String tagString) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (tag) {
                ft.addToBackStack(tagString);
            }
            ft.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initDefaults() {
    }

    /**
     * Returns true for every input, so only the bank selection decides whether Next is enabled.
     */
    private boolean isNoteValid(TextInputLayout noteLayout) {
        return true;
    }


    /**
     * When the stored option is 1, the app's own password dialog is shown. Otherwise the system
     * keyguard confirmation starts, and its outcome returns to onActivityResult under
     * DEVICE_CREDENTIAL_REQUEST_CODE. Without a secure lock screen, stored payment methods may be
     * queued for deletion when the preference flag is set, and a blocking error dialog is shown.
     */
    private void requireDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();

            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                this.startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Swaps both the enabled state and the background drawable, so the button's look always
     * matches whether it can be tapped.
     */
    public void updateNextButton() {
        boolean isBankSelected = selectedBank != null;
        boolean validNote = isNoteValid(noteLayout);

        if (validNote && isBankSelected) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }


    /**
     * Compares each bank code with the decimal text of the id, ignoring case, so 7010 matches
     * "7010" but not "07010". The loop does not stop at a match, so the last matching bank wins.
     */
    public void selectBankByCode(int bankId) {
        for (Bank bank : banks) {
            if (bank.getBankCode().equalsIgnoreCase("" + bankId)) {
                selectedBank = bank;
                updateNextButton();
            }
        }
    }

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {
        updateNextButton();
    }

    /**
     * The identity comparison holds while payRequestId still holds its initial literal. Any id
     * read from the deep link makes it false and sends the user to the dashboard.
     */
    @Override
    public void onBackClicked() {
        if (payRequestId == "" && !fromSplash) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, so the layout is expected to place the drawer on
        // that side.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordCancelled(Boolean canCancelable) {

    }

    @Override
    public void onPasswordEntered(String accountPassword, Boolean addingAddbankUser) {
        note = accountPassword;
    }

    @Override
    public void confirmPayment(PaymentCard selectedPaymentCard, String promoCode, double amount) {
        // Ignores the card, promo code and amount and only starts the device-security check.
        requireDeviceSecurity();
    }

    @Override
    public void showAddCard() {
        // Stops early when no screen lock is set. Otherwise it opens the add-card screen with a
        // fixed amount of "1", marks the card as foreign and uses request code 101.
        if (!isScreenLockSet())
            return;


        Intent intent = new Intent(this, AddCargillsCardActivity.class);
        intent.putExtra("AMOUNT", "1");
        intent.putExtra("isAddingForeignCard", true);
        startActivityForResult(intent, 101);
    }

    @Override
    public void showAddAccount() {
        // Uses the same request code 101 as showAddCard, so a result cannot tell the two screens
        // apart by code.
        if (!isScreenLockSet())
            return;
        Intent i = new Intent(this, AddBankAccountCargillsActivity.class);
        i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(i, 101);

    }

    @Override
    public void onNotificationsUpdated() {
        // Counts entries split on "\n \n": "a\n \nb" gives 2, and an empty preference gives 0.
        String notificationsString = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationsString.length() > 0) {
            String notifications[] = notificationsString.split("\n \n");
            notificationCount = notifications.length;
        }

        if (drawerView != null) {
            // Replace the notification entry in the drawer with one showing the current count
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            // Removing the item at the shared position before adding keeps the drawer's item count
            // the same.
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notificationCount));
        }

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void applyPromo() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String response = AppConstants.RESPONSE_RESOLVE_STR;
    }

    @Override
    public void onBackPressed() {
        // Mirrors onBackClicked, so the hardware Back key and the toolbar back behave the same.
        if (payRequestId == "" && !fromSplash) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreign_fund_transfer_pay_link);

        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        if (getIntent().hasExtra("EXCHANGE_RATE")) {
            exchangeRate = (ExchangeRate) getIntent().getSerializableExtra("EXCHANGE_RATE");
        }

        if (getIntent().hasExtra("AMOUNT")) {
            amount = getIntent().getStringExtra("AMOUNT");
        }

        if (getIntent().hasExtra("FEE")) {
            fee = getIntent().getDoubleExtra("FEE", 0);
        }
        // Read as an int preference, so a fractional limit cannot be stored this way.
        totalLimit = preferences.getInt(AppConstants.foreign_mt_total_limit, 1000);

        // The entry is removed only after requestId is read. A missing key throws, the error is
        // swallowed, the entry stays, and payRequestId remains empty.
        if (getIntent().hasExtra("PAYME_USD_DEEPLINK_DATA")) {
            try {
                JSONObject data = new JSONObject(preferences.getString("PAYME_USD_DEEPLINK_DATA", ""));
                payRequestId = data.getString("requestId");
                preferencesEditor.remove("PAYME_USD_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (Exception exception) {
            }
        }

        titleView = findViewById(R.id.tvTitle);
        noteLayout = this.findViewById(R.id.tilEtNote);
        errorLayoutOne = this.findViewById(R.id.llError5);
        errorLayoutTwo = this.findViewById(R.id.llError8);
        requestersNoteLayout = this.findViewById(R.id.tilEtRequestersNote);
        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Placed without a back stack entry, so Back does not remove the drawer menu.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);


        // The extra is removed whether or not parsing succeeded, and a parse failure leaves
        // transferData null.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
            try {
                transferData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                Log.d(TAG, "newfundtransferRedo1: " + transferData);
            } catch (Exception e) {
            }
            getIntent().removeExtra("DATA");
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the transfer from the current field values when tapped, not from the
                // values present during onCreate.
                hideLoading();
                Bank bank = selectedBank;


                // The amount text must be numeric; both the default "0" and the value from the
                // request details are.
                double amount = Double.parseDouble(getAmount(ForeignFundTransferPayLinkActivity.this));

                String note = noteLayout.getEditText().getText().toString();
                String requestersNote = requestersNoteLayout.getEditText().getText().toString();

                ArrayList<TransferAccount> temp = new ArrayList<>();
                // The entry id is the list size before insertion: 0 on the first tap and 1 on
                // later taps, even though slot 0 is replaced.
                TransferAccount t = new TransferAccount(getTransferList(ForeignFundTransferPayLinkActivity.this).size(),
                        getPayerName(ForeignFundTransferPayLinkActivity.this),
                        getAccountNumber(ForeignFundTransferPayLinkActivity.this),
                        getPayerUsername(ForeignFundTransferPayLinkActivity.this), bank, amount, note,
                        requestersNote);
                t.setFlag(isDiscounted(ForeignFundTransferPayLinkActivity.this));
                // The first tap adds a new entry. Later taps overwrite slot 0 in the existing
                // list, so repeated taps never grow it.
                if (getTransferList(ForeignFundTransferPayLinkActivity.this).size() == 0) {
                    temp.add(t);
                } else {
                    getTransferList(ForeignFundTransferPayLinkActivity.this).set(0, t);
                    temp = getTransferList(ForeignFundTransferPayLinkActivity.this);
                }
                // Fees are computed in USD against the feeTiers list, and the list this returns
                // replaces transferList before it is sent.
                setTransferList(ForeignFundTransferPayLinkActivity.this,
                        CryptoUtils.applyFees("USD", getFeeTiers(ForeignFundTransferPayLinkActivity.this), temp));
                Log.d(getLogTag(), "CheckTotalAmount mAmount: " + getAmount(ForeignFundTransferPayLinkActivity.this));
                Log.d(getLogTag(), "CheckTotalAmount amount: " + amount);

                Intent intent = new Intent(ForeignFundTransferPayLinkActivity.this,
                        FMTPaymentActivity.class);
                intent.putExtra("DATA", getTransferList(ForeignFundTransferPayLinkActivity.this));
                intent.putExtra("EXCHANGE_RATE", getExchangeRate(ForeignFundTransferPayLinkActivity.this));
                // The discounted fee is always 0.0, and the total fee is the FEE extra passed in.
                intent.putExtra("DISCOUNTED_FEE", 0.0);
                intent.putExtra("TOTAL_FEE", getFee(ForeignFundTransferPayLinkActivity.this));
                intent.putExtra("payRequestId", getPayRequestId(ForeignFundTransferPayLinkActivity.this));
                intent.putExtra("RESEND_DATA", getResendData(ForeignFundTransferPayLinkActivity.this));
                startActivity(intent);
            }
        });


        setKeyboardVisibilityListener(this);
        // Next starts disabled until a bank from the request details is matched.
        nextButton.setEnabled(false);
        nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));

        // Loading is shown before the bank-list job is queued, and the bank-list handler hides it.
        consumeDeepLinkData();
        initDefaults();
        requestPayRequest(true);
    }

    /**
     * Hides loading and stores the banks before asking for details, so the bankCode lookup in the
     * details handler has a list to search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList response) {
        hideLoading();
        banks = response.getGroups();

        fetchPayRequestDetails();
    }

    /**
     * Acts only when the event name equals SUCCESS. Any exception aborts the remaining steps
     * silently: a missing amount makes the title's getDouble throw, so the note, username and bank
     * are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetSM2SLPayRequestWebJobCompletedEvent(JsonEntryD response) {
        String resultString = response.getName();
        if (resultString.equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                JSONObject mainJSON = response.getJson();

                if (mainJSON.has("amount") && !mainJSON.isNull("amount")) {
                    requestAmount = mainJSON.getDouble("amount");
                    // Stores the string form of the double, so 12.5 becomes "12.5" for later
                    // parsing on Next.
                    amount = "" + mainJSON.getDouble("amount");
                }
                if (mainJSON.has("accountNumber") && !mainJSON.isNull("accountNumber")) {
                    accountNumber = mainJSON.getString("accountNumber");
                }

                if (mainJSON.has("displayName") && !mainJSON.isNull("displayName")) {
                    payerName = mainJSON.getString("displayName");
                }

                // Formats with the English locale so the digits and separators do not depend on
                // the device settings.
                titleView.setText(String.format(Locale.ENGLISH, getString(R.string.user_is_requesting_amount), payerName,
                        CryptoUtils.formatAmount(mainJSON.getDouble("amount"))));

                if (mainJSON.has("description") && !mainJSON.isNull("description")) {
                    // A request that has a description shows it read-only and dimmed to 75%
                    // opacity, so the payer cannot edit the requester's note.
                    requestersNoteLayout.getEditText().setHint("");
                    requestersNoteLayout.getEditText().setText(mainJSON.getString("description"));
                    requestersNoteLayout.getEditText().setEnabled(false);
                    requestersNoteLayout.getEditText().setAlpha(0.75f);
                } else {
                    requestersNoteLayout.getEditText().setHint("");
                }

                if (mainJSON.has("user") && !mainJSON.isNull("user")) {
                    JSONObject user = mainJSON.getJSONObject("user");

                    if (user.has("username") && !user.isNull("username")) {
                        payerUsername = user.getString("username");
                    }
                }

                // The code is read as an int, so a bank code with leading zeros loses them before
                // it is matched.
                if (mainJSON.has("bankCode") && !mainJSON.isNull("bankCode")) {
                    selectBankByCode(mainJSON.getInt("bankCode"));
                }

                // Runs last so the button reflects the bank chosen just before.
                updateNextButton();

            } catch (Exception exception) {
            }

        }
    }

    private static String getLogTag() {
        return TAG;
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // Throwables from registration, such as a second registration, are swallowed so
            // onStart cannot crash.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Job results posted while the activity is stopped are not received by these subscribers.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Static accessors that read fields of the given instance; the anonymous Next listener reaches
     * the activity's state through them.
     */
    private static String getPayerName(ForeignFundTransferPayLinkActivity activity) {
        return activity.payerName;
    }

    private static String getAccountNumber(ForeignFundTransferPayLinkActivity activity) {
        return activity.accountNumber;
    }

    private static String getPayerUsername(ForeignFundTransferPayLinkActivity activity) {
        return activity.payerUsername;
    }

    private static boolean isDiscounted(ForeignFundTransferPayLinkActivity activity) {
        return activity.isDiscounted;
    }

    /**
     * Returns a raw ArrayList, so it can be passed to applyFees without a cast at the call site.
     */
    private static ArrayList getFeeTiers(ForeignFundTransferPayLinkActivity activity) {
        return activity.feeTiers;
    }

    private static void setTransferList(ForeignFundTransferPayLinkActivity activity, ArrayList<TransferAccount> arraylist) {
        activity.transferList = arraylist;
    }

    /**
     * Returns the live list, not a copy, so the Next handler's set(0, t) changes the stored list
     * directly.
     */
    private static ArrayList getTransferList(ForeignFundTransferPayLinkActivity activity) {
        return activity.transferList;
    }

    private static String getAmount(ForeignFundTransferPayLinkActivity activity) {
        return activity.amount;
    }

    private static String getPayRequestId(ForeignFundTransferPayLinkActivity activity) {
        return activity.payRequestId;
    }

    private static ForeignCashTransfer getResendData(ForeignFundTransferPayLinkActivity activity) {
        return activity.resendData;
    }

    private static ExchangeRate getExchangeRate(ForeignFundTransferPayLinkActivity activity) {
        return activity.exchangeRate;
    }

    private static double getFee(ForeignFundTransferPayLinkActivity activity) {
        return activity.fee;
    }


}

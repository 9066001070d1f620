/*
 * Runs a screen that tops up a PB account from one of the user's saved bank accounts. onCreate
 * wires the views and queues FetchPbUserDataJob. A successful reply fills the two read-only fields
 * and queues PbTopupFeesJob, and that reply refreshes the fee and total. The next button opens
 * only after updateNextButton validates the amount, mobile number and merchant name and sees a
 * selected account and a ticked confirmation box. Pressing it asks for the account password or the
 * device credential; either path ends in submitPayment, which queues TopupValidationJob with the
 * stored password and the computed total. The ScopedValue and Article subscribers handle the
 * replies, showing a success dialog, opening the result screen or mapping each error name to a
 * dialog.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FetchPbUserDataJob;
import app.jobs.PbTopupFeesJob;
import app.jobs.TopupValidationJob;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.PaymentMethodAdapter7;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.callback.DrawerNotificationItem;
import app.events.Article;
import app.events.KeyValue;
import app.events.PbTopupFeesEvent;
import app.events.ScopedValue;
import app.model.AccountInfo;
import app.model.ApiError;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import notification.NotificationHelper;
import listeners.DialogCallback;
import app.text.SpacingTextWatcher;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jobs run through jobManager and report back as EventBus events, so every network step is split
 * into a method that queues a job and a main-thread subscriber that handles its event. The
 * subscribers only run between onStart and onStop.
 */
public class PBTopupActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener
{

    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Fee for the amount currently entered. updateFeeDisplay recomputes it on every amount
     * validation, and it starts at zero until then.
     */
    private double fee = 0.00;
    private TextInputLayout amountLayout, accountNumberLayout, merchantNameLayout;
    private LinearLayout merchantNameError, accountNumberError, amountError;
    private CustomFontButton nextButton;
    private RecyclerView bankAccountsView;
    private PaymentMethodAdapter7 bankAccountAdapter;
    private LinearLayout addBankAccountLayout;
    /**
     * Account the top-up draws from. It stays null until the user taps an account or
     * loadBankAccounts preselects the first enabled one, and updateNextButton keeps the next
     * button disabled while it is null.
     */
    private PaymentCard selectedBankAccount;
    private AppCompatCheckBox termsCheckBox;
    private CustomFontTextView feeTextView;
    /**
     * Amount plus fee, kept in step with fee by updateFeeDisplay and sent to TopupValidationJob as
     * the charged total.
     */
    private double totalAmount = 0.00;
    /**
     * Payment password from the password dialog. It stays empty when the device-credential path is
     * used, and submitPayment sends it as it is.
     */
    private String password = "";


    /**
     * Setup order matters: views are looked up before any listener or validation touches them, and
     * the input fields get their filters before the server data arrives and is written into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The local receiver registered below is unregistered in onDestroy, so the two calls
        // bracket the activity's whole lifetime.
        super.onCreate( savedInstanceState );
        // inflate layout
        setContentView( R.layout.activity_pb_topup );
        // register for push notification
        LocalBroadcastManager.getInstance( this )
                .registerReceiver( notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED) );
        // get references
        feeTextView = findViewById( R.id.etFee );
        bankAccountsView = findViewById( R.id.rvBankAccounts );
        addBankAccountLayout = findViewById( R.id.llAddNewBankAccount );
        termsCheckBox = findViewById( R.id.checkbox1 );
        amountLayout = findViewById( R.id.tilEtAmount );
        amountError = findViewById( R.id.llError4 );
        nextButton = findViewById( R.id.btnNext );
        merchantNameLayout = findViewById( R.id.tilEtMerchantName );
        merchantNameError = findViewById( R.id.llError1 );
        accountNumberLayout = findViewById( R.id.tilEtMerchantAccountNumber );
        accountNumberError = findViewById( R.id.llError2 );
        placeHolderView = findViewById( R.id.drawerView );
        drawerLayout= findViewById( R.id.drawerLayout );
        // set click listeners
        addBankAccountLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add-bank-account screen with request code 71. The onActivityResult
                // override below only acts on the credential request code, so this result is left
                // to the base class.
                Intent addBank = new Intent( PBTopupActivity.this, AddBankAccountCargillsActivity.class);
                addBank.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                startActivityForResult( addBank, 71);
            }
        });
        // Ticking or unticking the confirmation box is one of the events that re-runs the full
        // validation for the next button.
        termsCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton();
            }
        } );
        // configure recycler view
        bankAccountsView.setLayoutManager( new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false) );
        // The false argument and the hidden info icon are passed to the adapter as they stand;
        // rows and selection are filled later by loadBankAccounts.
        bankAccountAdapter = new PaymentMethodAdapter7(this, false);
        bankAccountsView.setAdapter(bankAccountAdapter);
        bankAccountAdapter.setShowInfoIcon( false );
        // replace drawer fragment
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment is placed without a back-stack tag, so the back key goes to
        // onBackPressed and finishes the screen.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        // setup button
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The payment is never sent straight from the button; it always goes through the
                // password or device-credential check first.
                verifyDeviceSecurity();
            }
        } );
        // others
        accountNumberLayout.getEditText().setEnabled( false );
        // The mobile number and merchant name fields are read-only because their values come from
        // the PB user data response, not from typing.
        merchantNameLayout.getEditText().setEnabled( false );
        // Must run before the PB user data arrives, because the input filters set there also trim
        // the text written into the mobile number field.
        setupInputFields();
        setKeyboardVisibilityListener(this);
        // Runs once with empty fields, so the button starts disabled and styled as inactive.
        updateNextButton();
        // fetch pb user data
        showHelpFragment();
        // load bank accounts
        loadBankAccounts();
    }

    /// get pb user data
    private void showHelpFragment() {
        // Starts the load chain: this job's KeyValue event leads to the fee request, which then
        // leads to the fee display. The loading indicator stays up until the first handler hides
        // it.
        showLoading();
        jobManager.addJobInBackground( new FetchPbUserDataJob() );
    }

    /// handle pb user data response
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPBUserDataWebJobCompletedEvent(KeyValue event) {
        // Hidden first, so every branch below, including the early return that queues the fee job,
        // starts from a cleared indicator.
        hideLoading();
        String errorMessage;
        // Success needs a usable value: a null, empty or literal "null" payload is treated as a
        // failure and shows the default message.
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) {
                // get merchantName and pbUsername
                try {
                    // Each key is copied only when it is present and not JSON null, so a reply
                    // missing merchantName leaves that field as it was. A parse failure is caught,
                    // but the fee request below still runs.
                    JSONObject data = new JSONObject(event.getValue());
                    if (data.has("merchantName") && !data.isNull("merchantName"))
                        merchantNameLayout.getEditText().setText(data.getString("merchantName"));
                    if (data.has("pbUsername") && !data.isNull("pbUsername"))
                        accountNumberLayout.getEditText().setText(data.getString("pbUsername"));
                } catch (JSONException e) {

                }
                // Queues the fees request and returns early, so the error dialog at the end is
                // skipped on success.
                showProfileFragment();
                return;
            } else {
                errorMessage = getString(R.string.default_error_message);
            }
        } else {
            // On failure the server's own text is shown when it is usable, for example a value of
            // "Service down" is shown as is, while an empty value falls back to the default
            // message.
            if (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) {
                errorMessage = event.getValue();
            } else {
                errorMessage = getString(R.string.default_error_message);
            }
        }
        // Same dialog call for every failure branch; the Boolean.TRUE argument and the trailing
        // values are the same as in the other error dialogs in this class.
        showErrorDialog( this, null, errorMessage,
                getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false );
    }

    /// fetch topup fees
    private void showProfileFragment() {
        // Second step of the load chain; only reached after the PB user data was read
        // successfully.
        showLoading();
        jobManager.addJobInBackground( new PbTopupFeesJob() );
    }

    /// get fee for the entered amount
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPBTopupFeesWebJobCompletedEvent(final PbTopupFeesEvent event) {
        // The event's own data is not read here: on success the fee is recomputed from the amount
        // field and preferences.
        hideLoading();
        if ( event.getStatus().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
            // display fee
            updateFeeDisplay();
        } else {
            // show dialog
            showErrorDialog( this, null, getString(R.string.default_error_message), getString(R.string.ok),
                    null, null, Boolean.TRUE, 0, false, 0, false );
        }
    }

    /// load bank accounts from user preferences
    private void loadBankAccounts() {
        // Clears the rows before rebuilding, so a reload triggered by onBankAccountsChanged never
        // shows stale accounts while the new list is fetched.
        bankAccountAdapter.setItems( new ArrayList<PaymentCard>() );
        // Accounts come from the locally saved preferences, not from a job, so this runs
        // synchronously on the main thread.
        final ArrayList<PaymentCard> pbAccounts = CryptoUtils.getSavedAccounts(preferences);
        // A tap stores the account, moves the adapter's selection and re-runs updateNextButton,
        // so the button state follows the new selection at once.
        bankAccountAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard paymentCard, int position) {
                selectedBankAccount = paymentCard;
                bankAccountAdapter.setSelectedPosition(position);
                bankAccountAdapter.notifyDataSetChanged();
                updateNextButton();
            }

            @Override
            public void onPaymentAction(PaymentCard paymentCard, int position) {
                Intent addBank = new Intent( PBTopupActivity.this, AddBankAccountCargillsActivity.class);
                addBank.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                startActivityForResult(addBank, 71);
            }
        } );
        // The edit button is shown only when at least one saved account exists.
        bankAccountAdapter.setShowEditButton(CryptoUtils.getSavedAccounts(preferences).size() > 0);
        // With accounts, the add-account row is hidden. Only the first account is ever
        // preselected, and only when it is not disabled. If it is disabled, selectedBankAccount
        // keeps whatever value it had before.
        if (pbAccounts.size() > 0) {
            addBankAccountLayout.setVisibility(View.GONE);
            if (!pbAccounts.get(0).isDisabled()) {
                selectedBankAccount = pbAccounts.get(0);
                bankAccountAdapter.setSelectedPosition(0);
            }
        } else {
            addBankAccountLayout.setVisibility(View.VISIBLE);
        }
        // Items are set after the selected position, so the adapter already knows which row is
        // selected when it gets its list.
        bankAccountAdapter.setItems( pbAccounts );
        bankAccountAdapter.notifyDataSetChanged();
    }

    /**
     * show payment result activity
     * @param status
     * @param action
     * @param accountOrMobileNo
     * @param productType
     * @param shouldSaveContact
     */
    private void startPaymentResult(final boolean status, final String action,
                                    String accountOrMobileNo, String productType, boolean shouldSaveContact) {

        // Builds the result screen from the reply's fields. The SUCCESS flag is the status passed
        // in, and the rest are mostly fixed values for this top-up flow.
        Intent paymentResult = new Intent( this, PaymentResultActivity.class );
        paymentResult.putExtra("SUCCESS", status);
        paymentResult.putExtra("action", action);
        // The transaction id is always sent empty and the product id always "0"; only the action,
        // number, product type and save-contact flag vary.
        paymentResult.putExtra("transactionId", "");
        paymentResult.putExtra("accountOrMobileNumber", accountOrMobileNo);
        paymentResult.putExtra("productType", productType);
        paymentResult.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResult.putExtra("productId", "0");
        paymentResult.putExtra("trialEnabled", false);
        paymentResult.putExtra("doAnotherBillPayment", false);
        // The result screen is told to return to the dashboard rather than offer another bill
        // payment or a trial.
        paymentResult.putExtra("goBackToDashboard", true);

        // This request code is not handled by this class's onActivityResult, which only acts on the
        // credential request code.
        startActivityForResult( paymentResult, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY );
    }

    /**
     * submit the payment request
     */
    private void submitPayment() {
        // Precondition: selectedBankAccount is non-null. This holds because only the enabled next
        // button leads here, and updateNextButton enables it only with a selection.
        showLoading();
        // The amount goes as the raw field text and totalAmount as the computed total. For
        // example, an entry of 1000 with a fee of 25 sends "1000" and 1025.0. The account id is
        // turned into a string by concatenating it with "".
        jobManager.addJobInBackground( new TopupValidationJob( accountNumberLayout.getEditText().getText().toString(), "" + selectedBankAccount.getAccountDetails().getId(), amountLayout.getEditText().getText().toString(), password,
                totalAmount, 179, 0) );
    }

    /**
     * validation
     */
    private boolean validateField(TextInputLayout layout) {
        // Returns whether the field may enable the next button. Along the way it sets or clears
        // the error shown for that field through CryptoUtils.showFieldError, and any layout other
        // than the three known ones always passes.
        LinearLayout errorLayout = null;
        if (layout == accountNumberLayout) {
            // An empty field and a malformed number both fail. The empty case passes a null
            // message, so the field is marked without showing the invalid-number text.
            if (!CryptoUtils.isValidMobileNumber( layout.getEditText().getText().toString() )) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError( layout, null, accountNumberError, this );
                    return false;
                } else {
                    CryptoUtils.showFieldError( layout, getString( R.string.invalid_mobile_number), accountNumberError, this );
                    return false;
                }
            } else
                errorLayout = accountNumberError;
        } else if (layout == amountLayout) {
            // Validating the amount also recomputes fee and totalAmount, so every call of
            // updateNextButton refreshes the fee display first.
            updateFeeDisplay();
            // Only emptiness is checked here. Any non-empty text passes, and the numeric parse
            // happens in updateFeeDisplay.
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError( layout, null, amountError, this );
                return false;
            } else
                errorLayout = amountError;
        } else if (layout == merchantNameLayout) {
            // Both branches pick the same error layout, so the merchant name always passes and
            // only has its error cleared.
            if (merchantNameLayout.getEditText().getText().length() == 0) {
                errorLayout = merchantNameError;
            } else {
                errorLayout = merchantNameError;
            }
        } else {
            // Unknown layouts return before any error layout is touched.
            return true;
        }
        // Shared exit for a valid field: clears its error with a null message.
        CryptoUtils.showFieldError( layout, null , errorLayout, this );
        return true;
    }

    /**
     * function to calculate and display fees
     */
    private void updateFeeDisplay() {
        // An empty amount counts as zero, which gives a zero total and hides the confirmation box.
        double amount = 0.00;
        if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase( "" )) {
            try {
                amount = Double.parseDouble( amountLayout.getEditText().getText().toString() );
            } catch (NumberFormatException e) {
                amount = 0.00;
            }
        }
        // The fee comes from CryptoUtils.calculateFee using the amount and the stored preferences,
        // and the total is simply amount plus fee.
        fee = CryptoUtils.calculateFee(amount, preferences);
        totalAmount = fee + amount;
        // set information message
        if (totalAmount > 0) {
            // The confirmation text gets both values formatted to two decimals with the lkr
            // prefix. For example, 1000 and 25 become "1000.00" and "25.00" after the prefix.
            termsCheckBox.setText( String.format( getString(R.string.i_confirm_the_amount_and_fee), String.format( Locale.ENGLISH,
                    getString(R.string.lkr) + " %.2f", amount ), String.format( Locale.ENGLISH, getString(R.string.lkr) + " %.2f", fee )  )  );
            termsCheckBox.setVisibility( View.VISIBLE );
        } else {
            // A zero or negative total hides the box and unticks it, which keeps the next button
            // disabled until a positive amount is entered again.
            termsCheckBox.setVisibility( View.GONE );
            // If the box was ticked, unticking fires its listener, which re-runs updateNextButton
            // and then this method. The second setChecked(false) changes nothing, so the re-entry
            // stops there.
            termsCheckBox.setChecked( false );
        }
        // The fee text is shown even when the total is zero, so an empty amount displays the fee
        // computed for zero.
        feeTextView.setText( String.format( getString(R.string.lkr) + " %.2f", fee ) );
    }

    /**
     * next button status
     */
    private void updateNextButton() {
        // check field contents
        // call validate for text input layouts
        // check if all conditions as satisfied
        if (validateField( amountLayout ) && validateField( accountNumberLayout ) && validateField( merchantNameLayout )
                && selectedBankAccount != null && termsCheckBox.isChecked()) {
            // Reached only when all checks pass. The && chain short-circuits, so a failed amount
            // check skips the mobile number check and its error display.
            nextButton.setEnabled(true);
            nextButton.setBackground( ContextCompat.getDrawable(this, R.drawable.round_button_blue) );
        } else {
            // The inactive drawable goes with the disabled state so the look always matches
            // whether the button can be clicked.
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    // BASE ACTIVITY DELEGATED METHODS -------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of using the default back handling.
        finish();
    }

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    public void onBankAccountsChanged() {
        // Called when the saved accounts change elsewhere; the list and the preselection are
        // rebuilt from preferences.
        loadBankAccounts();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of "\n \n"-separated entries in the stored text. For example,
        // "a\n \nb" gives 2.
        int count = 0;
        String notificationString = preferences.getString( "in_app_notifications", "" );
        // The length guard matters because splitting an empty string yields one element, which
        // would show a count of 1 with no notifications.
        if (notificationString.length() > 0)
            count = notificationString.split( "\n \n" ).length;
        // The count is handed to a new DrawerNotificationItem for
        // AppConstants.DRAWER_NOTIFICATION_POSITION in placeHolderView.
        if (placeHolderView != null) {
            placeHolderView.removeView( AppConstants.DRAWER_NOTIFICATION_POSITION );
            placeHolderView.addView( AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem( this, 8, this, count ) );
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Keyboard showing or hiding is another moment when the next button is re-validated, which
        // covers fields left without pressing done.
        updateNextButton();
    }

    // VALIDATE CREDENTIALS ------------------------------------------------------------------------

    private void verifyDeviceSecurity() {
        // option 1 asks for the account password, otherwise the device credentials are used
        int option = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        // Option 1 goes through EnterPasswordDialogFragment, which calls back onPasswordEntered.
        // Any other value, including the default 0, uses the device lock screen.
        if(option == 1){
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        }else{
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if(km.isKeyguardSecure()){
                // The confirmation screen returns through onActivityResult with
                // CONFIRM_CREDENTIALS_REQUEST_CODE, and only a RESULT_OK there submits the
                // payment.
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            }
            else{
                // With no secure lock screen the payment is never sent. If the stored flag is set,
                // a job to delete all payment methods is queued before the mandatory-security
                // dialog is shown.
                if(preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok),"",null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onPasswordEntered(String password, Boolean hasForgotPassword){
        // The password is stored in the field before submitting, because submitPayment reads it
        // from there rather than taking a parameter.
        this.password = password;
        submitPayment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed device credential continues. A cancelled confirmation or any other
        // request code does nothing here beyond the base class call.
        if(requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK){
            submitPayment();
        }
    }

    /**
     * Cancelling the password dialog leaves the screen as it was, with no payment sent.
     */
    @Override
    public void onPasswordCancelled(Boolean addBankAccount){}

    private void replaceFragment(Fragment fragment, int layoutId, boolean isAddToBackStack, String tag) {
        // Any exception while replacing the fragment is printed and swallowed, so onCreate goes on
        // with the drawer left empty.
        try {
            FragmentTransaction fmHelper = getSupportFragmentManager().beginTransaction();
            fmHelper.replace( layoutId, fragment );
            // When isAddToBackStack is false, null is passed instead of the tag.
            if (isAddToBackStack) {
                fmHelper.addToBackStack( tag );
            } else {
                fmHelper.addToBackStack( null );
            }
            fmHelper.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SETUP METHODS -------------------------------------------------------------------------------------------------

    /**
     * load text watchers and focus change listeners to the input fields
     */
    private void setupInputFields() {
        // The mobile number field gets a phone keypad, a hint, filters and a spacing watcher.
        accountNumberLayout.getEditText().setInputType( InputType.TYPE_CLASS_PHONE );
        accountNumberLayout.getEditText().setHint( "07x xxx xxxx" );
        // The 12-character limit matches the hint "07x xxx xxxx": ten digits plus two spaces.
        // Filters also apply to text set in code, so the value filled from the server is held to
        // the same limit.
        accountNumberLayout.getEditText().setFilters(new InputFilter[] {CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        // The watcher is given the field, a space separator and the positions 3 and 6, the same
        // places the spaces sit in the hint.
        accountNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher( accountNumberLayout.getEditText(), " ", 3, 6));
        // account number field
        accountNumberLayout.getEditText().setOnFocusChangeListener( new View.OnFocusChangeListener() {
            // hasFocus is ignored, so the field is validated both when it gains and when it loses
            // focus.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNumberLayout);
            }
        } );
        // amount field
        amountLayout.getEditText().setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validating the amount on focus change also refreshes the fee and the
                // confirmation text.
                validateField(amountLayout);
            }
        } );
        // merchant name field
        merchantNameLayout.getEditText().setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(merchantNameLayout);
            }
        } );
        // action when keyboard done button is clicked
        accountNumberLayout.getEditText().setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action re-checks the button. Other editor actions just fall
                // through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                // Returning false leaves the default handling of the action in place, such as
                // closing the keyboard.
                return false;
            }
        } );
        // merchant name field
        merchantNameLayout.getEditText().setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        } );
        // amount field
        amountLayout.getEditText().setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        } );
    }

    /**
     * receiver to listen to new notifications
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        // Shows an in-app banner anchored to the next button for ProfileUpdate or AccountInfo
        // pushes. Broadcasts without extras do nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                // Only these two payload types are shown. Any other serializable payload returns
                // before the banner is styled or shown.
                if ( intent.getSerializableExtra( "push_intent_data" ) instanceof ProfileUpdate ) {
                    ProfileUpdate profileUpdate = (ProfileUpdate)intent.getSerializableExtra( "push_intent_data" );
                    NotificationHelper.getInstance();
                    // Both payload types go through the same make call, differing only in which
                    // object's message is used.
                    NotificationHelper.make( nextButton, PBTopupActivity.this,
                            NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT );
                } else if( intent.getSerializableExtra( "push_intent_data" ) instanceof AccountInfo ) {
                    AccountInfo accountInfo = (AccountInfo)intent.getSerializableExtra( "push_intent_data" );
                    NotificationHelper.getInstance();
                    NotificationHelper.make( nextButton, PBTopupActivity.this,
                            NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT );
                } else {
                    return;
                }
                // style and show the notification
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                // Colour and show are applied to the banner just created above, so make must come
                // first.
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( notificationReceiver );
        // unregister app receiver
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register for EventBus
        try {
            // Registering twice throws in EventBus, and this catch absorbs that and any other
            // failure. If registration failed, the job replies for this screen are not received.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        // Subscribers stop getting job events while the activity is stopped, for example while the
        // credential screen is in front.
        super.onStop();
        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * event callback for the topup request
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostInsuranceAgentRequestTopupWebJobCompletedEvent(final ScopedValue event) {
        // Handles ScopedValue replies. The scope carries the status and the value carries an
        // optional server message.
        hideLoading();
        // On success, the screen closes only from the dialog's positive button, which reports
        // RESULT_OK to the caller.
        if ( event.getScope().equalsIgnoreCase(AppConstants.SUCCESS) ) {
            // show dialog
            showWarningDialog( this, "", getString(R.string.insurance_agent_successfully_requested_the_topup),
                    getString(R.string.ok), "", false, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // notify parent
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, false, false  );
        }  else {
            String errorMessage;
            // Unlike the PB user data handler, a literal "null" value is not filtered out here and
            // would be shown as the message.
            if (event.getValue() != null && !event.getValue().equalsIgnoreCase( "" )) {
                errorMessage = event.getValue();
            } else {
                errorMessage = getString( R.string.default_error_message );
            }
            showErrorDialog( this, null, errorMessage, getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false );
        }
    }


    /**
     * receives response for the direct amount payment
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(final Article event) {
        // Handles Article replies: name is the status or error key, and on success icon, path,
        // summary and featured carry the result details.
        hideLoading();
        if ( event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.SUCCESS ) ) {
            // show payment result
            hideLoading();
            // Field mapping for the result screen: icon becomes the action, path the account or
            // mobile number, summary the product type, and featured the save-contact flag.
            startPaymentResult( true, event.getIcon(), event.getPath(), event.getSummary(), event.isFeatured() );
        }  else {
            // show dialog
            String errorTitle;
            String errorMessage;
            String errorTitle_button;
            // These defaults reach the final dialog unless a branch changes them. Only the
            // postpaid, invalid-account and limit-exceeded branches make it cancelable, and only
            // the unmatched API-error branch sets count, isIvrFailSuccess and accountId.
            Boolean cancelable = false;
            int count = 0;
            boolean isIvrFailSuccess = false;
            long accountId = 0;
            // Each branch picks a title, message and button label for the single showAlertDialog
            // call at the end; the temporarily-unavailable and invalid-token branches return
            // before it.
            if (event.getName() != null && event.getName().equalsIgnoreCase( "postpaid_mobile_number" )) {
                hideLoading(); String err_msg1 = getString( R.string.postpaid_on_prepaid_message );
                errorTitle = getString( R.string.post_paid_number );
                errorMessage = getString( R.string.postpaid_on_prepaid_message );
                errorTitle_button = getResources().getString( R.string.ok );
                // The postpaid and invalid-account branches both use the postpaid message text and
                // differ only in title.
                cancelable = true;
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( "invalid_account_number" )) {
                hideLoading(); String err_msg1 = getString( R.string.postpaid_on_prepaid_message );
                errorTitle = getString( R.string.invalid_account_number );
                errorMessage = getString( R.string.postpaid_on_prepaid_message );
                errorTitle_button = getResources().getString( R.string.ok );
                cancelable = true;
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.LIMIT_EXCEEDED )) {
                hideLoading(); String err_msg1 = getString( R.string.payment_password_limit_exceeded_for_the_day );
                errorTitle = "";
                errorMessage = getString( R.string.payment_password_limit_exceeded_for_the_day );
                errorTitle_button = getResources().getString( R.string.ok );
                cancelable = true;
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.INVALID_PASSWORD )) {
                hideLoading(); String err_msg1 = getString( R.string.check_account_password_and_try_again );
                errorTitle = getString( R.string.invalid_account_password );
                errorMessage = getString( R.string.check_account_password_and_try_again );
                errorTitle_button = getResources().getString( R.string.ok );
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.M_CASH_DISABLED )) {
                hideLoading(); String err_msg1 = getString( R.string.m_cash_disabled_message );
                errorTitle = null;
                errorMessage = getString( R.string.m_cash_disabled_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.TEMPORARILY_UNAVAILABLE )) {
                // Shows its own dialog with an empty message and returns, skipping the shared
                // dialog.
                hideLoading(); String err_msg1 = "";
                openMaintenance(err_msg1);
                return;
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.OUT_OF_SERVICE )) {
                hideLoading();
                // Out-of-service, ongoing-reload and insufficient-funds branches clear both stored
                // reload keys and commit before the dialog. Invalid-utility and declined clear
                // only IS_CUSTOM_VALUE_RELOAD.
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                String err_msg1 = getString( R.string.out_of_service_message );
                errorTitle = null;
                errorMessage = getString( R.string.out_of_service_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( "too_busy" )) {
                hideLoading(); String err_msg1 = getString( R.string.rmq_busy_message );
                errorTitle = null;
                errorMessage = getString( R.string.rmq_busy_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.INVALID_TOKEN )) {
                // An invalid token restarts the app at the splash screen and closes this screen
                // without any dialog.
                hideLoading(); startActivity( new Intent( this, SplashActivity.class ) );
                finish();
                return;
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( "mcash_account_validation_timeout" )) {
                hideLoading(); String err_msg1 = getString( R.string.time_out_error_message );
                errorTitle = null;
                errorMessage = getString( R.string.time_out_error_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( "duplicate_reload" )) {
                hideLoading(); String err_msg1 = getString( R.string.duplicate_reload_message );
                errorTitle = null;
                errorMessage = getString( R.string.duplicate_reload_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.INVALID_UTIL_ACC_NUMBER )) {
                // Clears only IS_CUSTOM_VALUE_RELOAD, leaving reload_amount_in_points in place.
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                String err_msg1 = "Invalid utility account number.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            }
            else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.ONGOING_RELOAD_REQUEST_FOUND )) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                String err_msg1 = getString( R.string.ongoing_reload_request_found );
                errorTitle = null;
                errorMessage = getString( R.string.ongoing_reload_request_found );
                errorTitle_button = this.getResources().getString( R.string.ok );
            }  else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.INSUFFICIENT_FUNDS )) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                String err_msg1 = "Transaction declined due to insufficient funds.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            } else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.DECLINED )) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                String err_msg1 = "Your payment has been declined. Please check with your bank.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            } else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.EXPIRED_CARD )) {
                hideLoading();
                String err_msg1 = "Your card is expired. Please use a valid credit/debit card.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            } else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.TIMED_OUT )) {
                hideLoading();
                String err_msg1 = "Connection timed out. Please try again.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            } else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.ACQUIRER_SYSTEM_ERROR )) {
                hideLoading();
                String err_msg1 = "Your card transaction has been declined. Please check with your bank and retry again.";
                errorTitle = null;
                errorMessage = err_msg1;
                errorTitle_button = this.getResources().getString( R.string.ok );
            }  else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.FAILURE )) {
                hideLoading(); String err_msg1 = getString( R.string.default_error_message );
                errorTitle = null;
                errorMessage = getString( R.string.default_error_message );
                errorTitle_button = getResources().getString( R.string.ok );
            } else if (event.getName() != null && event.getName().equalsIgnoreCase( AppConstants.ERROR )) {
                hideLoading();
                // For the generic error key, a detailed ApiError payload is expected. Without one,
                // the default message is used.
                if (event.getPayload() != null) {
                    // The cast assumes any payload on an error reply is an ApiError.
                    ApiError error = (ApiError)event.getPayload();
                    // Error codes are compared with string resources, case-insensitively. Most
                    // matched groups show the server's description, while the minimum-limit and
                    // invalid-utility codes show fixed English text.
                    if (error.getCode().equalsIgnoreCase( getString( R.string.duplicate_request_another_mCash_transaction_is_in_progress ) ) || error.getCode().equalsIgnoreCase( getString( R.string.customer_exceeds_maximum_transaction_limit_per_day ) )) {
                        String err_msg1 = error.getDescription();
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                    }
                    else if (error.getCode().equalsIgnoreCase( getString( R.string.less_than_minimum_transaction_limit ) )) {
                        String err_msg1 = "Less than minimum transaction limit.";
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                    }
                    else if (error.getCode().equalsIgnoreCase( getString( R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive ) ) || error.getCode().equalsIgnoreCase( getString( R.string.customer_wallet_not_found ) ) || error.getCode().equalsIgnoreCase( getString( R.string.utility_wallet_not_active ) ) ) {
                        String err_msg1 = error.getDescription();
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                    }
                    else if (error.getCode().equalsIgnoreCase( getString( R.string.invalid_utility_account_number ) )) {
                        String err_msg1 = "Invalid utility account number.";
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                    }
                    else if (error.getCode().equalsIgnoreCase( getString( R.string.maximum_account_limit_exceeds ) ) || error.getCode().equalsIgnoreCase( getString( R.string.customer_does_not_have_enough_balance ) ) || error.getCode().equalsIgnoreCase( getString( R.string.customer_wallet_is_locked ) )
                            || error.getCode().equalsIgnoreCase( getString( R.string.request_parameter_validation_failed ) ) || error.getCode().equalsIgnoreCase( getString( R.string.platform_failure_an_error_has_occurred_while_processing_the_request ) )
                            || error.getCode().equalsIgnoreCase( getString( R.string.customers_maximum_per_day_transaction_limit_exceeds ) )
                            || error.getCode().equalsIgnoreCase( getString( R.string.invalid_account_number_error ) ))
                    {
                        String err_msg1 = error.getDescription();
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                    }
                    else if (selectedBankAccount.isAccount()) {
                        // get data
                        count = error.getCount();
                        // Codes not matched above, when the selected method is an account, pass
                        // the server's count, the true flag and the account id to the dialog. A
                        // null, empty or "null" description falls back to a different default
                        // message.
                        isIvrFailSuccess = true;
                        accountId = selectedBankAccount.getAccountDetails().getId();
                        String err_msg1;
                        if (error.getDescription() != null && !error.getDescription().equalsIgnoreCase( "" ) && !error.getDescription().equalsIgnoreCase("null")) {
                            err_msg1 = error.getDescription();
                        } else {
                            err_msg1 = getString( R.string.justpay_default_error_message );
                        }
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = this.getResources().getString( R.string.ok );
                        cancelable = false;
                    } else {
                        String err_msg1;
                        // Other unmatched codes show the description, or the default message when
                        // it is null or empty, with a literal "Ok" button label instead of the
                        // string resource.
                        if (error.getDescription() != null && !error.getDescription().equalsIgnoreCase( "" )) {
                            err_msg1 = error.getDescription();
                        } else {
                            err_msg1 = getString( R.string.default_error_message );
                        }
                        errorTitle = null;
                        errorMessage = err_msg1;
                        errorTitle_button = "Ok";
                        cancelable = false;
                    }
                } else {
                    String err_msg1 = getString( R.string.default_error_message );
                    errorTitle = null;
                    errorMessage = getString( R.string.default_error_message );
                    errorTitle_button = getResources().getString( R.string.ok );
                }
            }  else {
                hideLoading();
                // Unknown error names commit the editor without removing any key, then fall back
                // to the default message.
                preferencesEditor.commit();
                String err_msg1 = getString( R.string.default_error_message );
                errorTitle = null;
                errorMessage = getString( R.string.default_error_message );
                errorTitle_button = getResources().getString( R.string.ok );
            }
            // show dialog
            showErrorDialog( this, errorTitle, errorMessage, errorTitle_button, null,
                    null, cancelable, count, isIvrFailSuccess, accountId, false  );
        }
    }
}

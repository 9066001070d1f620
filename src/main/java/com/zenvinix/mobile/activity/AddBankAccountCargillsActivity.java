/*
 * Collects a user's name, email, NIC, bank and account number and drives a chain of background
 * jobs and SDK calls that register the user and link the bank account. Each step queues a job on
 * jobManager, and the EventBus handler for that job's completion event starts the next step: user
 * create, device signature, account create, a random-amount screen, identity challenge and
 * enrollment, mandate signing, account device check, and finally a result screen. Shared state
 * carries results along the chain: justPayUserId from the user-create event and accountId from the
 * account-create event. Failures post log jobs and show error dialogs, and some roll back by
 * deleting the account and reloading the profile. Events arrive only between onStart and onStop,
 * when the activity is registered on the default EventBus.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.jobs.CheckDeviceSignatureJob;
import app.jobs.CreateAccountJob;
import app.jobs.DeleteAccountJob;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.DeviceSignatureJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.JustPayUserCreateJob;
import app.jobs.MandateValidationJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.SyncUserDetailsJob;
import app.model.Bank;
import app.trust.TrustManager;
import app.events.AccountStatusEvent;
import app.events.CodeLabel;
import app.events.CodedCountRecord;
import app.events.CodedTally;
import app.events.CountedLabel;
import app.events.PayloadLabel;
import app.events.TallyRecord;
import app.events.TextPairK;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import callbacks.EnrollCallback;
import callbacks.VerifyCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.UUID;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddBankAccountCargillsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = AddBankAccountCargillsActivity.class.getSimpleName();
    private TextInputLayout nameLayout, emailLayout, accountNumberLayout, nicLayout, displayNameLayout;
    private LinearLayout nameErrorLayout, emailErrorLayout, accountNumberErrorLayout, nicErrorLayout, displayNameErrorLayout;
    private CustomFontTextView bankAccountDetailsText, checkBox3Text, nicHintText, mobileNumberText;
    private RelativeLayout backAccountLayout;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton nextButton;
    private TrustManager justPayManager;
    private LinearLayout contactLayout, displayNameContainer, mobileNumberLayout;
    private AppCompatCheckBox termsCheckBox, receiveMoneyCheckBox;
    /**
     * Ids filled in as the chain advances; later steps read them, so each job must finish before
     * the next step is queued. pendingAccountId is copied into accountId only on the request-820
     * result path and is reset to empty when account creation fails.
     */
    private String pendingAccountId = "", accountId = "", userIdentifier = "", justPayUserId = "", cachedText = "", firstName = "", lastName = "", bankName = "", branchCode = "", accountType = "", accountTitle = "", fromScreen = "";
    private boolean fromDashboardAddAccount = false, fromManagePaymentMethods = false, fromReceiveMoneyAccountMethods = false, fromPayMeActivity = false, fromNewFundTransferActivity = false;

    /**
     * toReceiveMoney comes from the launching intent. When true, the extra receive-money checkbox
     * is shown and must also be ticked before Next is enabled.
     */
    private boolean toReceiveMoney = false, enabledFlag = true;
    private ArrayList<Bank> bankList = new ArrayList<>();
    /**
     * Null until the user picks a bank. The Next button stays disabled while it is null, so the
     * submit paths that call selectedBank.getBankCode() can rely on it being set.
     */
    private Bank selectedBank;


    /**
     * Launchers are registered as field initializers so registration happens before the activity
     * reaches STARTED, which registerForActivityResult requires. Each forwards its result to the
     * matching on...Result method.
     */
    ActivityResultLauncher<Intent> selectBankLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onSelectBankResult(result));


    ActivityResultLauncher<Intent> addAccountLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onAddAccountResult(result));

    ActivityResultLauncher<Intent> mandateResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onMandateResult(result));

    /**
     * Does nothing on this screen.
     */
    @Override
    public void setTabSelected(boolean selected) {
    }

    /**
     * Last step after a mandate is signed: queues CheckDeviceSignatureJob with the account, device
     * and user ids. Its completion event is handled by
     * onPostJustPayAccountDeviceSignatureWebJobCompletedEvent. The work is posted to the UI thread
     * because signMandate calls this from inside an SDK callback.
     */
    private void submitAddAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    // Passes toReceiveMoney along so the check is made for the same account
                    // purpose the user chose.
                    jobManager.addJobInBackground(new CheckDeviceSignatureJob(accountId, userIdentifier, justPayUserId, toReceiveMoney));
                } else {
                    showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Recomputes whether Next may be pressed and swaps the background drawable to match. All four
     * required fields must validate, a bank must be picked and the terms box must be ticked. When
     * toReceiveMoney is set, the receive-money box must be ticked too. Because isFormValid runs
     * validateField, each call also refreshes the inline error views.
     */
    private void updateNextButton() {
        if (isFormValid() && selectedBank != null && termsCheckBox.isChecked()) {
            // Example: toReceiveMoney true with the receive-money box unticked takes the inactive
            // branch even when every field is valid.
            if (!toReceiveMoney || (toReceiveMoney && receiveMoneyCheckBox.isChecked())) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }

        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * No text watchers are attached to the fields, so keyboard show/hide is one of the triggers
     * that re-checks the button while the user types.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateNextButton();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {

        // Gravity.RIGHT opens the drawer from the physical right edge regardless of layout
        // direction.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {

        String notificationsRawData = preferences.getString("in_app_notifications", "");

        if (notificationsRawData.length() > 0) {

            int count = notificationsRawData.split("\n \n").length;

        }
    }

    /**
     * Every validateField call runs before the results are combined, so every field shows or
     * clears its error even when an earlier one already failed. displayNameLayout is not part of
     * the check.
     */
    private boolean isFormValid() {

        boolean validAccountNumber = validateField(accountNumberLayout);
        boolean validEmail = validateField(emailLayout);
        boolean validName = validateField(nameLayout);
        boolean validNic = validateField(nicLayout);
        boolean bankSelected = selectedBank != null;

        return validAccountNumber && validEmail && validName && validNic && bankSelected;
    }

    /**
     * Returns whether a field is acceptable and, as a side effect, sets or clears its inline error
     * through CryptoUtils.showFieldError. An empty field never shows an error but still returns
     * false, so blank required fields keep Next disabled without flagging red. Any layout not
     * listed here counts as valid.
     */
    private boolean validateField(TextInputLayout layout) {

        if (layout == nameLayout) {
            // Valid lengths are 4 to 49 characters. Example: "Ann" (3) shows invalid_name, "Anna"
            // (4) passes, and 50 characters fails.
            if (layout.getEditText().getText().length() > 3 && layout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(layout, null, nameErrorLayout, this);
                return true;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, nameErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_name), nameErrorLayout, this);
            }
        } else if (layout == accountNumberLayout) {
            // Uses the same 4 to 49 length rule as the name field. No digit or format check is
            // made here.
            if (layout.getEditText().getText().length() > 3 && layout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(layout, null, accountNumberErrorLayout, this);
                return true;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, accountNumberErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_account_number), accountNumberErrorLayout, this);
            }
        } else if (layout == displayNameLayout) {
            // Uses the same rule as the name field, but the display-name container is hidden in
            // onCreate and isFormValid does not read this result.
            if (layout.getEditText().getText().length() > 3 && layout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(layout, null, displayNameErrorLayout, this);
                return true;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, displayNameErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_name), displayNameErrorLayout, this);
            }
        } else if (layout == emailLayout) {
            // Email validity is delegated to CryptoUtils.isValidEmail. Non-empty and invalid shows
            // an error, empty returns false quietly, and only a non-empty valid address returns
            // true.
            if (layout.getEditText().getText().length() > 0 && (!CryptoUtils.isValidEmail(layout.getEditText().getText().toString()))) {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_email), emailErrorLayout, this);
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, emailErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(layout, null, emailErrorLayout, this);
                return true;

            }
        } else if (layout == nicLayout) {
            // NIC follows the same three-way pattern as email, using CryptoUtils.isValidNic.
            if (layout.getEditText().getText().length() > 0 && (!CryptoUtils.isValidNic(layout.getEditText().getText().toString()))) {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_nic), nicErrorLayout, this);
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, nicErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(layout, null, nicErrorLayout, this);
                return true;

            }
        } else {
            // Fallback for any other layout passed in.
            return true;
        }

        return false;
    }

    @Override
    public void onGallerySelected() {
    }

    @Override
    public void onCameraSelected() {
    }

    /**
     * Handles results from activities started with startActivityForResult rather than the
     * launchers. 301 is the code openResultScreen uses for the result screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On request 820 the pending account id becomes the active one and the random-amount
        // screen is opened through addAccountLauncher, so its result reaches onAddAccountResult.
        if (requestCode == 820 && resultCode == RESULT_OK) {

            Intent i = new Intent(this, AddAccountRandomAmountActivity.class);
            accountId = pendingAccountId;
            i.putExtra("ID", accountId);
            i.putExtra("jpUserId", justPayUserId);
            i.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
            i.putExtra("BANK", selectedBank);
            i.putExtra("showResendOTP", true);

            addAccountLauncher.launch(i);

        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            // The result screen finished OK, so this screen reports OK to its own caller and
            // closes.
            setResult(RESULT_OK);
            finish();
        }

        // Runs for every result, including cancelled ones, so the button reflects any state change
        // made meanwhile.
        updateNextButton();
    }

    /**
     * Closes without setResult, so a caller waiting for a result gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds views and listeners, reads the launch extras, sets the receive-money UI, attaches the
     * drawer fragment, and starts the profile load whose event fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        // fromScreen is only passed on to analytics in the account device-check failure handler.
        if (getIntent().hasExtra("fromScreen"))
            fromScreen = getIntent().getStringExtra("fromScreen");

        justPayManager = TrustManager.getInstance(getBaseContext());
        // The device id is sent with several jobs and the challenge request as userIdentifier.
        userIdentifier = justPayManager.getDeviceId();

        checkBox3Text = findViewById(R.id.tvCheckBox3);
        bankAccountDetailsText = findViewById(R.id.tvBankAccountDetails);

        backAccountLayout = findViewById(R.id.rlBackAccount);

        // Opens the bank picker with the current selection so it can be shown as chosen. The
        // picked Bank comes back in onSelectBankResult.
        backAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddBankAccountCargillsActivity.this, SelectBankActivity.class);
                i.putExtra("DATA", selectedBank);
                i.putExtra("isAddAccount", true);
                selectBankLauncher.launch(i);

                // Hides the keyboard so it does not stay over the picker transition.
                CryptoUtils.hideKeyboard(AddBankAccountCargillsActivity.this);
            }
        });

        termsCheckBox = findViewById(R.id.checkbox2);
        receiveMoneyCheckBox = findViewById(R.id.checkbox3);
        displayNameContainer = findViewById(R.id.llDisplayNameMain);
        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        emailLayout = findViewById(R.id.tilEtEmail);
        emailErrorLayout = findViewById(R.id.llError2);
        nicLayout = findViewById(R.id.tilEtNIC);
        nicErrorLayout = findViewById(R.id.llError3);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        accountNumberErrorLayout = findViewById(R.id.llError4);
        displayNameLayout = findViewById(R.id.tilEtDisplayName);
        displayNameErrorLayout = findViewById(R.id.llError5);
        nicHintText = findViewById(R.id.tvNicHint);
        contactLayout = findViewById(R.id.llContact);

        // Ticking either checkbox drops focus from the text fields, which fires their focus
        // listeners and revalidates them, then refreshes the button.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearAllFocus();
                updateNextButton();
            }
        });

        receiveMoneyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearAllFocus();
                updateNextButton();
            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a browser view intent from the saved contact number. If the preference is
                // missing, the number part is empty.
                String contactNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contactNumber));
                startActivity(browserIntent);
            }
        });

        mobileNumberLayout = findViewById(R.id.llMobileNumber);
        mobileNumberText = findViewById(R.id.etMobileNumber);
        // Starts with the stored user mobile number. An intent extra below may override it.
        mobileNumberText.setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

        // Extras are read only when the intent carries a bundle, so every flag keeps its false
        // default otherwise.
        if (getIntent().getExtras() != null) {
            Intent data = getIntent();
            // Spaces are removed from the supplied number, so "77 123 4567" becomes "771234567".
            if (data.hasExtra("MOBILE_NUMBER") && data.getStringExtra("MOBILE_NUMBER") != null) {
                mobileNumberText.setText(data.getStringExtra("MOBILE_NUMBER").replace(" ", ""));
            }
            toReceiveMoney = data.getBooleanExtra("TO_RECEIVE_MONEY", false);

            // These guards only ever assign true, because the assignment runs only when the extra
            // is present and already true.
            if (data.hasExtra("isFromDashboardAddAccount") && data.getBooleanExtra("isFromDashboardAddAccount", false))
                fromDashboardAddAccount = data.getBooleanExtra("isFromDashboardAddAccount", false);

            if (data.hasExtra("fromManagePaymentMethods") && data.getBooleanExtra("fromManagePaymentMethods", false))
                fromManagePaymentMethods = data.getBooleanExtra("fromManagePaymentMethods", false);

            if (data.hasExtra("fromReceiveMoneyAccountMethods") && data.getBooleanExtra("fromReceiveMoneyAccountMethods", false))
                fromReceiveMoneyAccountMethods = data.getBooleanExtra("fromReceiveMoneyAccountMethods", false);

            if (data.hasExtra("fromPayMeActivity") && data.getBooleanExtra("fromPayMeActivity", false))
                fromPayMeActivity = data.getBooleanExtra("fromPayMeActivity", false);

            // Read directly, so a missing extra yields false, the same as the guarded flags above.
            fromNewFundTransferActivity = data.getBooleanExtra("fromNewFundTransferActivity", false);
        }

        if (toReceiveMoney) {
            receiveMoneyCheckBox.setVisibility(View.VISIBLE);
            checkBox3Text.setVisibility(View.VISIBLE);
        } else {
            receiveMoneyCheckBox.setVisibility(View.GONE);
            checkBox3Text.setVisibility(View.GONE);
        }

        // The display-name input is always hidden on this screen.
        displayNameContainer.setVisibility(View.GONE);

        nextButton = findViewById(R.id.btnNext);

        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer fragment is placed without a back-stack entry, so Back does not pop it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        hideKeyboardFromFocus(this);

        // Next starts the submission chain with submitAccountDetails. It is only clickable after
        // updateNextButton has enabled it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears any loading indicator first; submitAccountDetails shows a fresh one when
                // it queues its job.
                hideLoading();

                submitAccountDetails();
            }
        });

        // Sets the initial disabled state, since no bank is selected yet.
        updateNextButton();

        // The flag tells onRetrieveProfileDataWebJobCompletedEvent that this profile load should
        // fill the form rather than continue the account flow.
        profileLoadPending = true;
        fetchProfile();

        // Listeners are attached after the views are bound, because they dereference the layouts'
        // EditTexts.
        setupInputListeners();
        setKeyboardVisibilityListener(this);
    }


    /**
     * True means the next successful profile event fills the form. False means it calls
     * submitMandate instead. The flag is cleared on the first fill and set again when a failed
     * mandate triggers a rollback.
     */
    private boolean profileLoadPending = true;

    /**
     * Clearing focus makes each field's focus listener run validateField.
     */
    private void clearAllFocus() {
        accountNumberLayout.clearFocus();
        emailLayout.clearFocus();
        nameLayout.clearFocus();
        nicLayout.clearFocus();
    }

    /**
     * Queues DeleteJustPayDataJob for the current user id. A successful AccountStatusEvent then
     * leads to fetchProfile, and profileLoadPending decides whether that refills the form or
     * retries submitMandate.
     */
    private void deleteAccount() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(justPayUserId));
        } else {
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Swaps a fragment into containerId, optionally on the back stack under tag.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            // Any exception from the transaction, such as committing after state is saved, is
            // printed and swallowed, leaving the container unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Queues SyncUserDetailsJob. Its result arrives in onRetrieveProfileDataWebJobCompletedEvent,
     * which both fills the form and resumes the flow after a delete.
     */
    private void fetchProfile() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new SyncUserDetailsJob());
        } else {
            // Without network the spinner is cleared here, because no event will arrive to clear
            // it.
            hideLoading();
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Attaches input filtering, per-field validation on every focus change, and button refresh on
     * the keyboard Done action.
     */
    private void setupInputListeners() {
        // setFilters replaces any filters the EditText already had with this single one.
        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});

        // Fires on both gaining and losing focus, so errors update as the user enters and leaves
        // the field.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nameLayout);
            }
        });

        displayNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(displayNameLayout);
            }
        });
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailLayout);
            }
        });
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicLayout);
            }
        });
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNumberLayout);
            }
        });

        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                // Returning false lets the default Done handling, such as closing the keyboard,
                // still run.
                return false;
            }
        });

        displayNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * Prefills the form from the decrypted profile payload and locks each field that already has a
     * value, so stored identity data is not edited here. Empty values leave the field editable.
     */
    private void fillProfileFields(JSONObject profileData) {
        try {
            // Defaults are empty so a missing or JSON-null key leaves the field blank and
            // editable.
            String email = "", nic = "", tempFirstName = "", tempLastName = "";

            // Values are read only when the key exists and is not JSON null, then passed through
            // CryptoUtils.decrypt.
            if (profileData.has("jpUserEmail") && !profileData.isNull("jpUserEmail"))
                email = CryptoUtils.decrypt(profileData.getString("jpUserEmail"));
            emailLayout.getEditText().setText(email);

            // A prefilled email disables editing. An empty one stays editable.
            if (emailLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                emailLayout.getEditText().setEnabled(true);
            } else {
                emailLayout.getEditText().setEnabled(false);
            }

            // The NIC hint is shown only when the user still has to type the NIC.
            if (profileData.has("jpUserNic") && !profileData.isNull("jpUserNic"))
                nic = CryptoUtils.decrypt(profileData.getString("jpUserNic"));
            nicLayout.getEditText().setText(nic);

            if (nicLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                nicHintText.setVisibility(View.VISIBLE);
                nicLayout.getEditText().setEnabled(true);
            } else {
                nicHintText.setVisibility(View.GONE);
                nicLayout.getEditText().setEnabled(false);
            }

            // The name is filled only when both decrypted parts are non-null and non-empty, so a
            // profile with just a first name leaves the name field untouched.
            if (profileData.has("jpFirstName") && !profileData.isNull("jpFirstName"))
                tempFirstName = CryptoUtils.decrypt(profileData.getString("jpFirstName"));
            if (profileData.has("jpLastName") && !profileData.isNull("jpLastName"))
                tempLastName = CryptoUtils.decrypt(profileData.getString("jpLastName"));

            if (tempFirstName != null && !tempFirstName.equals("") && tempLastName != null && !tempLastName.equals("")) {
                // Dots become spaces. Example: first "J.A." and last "Perera" fill the field as "J
                // A  Perera".
                firstName = tempFirstName.replace(".", " ");
                lastName = tempLastName.replace(".", " ");

                if (firstName.equalsIgnoreCase("") && lastName.equalsIgnoreCase("")) {
                    nameLayout.getEditText().setText("");
                    nameLayout.getEditText().setEnabled(true);
                } else {
                    nameLayout.getEditText().setText(firstName + " " + lastName);
                    nameLayout.getEditText().setEnabled(false);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server for an identity challenge for userId. The answer arrives in
     * onPostJustPayChallengeWebJobCompletedEvent, which enrolls an identity and then signs the
     * mandate.
     */
    private void verifyMobileNumber(String userId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JustPayChallengeJob(userId, userIdentifier, "ANDROID"));
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Creates the bank account record for justPayUserId with the selected bank code. The result
     * comes back in onPostJustPayCreateAccountWebJobCompletedEvent, which opens the random-amount
     * step.
     */
    private void submitMandate() {

        if (requiresNetwork()) {
            showLoading();

            // The text is taken from the account number field even though the local variable is
            // named emailAddress; the same string is also sent as the label.
            String emailAddress = accountNumberLayout.getEditText().getText().toString();
            String label = emailAddress;
            jobManager.addJobInBackground(new CreateAccountJob(justPayUserId, emailAddress, selectedBank.getBankCode(), 1, userIdentifier, toReceiveMoney, label));
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Registers a device signature for the newly created user. A 36-character random UUID has its
     * four hyphens removed to give a 32-character request id. The completion event then triggers
     * submitMandate.
     */
    private void createDeviceSignature() {

        if (requiresNetwork()) {
            showLoading();

            String requestID = UUID.randomUUID().toString();
            requestID = requestID.replace("-", "");

            jobManager.addJobInBackground(new DeviceSignatureJob(justPayUserId, userIdentifier, "Android", requestID));
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * First step after Next: reads the form and queues JustPayUserCreateJob. Its completion event
     * stores justPayUserId and moves on to createDeviceSignature.
     */
    private void submitAccountDetails() {

        if (requiresNetwork()) {
            showLoading();

            // Name, NIC and email are upper-cased, and dots in the name become spaces. Example:
            // "j.silva" is sent as "J SILVA".
            String name = nameLayout.getEditText().getText().toString().toUpperCase();
            name = name.replace(".", " ");
            String display = "";
            String nic = nicLayout.getEditText().getText().toString().toUpperCase();
            String email = emailLayout.getEditText().getText().toString().toUpperCase();
            String mobile = mobileNumberText.getText().toString();
            String accountNumber = accountNumberLayout.getEditText().getText().toString();
            // Precondition: selectedBank is non-null, which the enabled state of Next guarantees.
            String bankCode = selectedBank.getBankCode();

            jobManager.addJobInBackground(new JustPayUserCreateJob(name, display, nic, email, mobile, accountNumber, bankCode));
        } else {
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Stores the Bank returned by the picker, shows its name and rechecks the button. A cancelled
     * pick keeps the previous selection.
     */
    private void onSelectBankResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            // Expects a Bank under the "DATA" extra whenever the result is OK.
            selectedBank = (Bank) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankAccountDetailsText.setText(selectedBank.getBankName());
            updateNextButton();
        }
    }

    /**
     * After the random-amount screen returns OK, a "DATA" extra of "true" (any case) goes straight
     * to signMandate(true). Any other OK result starts the mobile-number challenge first. Non-OK
     * results do nothing.
     */
    private void onAddAccountResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null && result.getData().hasExtra("DATA") && result.getData().getStringExtra("DATA").equalsIgnoreCase("true")) {
                signMandate(true);
            } else {
                verifyMobileNumber(justPayUserId);
            }

        }
    }

    /**
     * RESULT_OK opens the result screen. Code 11 shows a mandate failure dialog that closes this
     * screen on OK. Any other code closes it immediately.
     */
    private void onMandateResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            openResultScreen();
        } else if (result.getResultCode() == 11) {
            showErrorDialog(this, null, getString(R.string.mandate_failed_error), getString(R.string.ok), null, new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    finish();
                }

                @Override
                public void onNegativeClick() {

                }
            }, true, 0, false, 0L, false);
        } else {
            finish();
        }
    }

    /**
     * Asks the SDK to verify and sign the mandate. isOtp selects the failure recovery: true
     * retries through the mobile-number challenge, and false rolls back by deleting the account
     * and reloading the profile. Only a verified or UNKNOWN outcome continues to submitAddAccount.
     */
    private void signMandate(boolean isOtp) {

        // Posted to the UI thread so showLoading runs on it when this is called from an SDK
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate", "", "", 0);
                justPayManager.verify(getString(R.string.authorize_just_pay), new VerifyCallback() {
                    @Override
                    public void onError(int error, String message) {
                        // On an SDK error, MandateValidationJob is queued with an empty
                        // verification code, a failure log is posted, and submitAddAccount is
                        // never reached.
                        String s = String.valueOf(error);
                        Log.d(TAG, "lctsignMessage s: " + s);
                        Log.d(TAG, "lctsignMessage s1: " + message);
                        CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate_failed", message, "", error);
                        hideLoading();

                        jobManager.addJobInBackground(new MandateValidationJob("", justPayUserId, accountId));
                        jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Mandate Failed", error + ", " + message));

                        // Challenge path: retry by asking the server for a new challenge.
                        if (isOtp) {
                            verifyMobileNumber(justPayUserId);
                        } else {
                            // Set before the delete so the profile reload that follows refills the
                            // form instead of calling submitMandate.
                            profileLoadPending = true;
                            deleteAccount();

                            // Two deletes are queued: the user data through deleteAccount and the
                            // account record through DeleteAccountJob.
                            jobManager.addJobInBackground(new DeleteAccountJob(accountId, 1, justPayUserId));

                            showErrorDialog(AddBankAccountCargillsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0L, false);
                        }
                    }

                    @Override
                    public void onVerified(String signedMessage, String verificationCode) {
                        CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate_success", signedMessage, verificationCode, 0);
                        Log.d(TAG, "lctsignMessage s: " + signedMessage);
                        Log.d(TAG, "lctsignMessage s1: " + verificationCode);
                        hideLoading();

                        // "VERIFIED" (case-insensitive) is logged as success and its code sent for
                        // validation.
                        if (verificationCode.equalsIgnoreCase("VERIFIED")) {
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Mandate Success", signedMessage + ", " + verificationCode));
                            jobManager.addJobInBackground(new MandateValidationJob(verificationCode, justPayUserId, accountId));

                        } else if (!verificationCode.equalsIgnoreCase("UNKNOWN")) {
                            // Any code other than VERIFIED or UNKNOWN runs the same recovery as
                            // onError and returns before submitAddAccount.
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Mandate Failed", signedMessage + ", " + verificationCode));

                            jobManager.addJobInBackground(new MandateValidationJob("", justPayUserId, accountId));

                            if (isOtp) {
                                verifyMobileNumber(justPayUserId);
                            } else {
                                profileLoadPending = true;
                                deleteAccount();

                                jobManager.addJobInBackground(new DeleteAccountJob(accountId, 1, justPayUserId));

                                showErrorDialog(AddBankAccountCargillsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0L, false);
                            }

                            return;
                        } else {
                            // "UNKNOWN" is treated like success: its code is sent for validation
                            // and the flow continues.
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Mandate Success", signedMessage + ", " + verificationCode));
                            jobManager.addJobInBackground(new MandateValidationJob(verificationCode, justPayUserId, accountId));
                        }

                        // Reached only for VERIFIED or UNKNOWN codes.
                        submitAddAccount();
                    }
                });
            }
        });
    }

    /**
     * Opens the final result screen, passing the request code and every origin flag so that screen
     * can decide where to go next. Its OK result (301) makes onActivityResult close this screen
     * with OK.
     */
    private void openResultScreen() {
        Intent i = new Intent(this, JustPayAddAccountResultActivity.class);
        if (getIntent().hasExtra("REQUEST_CODE")) {
            i.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", 0));
        }
        i.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
        i.putExtra("toReceiveMoney", toReceiveMoney);
        i.putExtra("isFromDashboardAddAccount", fromDashboardAddAccount);
        i.putExtra("fromManagePaymentMethods", fromManagePaymentMethods);
        i.putExtra("fromReceiveMoneyAccountMethods", fromReceiveMoneyAccountMethods);
        i.putExtra("fromPayMeActivity", fromPayMeActivity);
        i.putExtra("fromNewFundTransferActivity", fromNewFundTransferActivity);
        // Always true from this screen.
        i.putExtra("toAddBankAccount", true);
        startActivityForResult(i, 301);

        // When opened from the dashboard add-account entry, this screen finishes right away
        // instead of waiting for the 301 result.
        if (fromDashboardAddAccount)
            finish();
    }

    /**
     * Completion of a delete. On success the profile is fetched again, and profileLoadPending then
     * decides between refilling the form and retrying submitMandate. Anything else shows the
     * default error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(final AccountStatusEvent event) {

        hideLoading();

        // A null status is treated as failure.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchProfile();
        } else {
            showErrorDialog(AddBankAccountCargillsActivity.this, null, getString(R.string.justpay_default_error_message), "Ok", null, null, true, 0, false, 0L, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDeleteJPAccountWebJobCompletedEvent(final TextPairK event) {

    }

    /**
     * Result of the final account device check queued by submitAddAccount. SUCCESS opens the
     * result screen. Otherwise a dialog shows the server message, or a default one, and a failure
     * analytics event records the message, count, bank, purpose and origin screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(final CodeLabel event) {

        hideLoading();
        // The event's rank is reported as the number of accounts in the analytics event.
        int accountsAdded = event.getRank();
        // Read before the status check, so selectedBank must still be set when this event arrives.
        String bankLabel = selectedBank.getBankName();

        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Account Device Signature Success", "status: " + event.getCode() + ", message: " + event.getLabel()));
            openResultScreen();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Account Device Signature Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));

            String errorMessage;

            // The message is used only when it is non-null, non-empty and not the literal text
            // "null". Otherwise the default mandate failure text is shown.
            if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                showErrorDialog(AddBankAccountCargillsActivity.this, null, event.getLabel(), "Ok", null, null, true, event.getSize(), true, 0L, false);
                errorMessage = event.getLabel();
            } else {
                showErrorDialog(AddBankAccountCargillsActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getSize(), true, 0L, false);
                errorMessage = getString(R.string.mandate_failed_error);
            }

            // Analytics errors are swallowed so they cannot affect the error dialog already shown.
            try {
                new AnalyticsEvent("BranchStandardEventAddPaymentInfo")
                        .addProperty("Add Status", "Fail")
                        .addProperty("Error Message", errorMessage)
                        .addProperty("No of Accounts", "" + accountsAdded)
                        .addProperty("Bank", bankLabel)
                        .addProperty("isReceivingMoney", CryptoUtils.toYesNo(toReceiveMoney))
                        .addProperty("From Screen", fromScreen)
                        .logEvent(this);

            } catch (Exception e) {

            }
        }
    }


    /**
     * Challenge result. SUCCESS with a usable label enrolls an identity under that label and then
     * signs the mandate with isOtp false. SUCCESS with a blank or "null" label, or any non-SUCCESS
     * code, shows an error dialog instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayChallengeWebJobCompletedEvent(final CodedTally event) {

        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Success", "status: " + event.getCode() + ", data: " + event.getLabel()));

            String errorMessage;
            // The label is the username to enroll. Blank or "null" is treated as a failed
            // challenge below.
            if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                String username = event.getLabel();
                CryptoUtils.logEvent(TAG, "jp_add_card_create_identity", "", "", 0);
                justPayManager.enroll(username, new EnrollCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {

                        Log.d(TAG, "createIdentity errorCode: " + errorCode);
                        Log.d(TAG, "createIdentity errorMessage: " + errorMessage);

                        // 101: an identity already exists, so it is removed and created again
                        if (errorCode == 101) {
                            // The log entry carries the current NIC and account number field
                            // values.
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Create Identity Failed- Identity already exists", errorCode + ", " + errorMessage + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));

                            // All stored identities are cleared before the second enroll, so a
                            // second 101 is not expected. Any second failure shows the mandate
                            // error dialog and ends the flow.
                            justPayManager.removeAllIdentities();
                            justPayManager.enroll(username, new EnrollCallback() {
                                @Override
                                public void onError(int errorCode2, String errorMessage2) {
                                    jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Create Identity Failed", errorCode2 + ", " + errorMessage2 + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));

                                    CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_failed", errorMessage2, "", errorCode2);
                                    hideLoading();
                                    // The dialog is posted to the UI thread because this callback
                                    // comes from the SDK.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(AddBankAccountCargillsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0L, false);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess() {
                                    jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Create Identity Success", "nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));

                                    CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_success", username, "", 0);

                                    // After enrollment, the mandate is signed with isOtp false, so
                                    // a signing failure rolls back instead of retrying the
                                    // challenge.
                                    signMandate(false);
                                }
                            });
                        } else {
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Create Identity Failed", errorCode + ", " + errorMessage + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));

                            CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_failed", errorMessage, "", errorCode);
                            hideLoading();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(AddBankAccountCargillsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0L, false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountCargillsActivity.this), "Add Account Create Identity Success", "nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));

                        Log.d(TAG, "createIdentity Success: " + username);
                        CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_success", username, "", 0);

                        // Same continuation as the retry branch: signMandate(false).
                        signMandate(false);
                    }
                });
            } else {
                // SUCCESS code with an unusable label: logs a failure and shows the default
                // mandate error.
                jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Failed", "status: " + event.getCode() + ", data: " + event.getLabel()));

                hideLoading();
                errorMessage = getString(R.string.mandate_failed_error);
                showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, "Ok", null, null, true, event.getCount(), true, 0L, false);
            }

        } else {
            // Non-SUCCESS: the server label is shown when usable, otherwise the default message.
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Failed", "status: " + event.getCode() + ", data: " + event.getLabel()));

            hideLoading();
            String errorMessage;
            if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                errorMessage = event.getLabel();
            } else {
                errorMessage = getString(R.string.mandate_failed_error);
            }
            showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, "Ok", null, null, true, event.getCount(), true, 0L, false);
        }
    }

    /**
     * Account-create result. SUCCESS stores the new account id from the label and opens the
     * random-amount screen. The special different-device code offers a delete-and-proceed dialog,
     * and every other failure shows an error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayCreateAccountWebJobCompletedEvent(final CountedLabel event) {

        hideLoading();

        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Success", "status: " + event.getCode() + ", message: " + event.getLabel()));

            Intent i = new Intent(this, AddAccountRandomAmountActivity.class);
            // accountId must be set here, since signMandate, MandateValidationJob and
            // submitAddAccount all read it later.
            accountId = event.getLabel();
            i.putExtra("ID", event.getLabel());
            i.putExtra("jpUserId", justPayUserId);
            i.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
            i.putExtra("BANK", selectedBank);
            i.putExtra("showResendOTP", true);
            // Goes through addAccountLauncher so the result reaches onAddAccountResult.
            addAccountLauncher.launch(i);

        } else {
            // Any failure clears the pending id so a later request-820 result cannot reuse a stale
            // value.
            pendingAccountId = "";

            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Different Device", "status: " + event.getCode() + ", message: " + event.getLabel()));

            // Exact code match, case-insensitive. Choosing Proceed deletes the existing user data;
            // after a successful delete the profile reload resumes the flow with submitMandate
            // when profileLoadPending is false.
            if (event.getCode().equalsIgnoreCase("already_registered_from_different_device")) {
                String title = getString(R.string.alert);
                String errorMessage = event.getLabel();
                String positiveText = getString(R.string.proceed);
                String negativeText = getString(R.string.cancel);
                DialogCallback callback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        Log.d(TAG, "showCustomError: 1");
                        // Cancel leaves the flow stopped on this screen.
                        deleteAccount();

                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
                // This dialog has a title and both buttons, unlike the single-button error dialogs
                // elsewhere.
                showErrorDialog(this, title, errorMessage, positiveText, negativeText, callback, false, 0, false, 0L, true);
            } else {
                jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));

                String errorMessage;
                if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                    errorMessage = event.getLabel();
                    showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, getResources().getString(R.string.ok), null, null, true, event.getCount(), true, 0L, false);
                } else {
                    errorMessage = getString(R.string.mandate_failed_error);
                    showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, "Ok", null, null, true, event.getCount(), true, 0L, false);
                }
            }


        }
    }

    /**
     * Device-signature result from createDeviceSignature. SUCCESS continues with submitMandate,
     * and failure shows the server message or the default text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayDeviceSignatureWebJobCompletedEvent(final TallyRecord event) {

        hideLoading();
        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Device Signature Success", "status: " + event.getCode() + ", message: " + event.getLabel()));

            submitMandate();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Device Signature Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));

            String errorMessage;
            if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                errorMessage = event.getLabel();
            } else {
                errorMessage = getString(R.string.mandate_failed_error);
            }
            showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, "Ok", null, null, true, event.getCount(), true, 0L, false);
        }
    }

    /**
     * User-create result from submitAccountDetails. SUCCESS stores the returned user id and starts
     * the device signature step. Failure shows the server message or the default text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayUserCreateWebJobCompletedEvent(final CodedCountRecord event) {

        hideLoading();

        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account User Create Success", "status: " + event.getCode() + ", message: " + event.getLabel()));

            // Every later job and SDK call is keyed by this id.
            justPayUserId = event.getLabel();

            createDeviceSignature();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account User Create Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));

            String errorMessage;
            if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                errorMessage = event.getLabel();
            } else {
                errorMessage = getString(R.string.mandate_failed_error);
            }
            showErrorDialog(AddBankAccountCargillsActivity.this, null, errorMessage, "Ok", null, null, true, event.getCount(), true, 0L, false);
        }
    }

    /**
     * Profile result. Success either fills the form (first load, or after a mandate rollback) or
     * continues the account flow with submitMandate (after a different-device delete).
     * TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other status shows a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(final PayloadLabel event) {

        hideLoading();
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The flag is cleared before filling, so the next successful profile event takes the
            // submitMandate branch unless something sets it again.
            if (profileLoadPending) {
                profileLoadPending = false;
                fillProfileFields(event.getPayload());
            } else {
                submitMandate();
            }
        } else {
            if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                showSnackbar(nameLayout, getString(R.string.justpay_default_error_message));
            }
        }
    }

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
        // Unregistering here pairs with the registration in onStart, so the stopped activity no
        // longer receives events.
        EventBus.getDefault().unregister(this);

    }
}

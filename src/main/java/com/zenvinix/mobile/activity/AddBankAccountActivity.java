package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import listeners.DialogCallback;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.Bank;

import app.config.CryptoUtils;
import app.config.AppConstants;

import jobs.AddAccountRequest;
import jobs.CreateJpUserRequest;
import jobs.DeviceSignatureRequest;
import jobs.InitialSetupRequest;
import jobs.JpChallengeRequest;
import jobs.RetrieveProfileRequest;
import jobs.SubmitBankAccountRequest;
import app.jobs.GetBankAccountsJob;

import app.trust.TrustManager;

import callbacks.EnrollCallback;

import app.adapters.AutoCompleteAdapter;

import analytics.AnalyticsEvent;

import app.callback.DrawerNotificationItem;

import app.events.BanksAutoFillEvent;
import app.events.CreateAccountEvent;
import app.events.DeleteAccountEvent;
import app.events.DeleteJpAccountEvent;
import app.events.DeviceSignatureEvent;
import app.events.JpChallengeEvent;
import app.events.JpDeviceSignatureEvent;
import app.events.RetrieveProfileEvent;
import app.events.UserCreateEvent;

import app.dialog.DrawerMenuFragment;
import fragments.OptionsFragment;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AddBankAccountActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, OptionsFragment.OptionsListener, BaseActivity.ScreenCallbacks {
  /**
   * Log tag, also handed to the helper classes through getTag so their log lines and analytics
   * events share it.
   */
  private static final String TAG = "AddBankAccountActivity";
  private final boolean active = true;
  private final String placeholderText = "";
  /**
   * Copied into jpUserAccountId when request 820 returns RESULT_OK, and reset to empty whenever
   * account creation reports a failure.
   */
  private String pendingAccountId = "";
  /**
   * Taken from the fromScreen extra in onCreate and only reported in the add-payment analytics
   * events.
   */
  private String fromScreen = "";
  /**
   * The four extraValue fields are written only by a request-3 result, and each one keeps its
   * previous value when its extra is absent.
   */
  private String extraValue1 = "";
  private String extraValue2 = "";
  private String extraValue3 = "";
  private String extraValue4 = "";
  private String firstName = "";
  private String lastName = "";
  /**
   * Replaced by the data of a successful UserCreateEvent, then sent with the profile, add-account,
   * device-signature, challenge and mandate requests.
   */
  private String jpUserId = "";
  /**
   * Set from CreateAccountEvent data or from pendingAccountId, and read by SignMandateCallback for
   * the mandate requests.
   */
  private String jpUserAccountId = "";
  /**
   * Read once from the identity SDK in onCreate, right after init, and reused by every
   * device-bound request.
   */
  private String deviceUserId = "";
  private PlaceHolderView drawerMenuView;
  private DrawerLayout drawerLayout;
  private LinearLayout mobileNumberLayout;
  private CustomFontTextView mobileNumberText;

  private DrawerMenuFragment drawerMenuFragment;
  /**
   * Filled by a case-insensitive name match in validateField, by an autocomplete click or by a
   * request-45 result. Its id is read by both submit requests, which is why updateNextButton keeps
   * Next disabled while it is null.
   */
  private Bank selectedBank;

  /**
   * Decides what a successful profile response does: while true it fills the form and is cleared,
   * and once false the response continues straight to sendAddAccountRequest.
   */
  private boolean isFirstLoad = true;
  /**
   * When true, the display-name field and the second checkbox are shown, and both are added to the
   * conditions for Next.
   */
  private boolean toReceiveMoney = false;
  /**
   * These origin flags are forwarded unchanged to the result screen; fromDashboardAddAccount also
   * makes this activity finish as soon as that screen is opened.
   */
  private boolean fromDashboardAddAccount = false;
  private boolean fromManagePaymentMethods = false;
  private boolean fromReceiveMoneyAccountMethods = false;
  private boolean fromPayMeActivity = false;
  /**
   * Replaced by the banks auto-fill event. Until then it is empty, so any typed bank name fails
   * validation with the invalid-bank message.
   */
  private ArrayList<Bank> bankList = new ArrayList<>();

  private TrustManager identitySdk;
  private LinearLayout nameErrorLayout;
  private LinearLayout emailErrorLayout;
  private LinearLayout nicErrorLayout;
  private LinearLayout accountNumberErrorLayout;
  private LinearLayout bankErrorLayout;
  private LinearLayout displayNameErrorLayout;

  private TextInputLayout nameLayout;
  private TextInputLayout emailLayout;
  private TextInputLayout nicLayout;
  private TextInputLayout accountNumberLayout;
  private TextInputLayout bankLayout;
  private TextInputLayout displayNameLayout;
  private LinearLayout contactLayout;
  private LinearLayout displayNameContainer;
  private AppCompatCheckBox termsCheckBox;
  private AppCompatCheckBox receiveMoneyCheckBox;
  private CustomFontButton nextButton;
  private CustomFontTextView nicHintText;

  static String getTag() {
    return TAG;
  }

  /**
   * Called when either checkbox changes. Clearing focus fires the fields' focus listeners, which
   * re-run validateField on the field being left; the bank and display-name fields are not cleared
   * here.
   */
  private void clearAllFocus() {
    accountNumberLayout.clearFocus();
    emailLayout.clearFocus();
    nameLayout.clearFocus();
    nicLayout.clearFocus();
  }

  /**
   * Reached only through retryJpUserProfile, after the duplicate-device prompt or after a failed
   * mandate signing. Offline, it shows the error under the name field and does not show progress.
   */
  private void requestJpUserProfile() {
    if (requiresNetwork()) {
      showLoading();
      RetrieveProfileRequest retrieveProfileRequest = new RetrieveProfileRequest(jpUserId);
      jobManager.addJobInBackground(retrieveProfileRequest);
    } else {
      showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * areAllFieldsValid runs first, and its bank check can set selectedBank from the typed text, so
   * the null test that follows already sees that match. Because every validator runs, each call
   * also refreshes every field's error message. For example, with toReceiveMoney true, valid
   * fields, terms checked and a display name of "Abc" (3 characters), the inner test fails and
   * Next stays disabled.
   */
  private void updateNextButton() {
    if (areAllFieldsValid() && selectedBank != null && termsCheckBox.isChecked()) {
      // Evaluates as "not receiving money, or display name valid and second checkbox checked", so
      // the extra checks apply only in receive-money mode.
      if (!toReceiveMoney || toReceiveMoney && validateField(displayNameLayout) && receiveMoneyCheckBox.isChecked()) {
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


  @Override
  public void onOptionsChanged(boolean isAvailable) {
    updateNextButton();
  }

  @Override
  public void onBackClicked() {
    finish();
  }

  @Override
  public void onDrawerClicked() {
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  @Override
  public void onRefreshRequested() {
  }

  @Override
  public void onDismissed() {
  }

  @Override
  public void setTabSelected(boolean isLoading) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1 comes from openUploadSelfie. RESULT_OK opens the result screen; result 11 shows
    // the mandate-failed dialog, which finishes on OK; any other result finishes at once.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        openAddAccountResult();
      } else {
        if (resultCode == 11) {
          showErrorDialog(AddBankAccountActivity.this, null, getString(R.string.mandate_failed_error), getString(R.string.ok), null, new DialogCallback() {
            @Override
            public void onPositiveClick() {
              finish();
            }

            @Override
            public void onNegativeClick() {

            }
          }, true, 0, false, 0, false);
        } else {
          finish();
        }
      }
    } else if (requestCode == 820 && resultCode == RESULT_OK) {
      // The amount-verification screen gets the pending account id, jpUserId and the stored
      // account count, and its outcome comes back as request 300.
      Intent intent = new Intent(AddBankAccountActivity.this, AddAccountRandomAmountActivity.class);
      jpUserAccountId = pendingAccountId;
      intent.putExtra("ID", jpUserAccountId);
      intent.putExtra("jpUserId", jpUserId);

      int noOfAccounts = CryptoUtils.getSavedAccounts(preferences).size();
      intent.putExtra("NoOfAccounts", noOfAccounts);
      intent.putExtra("BANK", selectedBank);

      startActivityForResult(intent, 300);
    } else if (requestCode == 38 && resultCode == RESULT_OK) {
      // The two parts are joined with one space, so VALUE "X" and VALUE2 "Y" put "X Y" in the name
      // field.
      firstName = data.getStringExtra("VALUE");
      lastName = data.getStringExtra("VALUE2");
      String name = firstName + " " + lastName;
      nameLayout.getEditText().setText(name);
      updateNextButton();
    } else if (requestCode == 23 && resultCode == RESULT_OK) {
      // No button refresh is needed here because the final updateNextButton covers it.
      String email = data.getStringExtra("VALUE");
      emailLayout.getEditText().setText(email);
    } else if (requestCode == 1 && resultCode == RESULT_OK) {
      String text = data.getStringExtra("VALUE");
      displayNameLayout.getEditText().setText(text);
    } else if (requestCode == 46 && resultCode == RESULT_OK) {
      String accountNumber = data.getStringExtra("VALUE");
      accountNumberLayout.getEditText().setText(accountNumber);
    } else if (requestCode == 45 && resultCode == RESULT_OK) {
      String bankName = data.getStringExtra("VALUE");
      // The bank object is taken from the serialized DATA extra, and the field text is set to that
      // bank's name.
      selectedBank = (Bank) data.getSerializableExtra("DATA");
      bankLayout.getEditText().setText(selectedBank.getBankName());
      updateNextButton();
    } else if (requestCode == 2 && resultCode == RESULT_OK) {
      String nic = data.getStringExtra("VALUE");
      nicLayout.getEditText().setText(nic);
      updateNextButton();
    } else if (requestCode == 43 && resultCode == RESULT_OK) {
      String mobileNumber = data.getStringExtra("VALUE");
      mobileNumberText.setText(mobileNumber);
      updateNextButton();
    } else if (requestCode == 3 && resultCode == RESULT_OK) {
      // Each of the four extras replaces its field only when it is present, so a partial result
      // keeps the earlier values.
      if (data != null && data.hasExtra("VALUE1")) {
        extraValue1 = data.getStringExtra("VALUE1");
      }
      if (data != null && data.hasExtra("VALUE2")) {
        extraValue2 = data.getStringExtra("VALUE2");
      }
      if (data != null && data.hasExtra("VALUE3")) {
        extraValue3 = data.getStringExtra("VALUE3");
      }
      if (data != null && data.hasExtra("VALUE4")) {
        extraValue4 = data.getStringExtra("VALUE4");
      }
      String city = extraValue1;
      if (extraValue2.length() > 0) {
        city += ", " + extraValue2;
      }
      updateNextButton();
    } else if (requestCode == 300 && resultCode == RESULT_OK) {
      Log.d(TAG, "VerifyAmountSuccess");
      if (data != null && data.hasExtra("DATA")) {
        String isIdentigyMandate = data.getStringExtra("DATA");
        Log.d(TAG, "VerifyAmountSuccess1: " + isIdentigyMandate);
        // Compared case-insensitively, so "TRUE" also signs the mandate with useJpAccount true.
        // Any other value, or a missing DATA extra, requests a challenge for jpUserId instead.
        if (isIdentigyMandate.equalsIgnoreCase("true")) {
          Log.d(TAG, "VerifyAmountSuccess2");
          scheduleMandateSigning(true);
        } else {
          Log.d(TAG, "VerifyAmountSuccess3");
          requestChallenge(jpUserId);
        }
      } else {
        Log.d(TAG, "VerifyAmountSuccess4");
        requestChallenge(jpUserId);
      }
    } else if (requestCode == 301 && resultCode == RESULT_OK) {
      // The result screen succeeded, so the whole flow reports RESULT_OK to the caller.
      setResult(RESULT_OK);
      finish();
    }

    updateNextButton();
  }

  /**
   * Package-level static entry points that let the listeners, SignMandateRunnable and
   * SignMandateCallback call private steps and read or write the shared enrolment state.
   */
  static void submitAccountDetails(AddBankAccountActivity host) {
    host.sendAccountDetails();
  }

  static void clearFocusOnCheck(AddBankAccountActivity host) {
    host.clearAllFocus();
  }

  static void retryJpUserProfile(AddBankAccountActivity host) {
    host.requestJpUserProfile();
  }

  static void refreshNextButton(AddBankAccountActivity host) {
    host.updateNextButton();
  }

  static void startJpUserCreate(AddBankAccountActivity host) {
    host.requestJpUserCreate();
  }

  /**
   * Despite its parameter name, this passes the jpUserId it is given on to requestChallenge.
   */
  static void requestJpAccount(AddBankAccountActivity host, String jpUserId) {
    host.requestChallenge(jpUserId);
  }

  static void submitAddAccount(AddBankAccountActivity host) {
    host.sendAddAccountRequest();
  }

  static void requestDeviceSignature(AddBankAccountActivity host) {
    host.generateDeviceSignatureRequest();
  }

  static TrustManager getIdentitySdk(AddBankAccountActivity host) {
    return host.identitySdk;
  }

  static String getJpUserId(AddBankAccountActivity host) {
    return host.jpUserId;
  }

  static void setJpUserId(AddBankAccountActivity host, String jpUserId) {
    host.jpUserId = jpUserId;
  }

  static String getJpUserAccountId(AddBankAccountActivity host) {
    return host.jpUserAccountId;
  }

  static void setJpUserAccountId(AddBankAccountActivity host, String jpUserAccountId) {
    host.jpUserAccountId = jpUserAccountId;
  }

  static Bank getSelectedBank(AddBankAccountActivity host) {
    return host.selectedBank;
  }

  static void setSelectedBank(AddBankAccountActivity host, Bank bank) {
    host.selectedBank = bank;
  }

  static boolean isToReceiveMoney(AddBankAccountActivity host) {
    return host.toReceiveMoney;
  }

  static String getFromScreen(AddBankAccountActivity host) {
    return host.fromScreen;
  }

  static void setFirstLoad(AddBankAccountActivity host, boolean isFirstLoad) {
    host.isFirstLoad = isFirstLoad;
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set-up order: read the origin, start the identity SDK, bind the views and listeners, apply
    // the intent flags, then fire the account-list and bank auto-fill requests.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_account);

    if (getIntent().hasExtra("fromScreen")) {
      fromScreen = getIntent().getStringExtra("fromScreen");
    }

    // The SDK is initialised before the device id is read, and the same instance later creates the
    // identity and signs mandates.
    identitySdk = TrustManager.getInstance(this);
    
    deviceUserId = identitySdk.getDeviceId();

    termsCheckBox = findViewById(R.id.checkbox2);
    receiveMoneyCheckBox = findViewById(R.id.checkbox3);
    displayNameContainer = findViewById(R.id.llDisplayNameMain);
    bankLayout = findViewById(R.id.tilEtBank);
    findViewById(R.id.rlBackAccount).setVisibility(View.GONE); // the bank is typed into tilEtBank here
    bankErrorLayout = findViewById(R.id.llError6);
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

    // Both checkboxes clear focus, so the field being edited is validated, and then refresh Next.
    termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      AddBankAccountActivity.clearFocusOnCheck(AddBankAccountActivity.this);
      AddBankAccountActivity.refreshNextButton(AddBankAccountActivity.this);
    });

    receiveMoneyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      AddBankAccountActivity.clearFocusOnCheck(AddBankAccountActivity.this);
      AddBankAccountActivity.refreshNextButton(AddBankAccountActivity.this);
    });

    // Opens a view intent for a chat link built from the stored ADD_CARD_CONTACT_NUMBER
    // preference.
    contactLayout.setOnClickListener(view -> {
      String phoneNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
      String url = "https://wa.me/" + phoneNumber;
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      startActivity(i);
    });

    mobileNumberLayout = findViewById(R.id.llMobileNumber);
    mobileNumberText = findViewById(R.id.etMobileNumber);
    // The stored number is shown first; a non-null MOBILE_NUMBER extra overrides it with all
    // spaces removed.
    mobileNumberText.setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

    if (getIntent().getExtras() != null) {
      Intent intent = getIntent();
      if (intent.hasExtra("MOBILE_NUMBER") && intent.getStringExtra("MOBILE_NUMBER") != null) {
        mobileNumberText.setText(intent.getStringExtra("MOBILE_NUMBER").replace(" ", ""));
      }
      // Each flag is written only when its extra is present and true, so a false or missing extra
      // leaves the default false.
      if (intent.hasExtra("TO_RECEIVE_MONEY") && intent.getBooleanExtra("TO_RECEIVE_MONEY", false)) {
        toReceiveMoney = intent.getBooleanExtra("TO_RECEIVE_MONEY", false);
      }
      if (intent.hasExtra("isFromDashboardAddAccount") && intent.getBooleanExtra("isFromDashboardAddAccount", false)) {
        fromDashboardAddAccount = intent.getBooleanExtra("isFromDashboardAddAccount", false);
      }
      if (intent.hasExtra("fromManagePaymentMethods") && intent.getBooleanExtra("fromManagePaymentMethods", false)) {
        fromManagePaymentMethods = intent.getBooleanExtra("fromManagePaymentMethods", false);
      }
      if (intent.hasExtra("fromReceiveMoneyAccountMethods") && intent.getBooleanExtra("fromReceiveMoneyAccountMethods", false)) {
        fromReceiveMoneyAccountMethods = intent.getBooleanExtra("fromReceiveMoneyAccountMethods", false);
      }
      if (intent.hasExtra("fromPayMeActivity") && intent.getBooleanExtra("fromPayMeActivity", false)) {
        fromPayMeActivity = intent.getBooleanExtra("fromPayMeActivity", false);
      }
    }

    // The display name and the second checkbox exist only in receive-money mode; otherwise they
    // are hidden and ignored by updateNextButton.
    if (toReceiveMoney) {
      receiveMoneyCheckBox.setVisibility(View.VISIBLE);
      findViewById(R.id.tvCheckBox3).setVisibility(View.VISIBLE);
      displayNameContainer.setVisibility(View.VISIBLE);
    } else {
      receiveMoneyCheckBox.setVisibility(View.GONE);
      findViewById(R.id.tvCheckBox3).setVisibility(View.GONE);
      displayNameContainer.setVisibility(View.GONE);
    }

    nextButton = findViewById(R.id.btnNext);

    drawerMenuView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);

    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
    // The drawer menu fragment goes into container_view without a back-stack entry.
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

    setupNavigationDrawer(drawerMenuView, drawerLayout);
    setTabSelectionListener(this);

    getIntent().getExtras();

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any visible progress is hidden before the submit request shows its own.
        hideLoading();

        AddBankAccountActivity.submitAccountDetails(AddBankAccountActivity.this);
      }
    });

    // All fields are empty at this point, so this call disables Next and clears the error views.
    updateNextButton();
    // Makes the first successful profile response fill the form rather than continue enrolment.
    isFirstLoad = true;

    // Both startup requests show progress and, offline, show the no-connection error instead.
    requestAccountList();

    setupEditTextCallbacks();
    attachScreenCallbacks(this);
    requestBankAutoFill();

  }

  static void launchUploadSelfie(AddBankAccountActivity host, String accountId) {
    host.openUploadSelfie(accountId);
  }

  /**
   * Receives the account id from the JpDeviceSignatureEvent data and passes it on with the current
   * jpUserId; the outcome comes back as request 1.
   */
  private void openUploadSelfie(String jpUserAccountId) {
    Log.d(TAG, "openUploadSelfieActivity jpUserAccountId: " + jpUserAccountId);
    Log.d(TAG, "openUploadSelfieActivity mjpUserId: " + jpUserId);

    Intent intent = new Intent(AddBankAccountActivity.this, AddAccountUploadSelfieActivity.class);
    intent.putExtra("jpUserAccountId", jpUserAccountId);
    intent.putExtra("jpUserId", jpUserId);
    startActivityForResult(intent, 1);
  }

  /**
   * Only when isNextFragment is true does the transaction go on the back stack, with tag as its
   * name. Any exception is printed and otherwise ignored.
   */
  private void replaceFragment(Fragment fragment, int containerId, boolean isNextFragment, String tag) {

    try {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(containerId, fragment);

      if (isNextFragment) {
        fragmentTransaction.addToBackStack(tag);
      }

      fragmentTransaction.commit();

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Offline, any progress is hidden before the error is shown under the name field.
   */
  private void requestAccountList() {
    if (requiresNetwork()) {
      showLoading();

      GetBankAccountsJob getAccountListRequest = new GetBankAccountsJob();
      jobManager.addJobInBackground(getAccountListRequest);
    } else {
      hideLoading();
      showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Focus listeners run validateField on both gaining and losing focus (hasFocus is ignored),
   * which shows or clears errors without touching Next. The Done action refreshes Next and returns
   * false, so the keyboard's default Done handling still runs.
   */
  private void setupEditTextCallbacks() {

    bankLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "setupEditTextCallbacks1");

        validateField(AddBankAccountActivity.this.bankLayout);
      }
    });

    nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "setupEditTextCallbacks1");

        validateField(AddBankAccountActivity.this.nameLayout);
      }
    });

    displayNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "setupEditTextCallbacks1");

        validateField(AddBankAccountActivity.this.displayNameLayout);
      }
    });

    emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        validateField(AddBankAccountActivity.this.emailLayout);
      }
    });


    nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        validateField(AddBankAccountActivity.this.nicLayout);
      }
    });

    accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        validateField(AddBankAccountActivity.this.accountNumberLayout);
      }
    });

    nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Log.d(TAG, "validateDataFields1");
          updateNextButton();
          handled = false;
        }
        return handled;
      }
    });


    displayNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Log.d(TAG, "validateDataFields1");
          updateNextButton();
          handled = false;
        }
        return handled;
      }
    });

    emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Log.d(TAG, "validateDataFields1");
          updateNextButton();
          handled = false;
        }
        return handled;
      }
    });


    nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Log.d(TAG, "validateDataFields1");
          updateNextButton();
          handled = false;
        }
        return handled;
      }
    });

    accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Log.d(TAG, "validateDataFields1");
          updateNextButton();
          handled = false;
        }
        return handled;
      }
    });
  }

  /**
   * Each value is decoded through CardUtils.decodeValue when its key is present and not null, and
   * is otherwise empty. A filled field is locked (half alpha, disabled) so the profile value can't
   * be edited, while an empty one stays editable; the NIC hint is shown only while the NIC is
   * empty. Any exception stops filling part-way and is ignored.
   */
  private void populateProfileFields(JSONObject response) {
    try {
      String email = response.has("jpUserEmail") && !response.isNull("jpUserEmail") ? CryptoUtils.decrypt(response.getString("jpUserEmail")) : "";
      emailLayout.getEditText().setText(email);
      if (emailLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
        emailLayout.getEditText().setAlpha(1.0f);
        emailLayout.getEditText().setEnabled(true);
      } else {
        emailLayout.getEditText().setAlpha(0.5f);
        emailLayout.getEditText().setEnabled(false);
      }

      String nic = response.has("jpUserNic") && !response.isNull("jpUserNic") ? CryptoUtils.decrypt(response.getString("jpUserNic")) : "";
      nicLayout.getEditText().setText(nic);
      if (nicLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
        nicLayout.getEditText().setAlpha(1.0f);
        nicHintText.setVisibility(View.VISIBLE);
        nicLayout.getEditText().setEnabled(true);
      } else {
        nicLayout.getEditText().setAlpha(0.5f);
        nicHintText.setVisibility(View.GONE);
        nicLayout.getEditText().setEnabled(false);
      }

      String firstName = response.has("jpFirstName") && !response.isNull("jpFirstName") ? CryptoUtils.decrypt(response.getString("jpFirstName")) : "";
      String lastName = response.has("jpLastName") && !response.isNull("jpLastName") ? CryptoUtils.decrypt(response.getString("jpLastName")) : "";

      // The name field is replaced only when both first and last names came back; otherwise the
      // field keeps whatever it already holds.
      if (firstName != null && !firstName.equals("") && lastName != null && !lastName.equals("")) {
        this.firstName = firstName;
        this.lastName = lastName;

        if (this.firstName.equalsIgnoreCase("") && this.lastName.equalsIgnoreCase("")) {
          nameLayout.getEditText().setText("");
          nameLayout.getEditText().setAlpha(1.0f);
          nameLayout.getEditText().setEnabled(true);
        } else {
          String name = this.firstName + " " + this.lastName;
          nameLayout.getEditText().setText(name);
          nameLayout.getEditText().setAlpha(0.5f);
          nameLayout.getEditText().setEnabled(false);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Expects jpUserId from user creation and a non-null selectedBank. The display name is sent even
   * outside receive-money mode, where its field is hidden.
   */
  private void sendAddAccountRequest() {

    if (requiresNetwork()) {

      showLoading();

      AddAccountRequest addAccountRequest = new AddAccountRequest(jpUserId,
        accountNumberLayout.getEditText().getText().toString(),
        selectedBank.getId(),
        1,
        deviceUserId,
        toReceiveMoney,
        displayNameLayout.getEditText().getText().toString());
      jobManager.addJobInBackground(addAccountRequest);
    } else {
      showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
    }
  }

  private void generateDeviceSignatureRequest() {
    if (requiresNetwork()) {
      showLoading();

      // A fresh random UUID with its dashes removed (32 hex characters) is made for every call, so
      // each signature request carries a new id.
      String id = UUID.randomUUID().toString().replace("-", "");
      DeviceSignatureRequest deviceSignatureRequest = new DeviceSignatureRequest(jpUserId, deviceUserId, "Android", id);
      jobManager.addJobInBackground(deviceSignatureRequest);
    } else {
      showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Posts the signing step to the UI thread. The flag tells SignMandateCallback what to retry on
   * failure: true asks for a new challenge, false reloads the profile and sends a mandate request.
   */
  private void scheduleMandateSigning(boolean isAddAccount) {
    runOnUiThread(new SignMandateRunnable(AddBankAccountActivity.this, isAddAccount));
  }

  /**
   * Name, NIC and email are upper-cased before sending, while the mobile and account numbers go as
   * typed. selectedBank must be non-null, which the Next gate ensures.
   */
  private void sendAccountDetails() {
    if (requiresNetwork()) {
      showLoading();

      SubmitBankAccountRequest submitBankAccountRequest = new SubmitBankAccountRequest(nameLayout.getEditText().getText().toString().toUpperCase(),
        "",
        nicLayout.getEditText().getText().toString().toUpperCase(),
        emailLayout.getEditText().getText().toString().toUpperCase(),
        mobileNumberText.getText().toString(),
        accountNumberLayout.getEditText().getText().toString(),
        selectedBank.getId());
      jobManager.addJobInBackground(submitBankAccountRequest);
    } else {
      showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * The caller's REQUEST_CODE is forwarded only when it was given, together with the stored
   * account count and every origin flag. The result screen's outcome comes back as request 301.
   */
  private void openAddAccountResult() {
    Intent resultIntent = new Intent(AddBankAccountActivity.this, JustPayAddAccountResultActivity.class);
    if (getIntent().hasExtra("REQUEST_CODE")) {
      Log.d(TAG, "requestCodeAddAccount1: " + getIntent().getIntExtra("REQUEST_CODE", 0));
      resultIntent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", 0));
    }

    int noOfAccounts = CryptoUtils.getSavedAccounts(preferences).size();
    resultIntent.putExtra("NoOfAccounts", noOfAccounts);
    resultIntent.putExtra("toReceiveMoney", toReceiveMoney);
    resultIntent.putExtra("isFromDashboardAddAccount", fromDashboardAddAccount);
    resultIntent.putExtra("fromManagePaymentMethods", fromManagePaymentMethods);
    resultIntent.putExtra("fromReceiveMoneyAccountMethods", fromReceiveMoneyAccountMethods);
    resultIntent.putExtra("fromPayMeActivity", fromPayMeActivity);

    startActivityForResult(resultIntent, 301);

    // From the dashboard this activity closes right after the result screen opens, so request 301
    // never returns here.
    if (fromDashboardAddAccount) {
      finish();
    }
  }

  /**
   * The five checks are stored first instead of chained with &&, so every field shows its current
   * error even when an earlier one fails. The display name is validated only so its error is
   * shown, and is not part of the returned value.
   */
  private boolean areAllFieldsValid() {

    boolean isAccountNumberOk = validateField(accountNumberLayout);
    boolean isEmailOk = validateField(emailLayout);
    boolean isNameOk = validateField(nameLayout);
    boolean isNicOk = validateField(nicLayout);
    boolean isBankOk = validateField(bankLayout);

    if (toReceiveMoney) {
      validateField(displayNameLayout);
    }

    return isAccountNumberOk &&
      isEmailOk &&
      isNameOk &&
      isNicOk &&
      isBankOk;
  }

  /**
   * Returns whether the field passes its rule and updates that field's error view through
   * CardUtils.setFieldError. An empty field usually returns false with no message, so blank fields
   * are never flagged red; any layout not listed counts as valid.
   */
  private boolean validateField(TextInputLayout til) {
    if (til == nameLayout) {
      // The length must be 4 to 49 characters: "Ann" (3) shows the invalid-name error, and a
      // 50-character name fails the same way.
      if (til.getEditText().getText().length() > 3 && til.getEditText().getText().length() < 50) {
        CryptoUtils.showFieldError(til, null, nameErrorLayout, this);
        return true;
      } else {
        if (til.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(til, null, nameErrorLayout, this);
        } else {
          CryptoUtils.showFieldError(til, getString(R.string.invalid_name), nameErrorLayout, this);
        }
        return false;
      }

    } else if (til == displayNameLayout) {
      if (til.getEditText().getText().length() > 3 && til.getEditText().getText().length() < 50) {
        CryptoUtils.showFieldError(til, null, displayNameErrorLayout, this);
        return true;
      } else {

        if (til.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(til, null, displayNameErrorLayout, this);
        } else {
          CryptoUtils.showFieldError(til, getString(R.string.invalid_name), displayNameErrorLayout, this);
        }

        return false;
      }

    } else if (til == emailLayout) {

      // An empty email is invalid but shows no message; a non-empty one must pass
      // CardUtils.isValidEmail.
      if (til.getEditText().getText().length() > 0) {

        if (CryptoUtils.isValidEmail(til.getEditText().getText().toString())) {
          CryptoUtils.showFieldError(til, null, emailErrorLayout, this);
          return true;
        } else {
          CryptoUtils.showFieldError(til, getString(R.string.invalid_email), emailErrorLayout, this);
          return false;
        }
      } else {
        CryptoUtils.showFieldError(til, null, emailErrorLayout, this);
        return false;
      }

    } else if (til == nicLayout) {
      // Same pattern as email, using CardUtils.isValidNic and the invalid-NIC message.
      if (til.getEditText().getText().length() > 0) {
        if (CryptoUtils.isValidNic(til.getEditText().getText().toString())) {
          CryptoUtils.showFieldError(til, null, nicErrorLayout, this);
          return true;
        } else {
          CryptoUtils.showFieldError(til, getString(R.string.invalid_nic), nicErrorLayout, this);
          return false;
        }
      } else {
        CryptoUtils.showFieldError(til, null, nicErrorLayout, this);
        return false;
      }
    } else if (til == accountNumberLayout) {
      // A single character, or text that CardUtils.isCardNumber accepts, is rejected with the
      // invalid-account error; for example "5" fails on length alone. Empty text is invalid with
      // no message, and anything else is accepted.
      if ((til.getEditText().getText().toString().length() == 1
        || CryptoUtils.isValidCardNumber(til.getEditText().getText().toString()))) {
        Log.d(TAG, "isCardNumber1");

        CryptoUtils.showFieldError(til, getString(R.string.invalid_bank_account_number), accountNumberErrorLayout, this);

        return false;
      } else {
        if (til.getEditText().getText().length() == 0) {
          Log.d(TAG, "isCardNumber2");
          CryptoUtils.showFieldError(til, null, accountNumberErrorLayout, this);
          return false;
        } else {
          Log.d(TAG, "isCardNumber3");
          CryptoUtils.showFieldError(til, null, accountNumberErrorLayout, this);
          return true;
        }


      }
    } else if (til == bankLayout) {
      // A case-insensitive match against bankList selects that bank, rewrites the text to the
      // bank's exact name and closes the suggestion list. For example, typing "abc bank" when the
      // list holds "ABC Bank" selects it and shows "ABC Bank".
      if (til.getEditText().getText().toString().length() > 0) {

        for (Bank item : bankList) {
          if (til.getEditText().getText().toString().equalsIgnoreCase(item.getBankName())) {
            selectedBank = item;
            til.getEditText().setText(selectedBank.getBankName());

            ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();

            CryptoUtils.showFieldError(til, null, bankErrorLayout, this);
            Log.d(TAG, "selected name has matching bank in array");

            return true;
          }
        }

        {
          Log.d(TAG, "selected name has NO matching bank in array");

          CryptoUtils.showFieldError(til, getResources().getString(R.string.invalid_bank_name), bankErrorLayout, this);
          return false;
        }

      } else {
        // An empty bank field counts as valid here; updateNextButton still requires selectedBank
        // before enabling Next.
        selectedBank = null;
        CryptoUtils.showFieldError(til, null, bankErrorLayout, this);
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * Wrapped in runOnUiThread so progress and error views are changed on the UI thread, whichever
   * thread calls it (SignMandateCallback calls it after a successful signing).
   */
  private void requestJpUserCreate() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (requiresNetwork()) {

          showLoading();

          CreateJpUserRequest createJpUserRequest = new CreateJpUserRequest(jpUserAccountId, deviceUserId, jpUserId, toReceiveMoney);
          jobManager.addJobInBackground(createJpUserRequest);

        } else {
          showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
      }
    });
  }

  /**
   * Called with jpUserId from every caller in this class, with the platform fixed as "ANDROID".
   */
  private void requestChallenge(String jpUserAccountId) {

    if (requiresNetwork()) {
      showLoading();

      JpChallengeRequest jpChallengeRequest = new JpChallengeRequest(jpUserAccountId, deviceUserId, "ANDROID");
      jobManager.addJobInBackground(jpChallengeRequest);

    } else {
      showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Offline, the error is shown under the mobile-number row rather than the name field.
   */
  private void requestBankAutoFill() {
    if (requiresNetwork()) {
      showLoading();

      InitialSetupRequest initialSetupRequest = new InitialSetupRequest(0, "", true, true);
      jobManager.addJobInBackground(initialSetupRequest);

    } else {
      hideLoading();
      showSnackbar(mobileNumberLayout, getString(R.string.no_internet_connetion));
    }
  }

  @Override
  public void onNotificationsUpdated() {
    String notificationsString = preferences.getString("in_app_notifications", "");

    int notificationsCount = 0;
    if (notificationsString.length() > 0) {
      notificationsCount = notificationsString.split("\n \n").length;
    }
    if (drawerMenuView != null) {
      drawerMenuView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

      drawerMenuView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(AddBankAccountActivity.this, 8, AddBankAccountActivity.this, notificationsCount));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRetrieveProfileDataWebJobCompletedEvent(RetrieveProfileEvent event) {

    hideLoading();

    if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
      if (isFirstLoad) {
        isFirstLoad = false;
        populateProfileFields(event.getData());
      } else {
        sendAddAccountRequest();
      }

    } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
      openMaintenance("");
    } else {
      showSnackbar(nameLayout, getString(R.string.justpay_default_error_message));
    }
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostJustPayChallengeWebJobCompletedEvent(JpChallengeEvent event) {

    Log.d(TAG, "onPostJustPayChallengeWebJobCompletedEvent1: " + event.getStatus());
    Log.d(TAG, "onPostJustPayChallengeWebJobCompletedEvent2: " + event.getData());

    // The subscriber already runs on the main thread, so runOnUiThread runs this body immediately.
    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

          if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {

            Log.d(TAG, "createItentityMessage: " + event.getData());

            CryptoUtils.logEvent(TAG, "jp_add_card_create_identity", "", "", 0);

            identitySdk.enroll(event.getData(), new EnrollCallback() {
              @Override
              public void onError(int errorCode, String errorMessage) {

                Log.d(TAG, "createIdentity errorCode: " + errorCode);
                Log.d(TAG, "createIdentity errorMessage: " + errorMessage);

                CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_failed", errorMessage, "", errorCode);


                // The SDK error path hides progress and posts the dialog to the UI thread.
                AddBankAccountActivity.this.hideLoading();
                AddBankAccountActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                  }
                });

              }

              @Override
              public void onSuccess() {
                Log.d(TAG, "createIdentity Success: " + event.getData());

                CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_success", event.getData(), "", 0);

                scheduleMandateSigning(false);
              }
            });
          } else {
            AddBankAccountActivity.this.hideLoading();
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          }
        } else {
          AddBankAccountActivity.this.hideLoading();
          if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, event.getData(), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          } else {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          }
        }
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(BanksAutoFillEvent event) {

    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      public void run() {
        AddBankAccountActivity.this.hideLoading();

        Log.d(TAG, "GetMoneyTransferBanksAutoFillWebJobCompletedEvent: " + event.getBanks().size());


        bankList = event.getBanks();

        {
          AutoCompleteAdapter adapter = new AutoCompleteAdapter(AddBankAccountActivity.this, R.layout.activity_main, R.id.tvTextView, bankList);

          AutoCompleteTextView bankView = (AutoCompleteTextView) bankLayout.getEditText();
          bankView.setAdapter(adapter);

          bankView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

              Object item = adapterView.getItemAtPosition(position);
              AddBankAccountActivity.setSelectedBank(AddBankAccountActivity.this, (Bank) item);
              bankLayout.getEditText().setText(AddBankAccountActivity.getSelectedBank(AddBankAccountActivity.this).getBankName());

              Log.d(TAG, "setOnItemClickListener: " + AddBankAccountActivity.getSelectedBank(AddBankAccountActivity.this).getId());

              AddBankAccountActivity.refreshNextButton(AddBankAccountActivity.this);
            }
          });
          // Suggestions appear after one typed character.
          bankView.setThreshold((int) 1);
        }

      }

    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent event) {
    hideLoading();
    if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
      requestAccountList();
    } else {
      showErrorDialog(AddBankAccountActivity.this, null, getString(R.string.justpay_default_error_message), "Ok", null, null, true, 0, false, 0, false);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostDeleteJPAccountWebJobCompletedEvent(DeleteJpAccountEvent event) {
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostJustPayCreateAccountWebJobCompletedEvent(CreateAccountEvent event) {

    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AddBankAccountActivity.this.hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
          Intent intent = new Intent(AddBankAccountActivity.this, AddAccountRandomAmountActivity.class);
          AddBankAccountActivity.setJpUserAccountId(AddBankAccountActivity.this, event.getData());
          intent.putExtra("ID", AddBankAccountActivity.getJpUserAccountId(AddBankAccountActivity.this));
          intent.putExtra("jpUserId", AddBankAccountActivity.getJpUserId(AddBankAccountActivity.this));

          int noOfAccounts = CryptoUtils.getSavedAccounts(preferences).size();
          intent.putExtra("NoOfAccounts", noOfAccounts);
          intent.putExtra("BANK", selectedBank);

          AddBankAccountActivity.this.startActivityForResult(intent, 300);
        } else {
          AddBankAccountActivity.this.pendingAccountId = "";
          // For an account registered from another device, the server text is shown in a confirm
          // dialog, and Proceed reloads the profile; Cancel does nothing.
          if (event.getStatus().equalsIgnoreCase("already_registered_from_different_device")) {
            AddBankAccountActivity.this.showWarningDialog(AddBankAccountActivity.this, null, event.getData(), getResources().getString(R.string.proceed), getResources().getString(R.string.cancel), false, new DialogCallback() {
              @Override
              public void onPositiveClick() {
                AddBankAccountActivity.retryJpUserProfile(AddBankAccountActivity.this);
              }

              @Override
              public void onNegativeClick() {

              }
            }, false, false, false);
            return;
          } else {
            if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {
              AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, event.getData(), getResources().getString(R.string.ok), null, null, true, event.getErrorCode(), true, 0, false);
            } else {
              AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
            }
          }
        }
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostJustPayDeviceSignatureWebJobCompletedEvent(DeviceSignatureEvent event) {

    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        AddBankAccountActivity.this.hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

          AddBankAccountActivity.submitAddAccount(AddBankAccountActivity.this);
        } else {

          if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, event.getData(), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          } else {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          }
        }
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostJustPayUserCreateWebJobCompletedEvent(UserCreateEvent event) {

    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        AddBankAccountActivity.this.hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
          AddBankAccountActivity.setJpUserId(AddBankAccountActivity.this, event.getData());

          AddBankAccountActivity.requestDeviceSignature(AddBankAccountActivity.this);
        } else {
          if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, event.getData(), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          } else {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
          }
        }

      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(JpDeviceSignatureEvent event) {
    AddBankAccountActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        AddBankAccountActivity.this.hideLoading();
        int justpayAccountsCount = event.getAccountCount();
        String bank = AddBankAccountActivity.getSelectedBank(AddBankAccountActivity.this).getBankName();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

          new AnalyticsEvent("BranchStandardEventAddPaymentInfo")
            .addProperty("Add Status", "Success")
            .addProperty("Error Message", "")
            .addProperty("No of Accounts", justpayAccountsCount + "")
            .addProperty("Bank", bank)
            .addProperty("isReceivingMoney", CryptoUtils.toYesNo(AddBankAccountActivity.isToReceiveMoney(AddBankAccountActivity.this)))
            .addProperty("From Screen", AddBankAccountActivity.getFromScreen(AddBankAccountActivity.this))
            .logEvent(AddBankAccountActivity.this);

          AddBankAccountActivity.launchUploadSelfie(AddBankAccountActivity.this, event.getData());
        } else {
          String branchMsg = "";
          if (event.getData() != null && !event.getData().equalsIgnoreCase("") && !event.getData().equalsIgnoreCase("null")) {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, event.getData(), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
            branchMsg = event.getData();
          } else {
            AddBankAccountActivity.this.showErrorDialog(AddBankAccountActivity.this, null, AddBankAccountActivity.this.getString(R.string.mandate_failed_error), "Ok", null, null, true, event.getErrorCode(), true, 0, false);
            branchMsg = AddBankAccountActivity.this.getString(R.string.mandate_failed_error);
          }
          try {
            new AnalyticsEvent("BranchStandardEventAddPaymentInfo")
              .addProperty("Add Status", "Fail")
              .addProperty("Error Message", branchMsg)
              .addProperty("No of Accounts", justpayAccountsCount + "")
              .addProperty("Bank", bank)
              .addProperty("isReceivingMoney", CryptoUtils.toYesNo(AddBankAccountActivity.isToReceiveMoney(AddBankAccountActivity.this)))
              .addProperty("From Screen", AddBankAccountActivity.getFromScreen(AddBankAccountActivity.this))
              .logEvent(AddBankAccountActivity.this);
          } catch (Exception ignored) {

          }
        }
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      EventBus.getDefault().register(this);
    } catch (Throwable th) {

    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

}

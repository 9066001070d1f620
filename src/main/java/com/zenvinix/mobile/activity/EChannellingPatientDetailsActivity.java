/*
 * Collects a patient's title, name, mobile number, NIC and email for an appointment slot, creates
 * the booking, and then takes the user through choosing and authorising a payment. onCreate fills
 * the header from intent extras, and the pay button queues a booking job. The booking result
 * stores refNo and amount and opens the payment-methods sheet, which calls confirmPayment. That
 * asks for an in-app password or the device credential, and both paths end in the same card-type
 * dispatch that queues a payment or challenge job. Every job answers through EventBus, so the
 * handlers below only receive results between onStart and onStop, and they read shared fields
 * (selectedCard, enteredPassword, refNo, amount, sessionId, paymentAmount) that earlier steps must
 * already have set.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CardPaymentJob;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.CreateBookingJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.UtilFeesJob;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.CreditDetailAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.DetailRecord;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.TargetHolder;
import app.events.TypedRef;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.DialogCallback;

import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PaymentDetails;
import app.model.PersonalDetails;
import app.model.TaggedValue;
import app.model.UserDetails;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.text.SpacingTextWatcher;

/**
 * Serves as the listener for the drawer, tabs, image source, keyboard visibility, password dialog
 * and payment-methods sheet. Several of these callbacks are left empty here, so those events have
 * no effect on this screen.
 */
public class EChannellingPatientDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.KeyboardVisibilityListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, PaymentMethodsFragment.Listener {
    private static final String TAG = EChannellingPatientDetailsActivity.class.getSimpleName();
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    /**
     * The slot from the "DATA" extra. Its day and date fill the header, and both the object and
     * its session id go into the booking job.
     */
    private PaymentDetails slotDetails = null;
    private TextInputLayout nameLayout, mobileLayout, nicLayout, emailLayout;
    private LinearLayout nameErrorLayout, mobileErrorLayout, nicErrorLayout, emailErrorLayout;
    private RecyclerView titleRecycler;
    private CreditDetailAdapter titleAdapter;
    /**
     * Set to the first entry in onCreate, so the pay click always has a title label even if the
     * user never taps one.
     */
    private TaggedValue selectedTitle = null;
    private CustomFontButton payButton;
    private CustomFontTextView dateText, doctorNameText, specialtyText, hospitalNameText, aptNoText;
    /**
     * Read from the "hospital" extra. submitBooking sends its code and name with the booking.
     */
    private UserDetails userDetails;
    /**
     * Read from the "searchResult" extra. It supplies the doctor name, code, specialty and
     * hospital name for the header and the booking.
     */
    private PersonalDetails personalDetails;
    /**
     * Read from the "selectedBookNow" extra. Its id, date and day go into the booking, and its
     * appointment number is shown in the header.
     */
    private PaymentDetails bookNowDetails;
    /**
     * Stays empty on the device-credential path, because only onPasswordEntered assigns it. The
     * payment jobs read it when their runnables execute.
     */
    private String enteredPassword = "";
    /**
     * Assigned in confirmPayment. Every later step (password, credential result, verification,
     * session and 3DS handlers) dereferences it, so those steps rely on confirmPayment having run
     * first.
     */
    private PaymentCard selectedCard = null;

    /**
     * Holds "0" until the booking response replaces it with the session amount as a double string,
     * for example 1500 becomes "1500.0". startPayment parses it, and it is sent to the result
     * screen.
     */
    private String amount = "0";
    /**
     * Taken from the booking response and sent with every CardPaymentJob.
     */
    private String refNo = "";
    private ConnectionSettings verifyResult;
    /**
     * Set by the gateway session handler. It is used for the card session update and later for the
     * 3DS request in startPayment.
     */
    private String sessionId;
    private String reference = "";
    /**
     * Passed unchanged to the 3DS job as the currency argument.
     */
    private String currency = "LKR";

    /**
     * Regenerated on every startPayment call as the first block of a random UUID.
     */
    private String requestId;
    private String correlationId;
    /**
     * The first element of the fee array computed in startPayment. It is added to the amount only
     * when it is positive.
     */
    private double serviceFee;
    /**
     * A fresh reference from startPayment. It is passed positionally into the parameter that
     * requestMpg3ds names cardId.
     */
    private String generatedRef;
    /**
     * Holds the extraFees value from confirmPayment and becomes the last argument of every
     * CardPaymentJob.
     */
    private double paymentAmount = 0.0;
    private PaymentMethodsFragment paymentMethodsFragment;


    @Override
    public void setTabSelected(boolean qrMode) {
    }

    @Override
    public void onBackClicked() {

        finish();
    }


    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean open) {
        // Re-runs full validation whenever the keyboard opens or closes. This keeps the pay button
        // state current even when the user dismisses the keyboard without pressing Done.
        updatePayButton();
    }

    @Override
    public void showAddAccount() {
        // Opens the add-account screen only when isScreenLockSet allows it. Request code 71 is
        // also used by applyPromo, and onActivityResult handles neither.
        if (isScreenLockSet()) {
            Intent AddBankAccount = new Intent(this, AddBankAccountCargillsActivity.class);
            AddBankAccount.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(AddBankAccount, 71);
        }


    }

    /**
     * Runs after the card session update reports success. It builds fresh ids, computes the
     * service fee and total, and queues the 3DS job using the sessionId set earlier.
     */
    private void startPayment() {

        // A UUID string has the form 8-4-4-4-12 hex digits, so cutting at the first '-' keeps
        // eight characters. For example, "123e4567-e89b-..." becomes "123e4567".
        requestId = UUID.randomUUID().toString();
        requestId = requestId.substring(0, requestId.indexOf('-'));
        correlationId = UUID.randomUUID().toString();
        correlationId = correlationId.substring(0, correlationId.indexOf('-'));
        generatedRef = CryptoUtils.generateTimestamp();

        // Only element 0 of the returned fee array is used. With amount "1500.0" and a fee of 50,
        // totalStr becomes "1550.0". With a fee of 0 or less, totalStr stays exactly the amount
        // string.
        serviceFee = CryptoUtils.calculateFees(Double.parseDouble(amount), 36, preferences, selectedCard, 0, "", null)[0];
        double total = Double.parseDouble(amount);
        String totalStr = amount;
        if (serviceFee > 0) {
            totalStr = "" + (total + serviceFee);
        }

        // The card token is sent in the parameter that requestMpg3ds names cardNo.
        String description = selectedCard.getCardToken();
        requestMpg3ds(sessionId, totalStr, currency, generatedRef, description);
    }

    @Override
    public void confirmPayment(PaymentCard selectedCard, String promoCode, double amount) {
        paymentAmount = amount;
        this.selectedCard = selectedCard;

        // A security option of 1 selects the in-app password dialog. Any other value, including
        // the default 0, falls back to the device lock screen.
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) { //normal password
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The dialog reports back through onPasswordEntered or onPasswordCancelled.
            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            //device keyguard
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                // The card id and loyalty flag are saved with commit, which writes synchronously,
                // before the credential screen is launched. onActivityResult then dispatches on
                // the selectedCard field.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedCard.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedCard.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent passwordIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                // The outcome arrives in onActivityResult under CREDENTIAL_REQUEST_CODE. Only
                // RESULT_OK proceeds to payment.
                startActivityForResult(passwordIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock screen no payment is started. If the preference flag is
                // set, a job is first queued to delete all saved payment methods, and then the
                // error is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "",
                        null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordCancelled(Boolean fromBiometric) {

    }

    @Override
    public void onPasswordEntered(String password, Boolean fromBiometric) {

        enteredPassword = password;
        showLoading();
        if (!fromBiometric) { // entered password, not biometric

            // The checks run in this order and the first match wins. Accounts go first, then
            // payment types four, eight and nine, and everything else goes to the default
            // challenge job.
            if (selectedCard.isAccount()) {
                // Concatenating with "" turns the account number into the string the job expects.
                submitCardPaymentJob(selectedCard.getAccountDetails().getAccountNumber() + "",
                        enteredPassword, reference, "5");
            } else if (selectedCard.isInAppCredits()) {
                submitCardPaymentFour(enteredPassword, reference, "5");
            } else if (selectedCard.isCardRefundedMoney()) {
                submitCardPaymentEight(enteredPassword, reference, "8");

            } else if (selectedCard.isAccountRefundedMoney()) {
                submitCardPaymentNine(enteredPassword, reference, "9");

            } else
                submitDefaultPayment();
        } else {
            if (selectedCard.isAccount()) {
                submitCardPaymentJob(selectedCard.getAccountDetails().getAccountNumber() + "",
                        enteredPassword, reference, "5");
            } else if (selectedCard.isInAppCredits()) {
                submitCardPaymentFour(enteredPassword, reference, "5");
            } else if (selectedCard.isCardRefundedMoney()) {
                submitCardPaymentEight(enteredPassword, reference, "8");

            } else if (selectedCard.isAccountRefundedMoney()) {
                submitCardPaymentNine(enteredPassword, reference, "9");

            } else
                submitDefaultPayment();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings value) {
        this.verifyResult = value;

        if (verifyResult.getHost() != null && verifyResult.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            // A challenge starts the gateway session job. The chain continues in the gateway
            // session handler, then the session update handler, then startPayment.
            submitMpgSession();
        } else if (verifyResult.getHost() != null && verifyResult.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // The type id is "2" for loyalty cards, otherwise "4" for payment type four, otherwise
            // "1". For example, a loyalty card that also reports type four still sends "2". This
            // path sends the card id, not an account number.
            submitCardPaymentJob(selectedCard.getCardId(), enteredPassword, reference, selectedCard.isLoyaltyPoints() ? "2" : (selectedCard.isInAppCredits() ? "4" : "1"));

        } else if (verifyResult.getHost() != null && verifyResult.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // Every non-proceed outcome removes the IS_CUSTOM_VALUE_RELOAD preference and hides
            // loading.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent paymentFailedActivity = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(paymentFailedActivity);
        } else if (verifyResult.getHost() != null && verifyResult.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent userBlockedActivity = new Intent(this, UserBlockedActivity.class);
            startActivity(userBlockedActivity);
            // The blacklisted path finishes this screen after opening the blocked screen, whereas
            // the rejected path above leaves it in the back stack.
            finish();
        } else if (verifyResult.getHost() != null && verifyResult.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();

            showErrorDialog(this, null, getString(R.string.default_error_message),
                    "Ok", null,
                    null, false, 0, false, 0, false);

        } else {
            hideLoading();

            // A null host also reaches this branch. The mode text is shown when it is non-empty,
            // and otherwise the default message.
            showErrorDialog(this, null,
                    !verifyResult.getMode().equalsIgnoreCase("") ? verifyResult.getMode() : getString(R.string.default_error_message),
                    "Ok", null,
                    null, false, 0, false, 0, false);

            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_patient_details);
        dateText = findViewById(R.id.tvDate);
        doctorNameText = (CustomFontTextView) findViewById(R.id.tvDoctorName);
        specialtyText = (CustomFontTextView) findViewById(R.id.tvSpecialty);
        hospitalNameText = (CustomFontTextView) findViewById(R.id.tvHospitalName);
        payButton = findViewById(R.id.btnPay);
        aptNoText = (CustomFontTextView) findViewById(R.id.tvAptNo);
        titleRecycler = findViewById(R.id.rvSuffixes);
        titleAdapter = new CreditDetailAdapter(this, new ArrayList<>());
        // Two columns, so the five titles below take three rows.
        titleRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        // The other three extras are read only when "DATA" is present. Without it the header keeps
        // its layout defaults.
        if (getIntent().hasExtra("DATA")) {
            slotDetails = (PaymentDetails) getIntent().getSerializableExtra("DATA");
            userDetails = (UserDetails) getIntent().getSerializableExtra("hospital");
            personalDetails = (PersonalDetails) getIntent().getSerializableExtra("searchResult");
            bookNowDetails = (PaymentDetails) getIntent().getSerializableExtra("selectedBookNow");
            String dateStr = slotDetails.getMainLabel();
            String date = "";
            try {
                // If formatDate throws a ParseException, date stays empty and the header shows the
                // day followed by a single space.
                date = CryptoUtils.formatDate(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateText.setText(slotDetails.getHintText() + " " + date);
            doctorNameText.setText(personalDetails.getAccountName());
            specialtyText.setText(personalDetails.getBankName());
            hospitalNameText.setText(personalDetails.getNicBackImage());
            aptNoText.setText(getResources().getString(R.string.apt_no) + " " + bookNowDetails.getCount());

        }
        // A tap replaces the selected title, marks it in the adapter and redraws the grid.
        titleAdapter.setListener(new CreditDetailAdapter.CreditSelectListener() {
            @Override
            public void onSelected(TaggedValue creditDetail) {
                selectedTitle = creditDetail;
                titleAdapter.setSelectedCredit(selectedTitle);
                titleAdapter.notifyDataSetChanged();

            }
        });
        titleRecycler.setAdapter(titleAdapter);
        // Five fixed titles with ids 1 to 5, all created with the false flag. Selection is tracked
        // through setSelectedCredit rather than through that flag.
        ArrayList<TaggedValue> books = new ArrayList<>();
        TaggedValue val1 = new TaggedValue(1, false, "Mr");
        TaggedValue val2 = new TaggedValue(2, false, "Ms");
        TaggedValue val3 = new TaggedValue(3, false, "Mrs");
        TaggedValue val4 = new TaggedValue(4, false, "Dr");
        TaggedValue val5 = new TaggedValue(5, false, "Rev");
        books.add(val1);
        books.add(val2);
        books.add(val3);
        books.add(val4);
        books.add(val5);

        titleAdapter.setCredits(books);
        titleAdapter.setSelectedCredit(books.get(0));
        selectedTitle = books.get(0);
        titleAdapter.notifyDataSetChanged();

        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        mobileLayout = (TextInputLayout) findViewById(R.id.tilEtMobileNumber);
        mobileErrorLayout = (LinearLayout) findViewById(R.id.llError2);
        nicLayout = (TextInputLayout) findViewById(R.id.tilEtNIC);
        nicErrorLayout = (LinearLayout) findViewById(R.id.llError3);
        emailLayout = (TextInputLayout) findViewById(R.id.tilEtEmail);
        emailErrorLayout = (LinearLayout) findViewById(R.id.llError4);
        payButton = findViewById(R.id.btnPay);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer menu fragment is kept in a field and placed into container_view without
        // animation.
        replaceFragment(drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false), R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);
        // The button is enabled only when isFormValid passes. Spaces are stripped from the mobile
        // number before booking, so "077 123 4567" is sent as "0771234567".
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBooking(nameLayout.getEditText().getText().toString(),
                        mobileLayout.getEditText().getText().toString().replace(" ", ""),
                        slotDetails, selectedTitle.getLabel(), nicLayout.getEditText().getText().toString(),
                        emailLayout.getEditText().getText().toString());
            }
        });
        // All fields start empty, so the button starts disabled.
        updatePayButton();
        setupInputListeners();
        setKeyboardVisibilityListener(this);
        // Queued on every creation. The reply is handled in
        // onRetrieveUtilFeesWebJobCompletedEvent, which hides this loading indicator.
        requestUtilFees();
    }

    /**
     * Loading is shown only when the job is actually queued. When offline, a message is shown on
     * the water_view view instead.
     */
    private void requestUtilFees() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UtilFeesJob());
        } else {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));

        }
    }


    /**
     * Only when animate is true is the transaction added to the back stack, under the given
     * name. Any exception is printed and swallowed, so a failed replace leaves
     * the container without the drawer menu rather than crashing.
     */
    private void replaceFragment(Fragment fragment, int intoViewId, boolean animate, String backStackFragmentName) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(intoViewId, fragment);
            if (animate) {
                fragmentTransaction.addToBackStack(backStackFragmentName);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Focus changes validate only the field involved, both when it gains and when it loses focus.
     * The Done action re-validates the whole form through updatePayButton. Returning false leaves
     * the Done key unconsumed, so the keyboard's default handling still runs.
     */
    private void setupInputListeners() {


        // setFilters replaces any filters the field already had.
        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nameLayout);

            }
        });

        // The hint shows the spaced layout of ten digits plus two spaces, which is twelve
        // characters, matching the length cap set below.
        mobileLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileLayout.getEditText(), " ", 3, 6));
        mobileLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileLayout.getEditText().setHint("077 123 4567");
        mobileLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        mobileLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(mobileLayout);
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
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updatePayButton();
                }
                return false;
            }
        });
        mobileLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updatePayButton();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updatePayButton();
                }
                return false;
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updatePayButton();
                }
                return false;
            }
        });
    }


    /**
     * Runs the full validation, which also refreshes every error hint, and then switches both the
     * enabled state and the background drawable to match.
     */
    private void updatePayButton() {
        if (isFormValid()) {
            payButton.setEnabled(true);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            payButton.setEnabled(false);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }

    }


    /**
     * All four fields are required, because validateField returns false for an empty field even
     * though it shows no error.
     */
    private boolean isFormValid() {
        // every field is validated so that all error hints get refreshed
        boolean emailValid = validateField(emailLayout);
        boolean nameValid = validateField(nameLayout);
        boolean nicValid = validateField(nicLayout);
        boolean mobileValid = validateField(mobileLayout);
        return emailValid && nameValid && nicValid && mobileValid;
    }


    /**
     * Each known field has three outcomes: valid (error cleared, true), empty (error cleared,
     * false), or invalid (error shown, false). The layout is matched by reference.
     */
    private boolean validateField(TextInputLayout textInputLayout) {
        if (textInputLayout == nameLayout) {
            // Only lengths 4 to 49 pass. "Ann" (3 characters) shows invalid_name, and so does a
            // 50-character name.
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
                return true;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_name), nameErrorLayout, this);
                return false;

            }
        } else if (textInputLayout == mobileLayout) {

            // Spaces inserted by the spacing watcher are removed before the check, so "077 123
            // 4567" is tested as "0771234567".
            if (CryptoUtils.isValidMobileNumber(textInputLayout.getEditText().getText().toString().replace(" ", ""))) {
                CryptoUtils.showFieldError(textInputLayout, null, mobileErrorLayout, this);
                return true;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, mobileErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                return false;
            }
        } else if (textInputLayout == nicLayout) {
            // A non-empty NIC that fails isValidNic shows the error. Note that the empty check
            // comes second here, unlike the name and mobile checks.
            if (textInputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(textInputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                return false;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                return true;
            }

        } else if (textInputLayout == emailLayout) {
            // Follows the same order as the NIC check: a non-empty invalid email shows an error,
            // empty is silently invalid, and anything else is valid.
            if (textInputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(textInputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                return false;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                return true;
            }
        }

        // Any layout other than the four known ones counts as valid.
        return true;
    }

    /**
     * The strings, amount and item are passed positionally into the sheet, while all the boolean
     * and trailing arguments are fixed here. The sheet answers through confirmPayment,
     * showAddCard, showAddAccount and applyPromo.
     */
    private void showPaymentOptions(String amount, String floatTransferFee, String productId, String
            paymentType, String accountNumber, double merchantCategoryId, ItemInfo itemInfo) {

        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, floatTransferFee, productId, paymentType, accountNumber, false, merchantCategoryId, itemInfo, true, true, true, true, "", "", null, true);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");


    }

    /**
     * Queues the gateway session job for the selected card's token. Its reply is handled in
     * onCreatePaymentGatewaySessionWebJobCompletedEvent.
     */
    private void submitMpgSession() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getCardToken(), AppConstants.PAYMENT_GATEWAY_TYPE));
            showLoading();
        } else {
            showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

        }
    }

    /**
     * When online it queues the job and leaves the loading indicator from earlier steps running.
     * When offline it hides that indicator before showing the message.
     */
    private void requestMpg3ds(String sessionId, String amount, String currency, final String cardId,
                               final String cardNo) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, cardId, cardNo, false,
                    AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

        }

    }

    /**
     * The booking job takes a long positional list in which empty strings fill the unused slots.
     * The session id comes from the slot, and the id, date and day come from the book-now details.
     * The reply arrives in onPostCreateBookingWebJobCompletedEvent.
     */
    private void submitBooking(String name, String mobile, PaymentDetails PaymentDetails, String title, String nic, String email) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new CreateBookingJob("", "", "", "", mobile, title, name,
                    nic, "", userDetails.getFirstName(), userDetails.getLastName(), PaymentDetails.getNote(), personalDetails.getAccountName(), this.bookNowDetails.getReference(),
                    this.bookNowDetails.getMainLabel(), this.bookNowDetails.getHintText(), "",
                    PaymentDetails, email, personalDetails.getAccountNumber(), personalDetails.getBankName()));

        } else {
            hideLoading();
            showSnackbar(doctorNameText, getString(R.string.no_internet_connetion));

        }

    }

    /**
     * Queues the challenge job with the fixed string "1000" and the card id. This is the fallback
     * for cards that match none of the other types.
     */
    private void submitDefaultPayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ChallengeDefaultJob("1000", selectedCard.getCardId()));
            showLoading();

        } else {
            showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

        }
    }

    /**
     * The job reads the refNo, enteredPassword and paymentAmount fields at the moment the runnable
     * executes, together with the accountNo, reference and cardTypeId arguments.
     */
    private void submitCardPaymentJob(final String accountNo, final String password, final String
            reference, final String cardTypeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {

                    jobManager.addJobInBackground(new CardPaymentJob(accountNo, refNo, reference, enteredPassword, cardTypeId, paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

                }
            }
        });

    }

    /**
     * Sends account "0" and type "4" to the job, whatever cardTypeId was passed in.
     */
    private void submitCardPaymentFour(final String password, final String
            reference, final String cardTypeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob("0", refNo, reference, enteredPassword, "4", paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

                }
            }
        });

    }

    /**
     * Sends account "0" and type "8" to the job.
     */
    private void submitCardPaymentEight(final String password, final String
            reference, final String cardTypeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob("0", refNo, reference, enteredPassword, "8", paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

                }
            }
        });

    }

    /**
     * Sends account "0" and type "9" to the job.
     */
    private void submitCardPaymentNine(final String password, final String
            reference, final String cardTypeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob("0", refNo, reference, enteredPassword, "9", paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(titleRecycler, getString(R.string.no_internet_connetion));

                }
            }
        });

    }


    @Override
    public void onNotificationsUpdated() {
        String currentNotificationString = preferences.getString("in_app_notifications", "");
        int notificationCount = currentNotificationString.length() > 0 ? currentNotificationString.split("\n \n").length : 0;
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Device credential confirmed, proceed with the payment

        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            // Uses the same card-type dispatch as onPasswordEntered. enteredPassword keeps its
            // previous value here, which is empty unless a password was typed earlier.
            if (selectedCard.isAccount()) {
                submitCardPaymentJob(selectedCard.getAccountDetails().getAccountNumber() + "",
                        enteredPassword, reference, "5");
            } else if (selectedCard.isInAppCredits()) {
                submitCardPaymentFour(enteredPassword, reference, "5");
            } else if (selectedCard.isCardRefundedMoney()) {
                submitCardPaymentEight(enteredPassword, reference, "8");

            } else if (selectedCard.isAccountRefundedMoney()) {
                submitCardPaymentNine(enteredPassword, reference, "9");

            } else
                submitDefaultPayment();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder event) {
        hideLoading();
        if (event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPayment();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    "Ok", null,
                    null, false, 0, false, 0, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            this.sessionId = event.getSessionId();
            jobManager.addJobInBackground(new CardSessionUpdateJob(this.sessionId, selectedCard.getCardId(), selectedCard.getCardToken(), AppConstants.PAYMENT_GATEWAY_TYPE));

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent userBlockedActivity = new Intent(this, UserBlockedActivity.class);
            startActivity(userBlockedActivity);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            // This is the only error dialog in the screen passed true for its first flag, and its
            // callback is deliberately empty on both buttons.
            showErrorDialog(this, null,
                    getString(R.string.transaction_failed_error),
                    "Ok", null,
                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(LoanInstalmentCardPaymentEvent result) {


        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (result.getStatus() != null && result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    Intent billPaymentResultActivity = new Intent(EChannellingPatientDetailsActivity.this, LoanInstallmentPaymentResultActivity.class);
                    billPaymentResultActivity.putExtra("SUCCESS", true);
                    billPaymentResultActivity.putExtra("AMOUNT", amount);
                    billPaymentResultActivity.putExtra("PRODUCT_TYPE", "129");
                    startActivityForResult(billPaymentResultActivity, 1);
                } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                    showErrorDialog(EChannellingPatientDetailsActivity.this, null,
                            result.getMessage(),
                            "Ok", null,
                            null, false, 0, false, 0, false);
                } else {
                    showErrorDialog(EChannellingPatientDetailsActivity.this, null,
                            getString(R.string.default_error_message),
                            "Ok", null,
                            null, false, 0, false, 0, false);
                }
            }
        }, 2000);


    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCreateBookingWebJobCompletedEvent(DetailRecord event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    try {
                        JSONObject payload = event.getPayload();
                        // For a payload like {"sessionDetails":{"amount":1500},"refNo":"R1"}, this
                        // sets amount to "1500.0" and refNo to "R1".
                        double sessionAmount = payload.getJSONObject("sessionDetails").getDouble("amount");
                        refNo = payload.getString("refNo");
                        amount = "" + sessionAmount;
                        Double.parseDouble(preferences.getString(AppConstants.ECHANNELLING_SERVICE_FEE, "0"));

                        // Passes null when no saved card details exist.
                        String cardDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                        showPaymentOptions(amount, cardDetails, "129", "129", mobileLayout.getEditText().getText().toString().replace(" ", ""), 0, new ItemInfo());
                    } catch (Exception ex) {
                        showErrorDialog(EChannellingPatientDetailsActivity.this, "",
                                getString(R.string.default_error_message),
                                getResources().getString(R.string.ok), null,
                                null, false, 0, false, 0, false);
                    }

                } else if (event.getStatus() != null && event.getStatus().length() > 0) {
                    showErrorDialog(EChannellingPatientDetailsActivity.this, "",
                            event.getStatus(),
                            getResources().getString(R.string.ok), null,
                            null, false, 0, false, 0, false);
                } else {
                    showErrorDialog(EChannellingPatientDetailsActivity.this, "",
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), null,
                            null, false, 0, false, 0, false);

                }

            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(TypedRef event) {
        hideLoading();
        if (!event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    "Ok", null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            finish();

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
        }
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
        // Results from jobs that finish while the screen is stopped are not delivered to these
        // handlers.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void applyPromo() {
        Intent billPaymentActivity = new Intent(this, AllLoansActivity.class);
        billPaymentActivity.putExtra("isFromQRPay", true);
        startActivityForResult(billPaymentActivity, 71);

    }

    @Override
    public void showAddCard() {
        // Opens the add-card screen with the fixed amount "1" under request code 68, but only when
        // isScreenLockSet allows it.
        if (isScreenLockSet()) {
            Intent AddCargillsCard = new Intent(this, AddCargillsCardActivity.class);
            AddCargillsCard.putExtra("AMOUNT", "1");
            startActivityForResult(AddCargillsCard, 68);
        }
    }
}

/*
 * Shows the merchant details read from a scanned QR payload, takes an amount and, when the payload
 * carries no reference, a reference, and hands both to a payment screen. onCreate reads the JSON
 * from the intent extras into merchantCode, merchantName, the city and the reference, and two text
 * watchers keep the submit button enabled only when the input is complete. The payment-method
 * callbacks run the confirmation step: confirmPayment stores the chosen card and amount, then
 * either the app password dialog or the device credential prompt leads to one of three QR payment
 * jobs, chosen from the card's flags. Job results arrive as EventBus events on the main thread
 * while the activity is between onStart and onStop. Each handler hides the loading indicator and
 * opens a result screen, a blocked or maintenance screen, or an error dialog. Fields such as
 * selectedCard, amountText, referenceText and paymentSessionId carry state from one step to the
 * next.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.InAppPayQrJob;
import app.jobs.MpgSessionJob2;
import app.jobs.PayLoanInstallmentJob;
import app.jobs.QrPaymentJob;
import app.jobs.QrPaymentJob2;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;
import app.jobs.UtilFeesJob;

import android.view.Gravity;
import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.events.Article;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.SingleText;
import app.events.TypedRef;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;

import io.branch.referral.util.BranchEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.model.ApiError;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;

/**
 * Serves as the callback target for the drawer, the payment-method list, the image-source and
 * image-guide dialogs and the password dialog. Those components drive the payment flow by calling
 * methods on this activity rather than by returning values.
 */
public class QRDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, PaymentMethodsFragment.Listener, LoanImageGuideDialog.LoanImageGuideListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    /**
     * The drawer views are passed to setupNavigationDrawer in onCreate and again in
     * sendDashboardUpdate. drawerView is null-checked in onNotificationsUpdated because that
     * callback can run outside onCreate.
     */
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private CustomFontButton submitButton;
    private CustomFontTextView merchantCategoryCodeView;
    private CustomFontTextView merchantAccountNumberView;
    private CustomFontTextView merchantIdView;
    private CustomFontTextView merchantPostalCodeView;
    private TextInputLayout amountLayout;

    /**
     * Read only in onActivityResult, for request codes 68 and 71, and null-checked there before
     * the payment options are reloaded.
     */
    PaymentMethodsFragment paymentFragment;
    /**
     * Holds the text given to onPasswordEntered and is passed to every QR payment job. On the
     * device-credential path it keeps whatever value it already had, which is "" unless a password
     * was entered earlier.
     */
    private String selectedOption = "";

    /**
     * Chooses the branch in requestMediaPermissions. requestCameraPermission sets it to 1 and
     * requestGalleryPermission sets it to 2. Any value other than 1, including the initial 0,
     * takes the gallery branch.
     */
    private int permissionRequestType = 0;

    /**
     * Filled from a successful CreatePaymentGatewaySessionEvent. It is then sent to
     * UpdateSessionJob and later to ThreeDsAuthJob through startPaymentGatewaySession.
     */
    private String paymentSessionId = "";
    /**
     * Each UUID segment is rebuilt on every call to startPaymentGatewaySession and holds the first
     * hyphen-delimited part of a random UUID.
     */
    private String firstUuidSegment = "";
    private String secondUuidSegment = "";
    private String timestamp = "";
    /**
     * Currency code forwarded unchanged to ThreeDsAuthJob by submitTransaction.
     */
    private String currency = "LKR";
    private String accountNumber = "";
    /**
     * The amount exactly as typed, captured only when the submit button is clicked. The payment
     * jobs, the loan result screen and the analytics event all read this string. The numeric
     * amount is held separately in amountValue.
     */
    private String amountText = "";

    private final double initialAmount = 0.0;
    private final int initialIndex = 0;
    private final boolean enabled = true;

    /**
     * merchantCode is the merchant tag value minus its first four characters. qrCode is the locked
     * reference taken from the payload, and qrFullCode is the raw DATA extra. All three go to the
     * next screen and to every payment job.
     */
    private String merchantCode = "";
    private String qrCode = "";
    private String qrFullCode = "";
    /**
     * Numeric amount supplied by the payment list through confirmPayment. It is passed to the
     * payment jobs and to PayLoanInstallmentJob.
     */
    private double amountValue = 0;

    private ConnectionSettings verifyTransactionResult;

    private final String category = "";

    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Set in confirmPayment. Every later dispatch (onPasswordEntered, onActivityResult, the
     * gateway session steps and the error dialog) dereferences it, so those paths rely on
     * confirmPayment having run first.
     */
    private PaymentCard selectedCard;
    private TextInputLayout merchantNameLayout;
    private TextInputLayout merchantCityLayout;
    private TextInputLayout referenceLayout;
    private String merchantName = "";
    private String referenceText = "";
    /**
     * True when the payload gave no locked reference and the user must type one.
     * updateSubmitButton then also requires the reference length to be between 2 and 25.
     */
    private boolean referenceEditable = false;
    private HospitalListAdapter cardResponse;


    /**
     * Wires the input fields first, then parses the QR extras, then sets up the drawer and the
     * submit button. The watchers are attached before the extras are parsed, so the setText calls
     * on the reference field during parsing already run updateSubmitButton.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_details);



        submitButton = findViewById(R.id.btnSubmit);
        merchantNameLayout = findViewById(R.id.tilEtMerchantName);
        merchantCategoryCodeView = findViewById(R.id.tvMerchantCategoryCode);
        merchantAccountNumberView = findViewById(R.id.tvMerchantAccountNumber);
        merchantIdView = findViewById(R.id.tvMerchantId);
        merchantPostalCodeView = findViewById(R.id.tvMerchantPostalCode);
        merchantCityLayout = findViewById(R.id.tilEtMerchantCity);
        amountLayout = findViewById(R.id.tilEtAmount);
        referenceLayout = findViewById(R.id.tilEtReference);
        // The filter rejects any edit whose resulting text fails AmountInputFilter's pattern, so
        // the field can never hold more than the allowed digits.
        amountLayout.getEditText().setFilters(new InputFilter[]{new AmountInputFilter(9,2)});
        amountLayout.getEditText().requestFocus();
        amountLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change to the amount, so clearing the field disables the button
                // again at once.
                updateSubmitButton(amountLayout.getEditText().getText().length()>0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        referenceLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the reference, whether typed or set by setText during parsing,
                // re-runs the same check as the amount watcher. That check is what copies a valid
                // typed reference into referenceText.
                updateSubmitButton(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // DATA carries the raw QR string and DATA2 carries the tag-to-object JSON. Without extras
        // nothing is parsed and the merchant fields keep their initial values.
        if(getIntent().getExtras() != null) {
             qrFullCode = getIntent().getExtras().getString("DATA");
            String jsonString = getIntent().getExtras().getString("DATA2");
                try {
                    // Parse the JSON string into a JSONObject
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // A payload needs tag "26" or "27" to name the merchant. Without either, the
                    // only way forward is the dialog's positive button, which reopens
                    // QRCameraActivity and closes this screen.
                    if (!jsonObject.has("26") && !jsonObject.has("27")) {
                        showErrorDialog(this, "", getResources().getString(R.string.invalid_qr_code), getResources().getString(R.string.ok), "",
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        Intent intent = new Intent(QRDetailsActivity.this, QRCameraActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                }, false, 0, false, 0, false);
                    } else {
                        // Access values by their keys
                        if (jsonObject.has("26")) {
                            // If both tags are present, "26" wins because it is checked first.
                            JSONObject object = jsonObject.getJSONObject("26");
                            String value = object.getString("value");
                            // Drops the first four characters, so a value "abcdXYZ" gives "XYZ". A
                            // value of exactly four characters gives "". A shorter value throws
                            // StringIndexOutOfBoundsException, which the catch below turns into
                            // the invalid-QR dialog.
                            merchantCode = value.substring(4);
                        } else if (jsonObject.has("27")) {
                            JSONObject object = jsonObject.getJSONObject("27");
                            String value = object.getString("value");
                            merchantCode = value.substring(4);
                        }
                        // Without tag "59" the name becomes "n/a". That text is then shown in the
                        // name field and sent as the ACCOUNT_NUMBER extra.
                        if(jsonObject.has("59")) {
                               JSONObject object = jsonObject.getJSONObject("59");
                      merchantName = object.getString("value");
                          } else {
                               merchantName = "n/a";
                       }

                    String merchantCity = "n/a";
                    if (jsonObject.has("60")) {
                        JSONObject object = jsonObject.getJSONObject("60");
                        merchantCity = object.getString("value");
                    }


                    // Tag "62" holds a string that CryptoUtils.parseQrData turns into a second
                    // JSONObject. Only that object's key "05" is used here, as a fixed reference.
                    if (jsonObject.has("62")) {
                       JSONObject encryptedTxtJSONObject = jsonObject.getJSONObject("62");
                       String encryptedStr = encryptedTxtJSONObject.getString("value");
                       JSONObject additionalInfoJSONObject = CryptoUtils.parseQrData(encryptedStr);
                        if (additionalInfoJSONObject.has("05")) {
                            JSONObject referenceObject = additionalInfoJSONObject.getJSONObject("05");
                            referenceText = referenceObject.getString("value");
                            // qrCode is set only here, so a payload without "05" leaves it "". The
                            // reference then comes from the user's input through
                            // updateSubmitButton instead.
                            qrCode = referenceText;
                            // The flag and the enabled state are set before setText. That way the
                            // reference watcher, fired by setText, already evaluates the button
                            // with the locked state.
                            referenceEditable = false;
                            referenceLayout.getEditText().setEnabled(false);
                            referenceLayout.getEditText().setText(referenceText);
                        } else {
                            referenceEditable = true;
                            referenceLayout.getEditText().setEnabled(true);
                            referenceLayout.getEditText().setText("");
                        }
                    } else {
                        referenceEditable = true;
                        referenceLayout.getEditText().setEnabled(true);
                        referenceLayout.getEditText().setText("");
                                }

                    // The visible merchant fields are filled only on this path. After an invalid
                    // payload they stay empty behind the error dialog.
                    merchantNameLayout.getEditText().setText(merchantName);
                    merchantIdView.setText(merchantCode);
                    merchantCityLayout.getEditText().setText(merchantCity);
                    }

                } catch (Exception ex) {
                    // Catches any failure while reading the payload and shows the same invalid-QR
                    // dialog. This includes a JSONException when a tag lacks "value", the
                    // substring range error, or an exception from parseQrData.
                    showErrorDialog(this, "", getResources().getString(R.string.invalid_qr_code), getResources().getString(R.string.ok), "",
                            new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    Intent intent = new Intent(QRDetailsActivity.this, QRCameraActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, false, 0, false, 0, false);
                }
            }
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer fragment replaces container_view without a back-stack entry, so it is never
        // popped separately. onBackPressed finishes the activity anyway.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false,
                false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        setupNavigationDrawer(drawerView, drawerLayout);

        // Called after requestFocus on the amount field, so the field holds focus but the soft
        // keyboard is dismissed.
        hideKeyboardFromFocus(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only assignment of amountText. Jobs queued later use the amount as it was at
                // the moment submit was pressed, not any later edit.
                amountText = amountLayout.getEditText().getText().toString();
                Intent intent = new Intent(QRDetailsActivity.this, TopUpAndBillPaymentActivity.class);
                intent.putExtra("AMOUNT", amountText);
                intent.putExtra("ACCOUNT_NUMBER", merchantName);
                // parseInt makes PRODUCT_ID an int extra (37), while PRODUCT_TYPE and PAYMENT_TYPE
                // go as strings. The receiver must read each extra with the matching type.
                intent.putExtra("PRODUCT_ID", Integer.parseInt("37"));
                intent.putExtra("PRODUCT_TYPE", "140");
                intent.putExtra("PAYMENT_TYPE", "140");
                intent.putExtra("QR_MERCHANT_ID", merchantCode);
                intent.putExtra("QR_CODE", qrCode);
                intent.putExtra("QR_FULL_CODE", qrFullCode);
                intent.putExtra("QR_REFERENCE", referenceText);
                // The launch goes through topUpLauncher, so the returning result is delivered to
                // onImageResult and not to onActivityResult.
                topUpLauncher.launch(intent);
            }
        });
        // Sets the starting state: the amount is still empty at this point, so the button starts
        // disabled.
        updateSubmitButton(false);
        // Queues UtilFeesJob behind a loading indicator as the last step of creation. The TypedRef
        // handler below is the one that hides the indicator.
        requestPaymentOptions();

    }



    /**
     * Acts on permissionRequestType. When the permissions are held, it opens the camera or the
     * gallery. If the system says a rationale is due, it offers a dialog leading to app settings.
     * Otherwise it asks for the permissions with request code 9 (camera) or 10 (gallery).
     */
    private void requestMediaPermissions() {

        if(permissionRequestType == 1) {
            // Capture needs both storage and camera permission, and hasPermissions is used to test
            // the pair together.
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if (PermissionUtils.hasPermissions(this, permissions)) {
                openCamera();
            }  else {

                // A rationale for either permission is enough to show the settings dialog instead
                // of the system prompt. The dialog's cancel does nothing.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean showRationale2 = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_both_permisions);
                    String ok = getString(R.string.go_to_settings);


                    ConfirmListener confirmListener = new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    };
                    showConfirmDialog(this, title, message, ok, confirmListener);

                } else {
                    PermissionUtils.requestPermissions(this, permissions, 9);
                }
            }

        } else {
            // The gallery path checks storage permission only.
            if(PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openGallery();
            }
            else{
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String ok = getString(R.string.go_to_settings);

                    ConfirmListener confirmListener = new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    };
                    showConfirmDialog(this, title, message, ok, confirmListener);

                } else {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }
            }
        }

    }

    /**
     * Attached to the amount field in onCreate with limits (9, 2). The limits are baked into a
     * regex compiled once in the constructor and matched against every edit.
     */
    private class AmountInputFilter implements InputFilter {

        private final Pattern mPattern;

        AmountInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // The pattern is checked against the text that this edit would produce. With (9, 2) it
            // becomes "[0-9]{0,9}+((\.[0-9]{0,2})?)||(\.)?". So up to nine digits before the point
            // and two after it are accepted, and a second decimal point is refused.
            this.mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" swaps the incoming text for nothing, and returning null keeps it as
            // typed. A deletion is checked the same way, on the text it leaves.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // Example: with dest "12.3", the cursor at the end and source "5", the result is
            // "12.35", which matches, so null is returned and "5" is kept. A further "1" gives
            // "12.351", which has three decimals, so "" is returned and the field stays "12.35".
            // An empty or lone "." result also matches, so clearing the field is allowed.
            Matcher matcher = mPattern.matcher(result);
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    @Override
    public void setTabSelected(boolean selected) {

    }


    /**
     * The image-source choice comes back here and sets permissionRequestType before the shared
     * permission flow runs.
     */
    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    /**
     * Nothing opens unless isScreenLockSet() returns true. Request code 71 makes onActivityResult
     * reload the payment options when this screen returns.
     */
    @Override
    public void showAddAccount() {

        if (!isScreenLockSet()) return;
        Intent i = new Intent(QRDetailsActivity.this, AddBankAccountCargillsActivity.class);
        i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(i, 71);
    }

    /**
     * First step of paying with a card chosen in the payment list. It stores the card and the
     * amount for the later job. The second step depends on the user's security option: the app
     * password dialog, which continues in onPasswordEntered, or the device credential prompt,
     * which continues in onActivityResult.
     */
    @Override
    public void confirmPayment(PaymentCard card, String reference, double value) {
        amountValue = value;
        selectedCard = card;
        // A stored option of 1 selects the in-app password. Any other value, including the default
        // 0, uses the device lock.
        if(preferences.getInt(AppConstants.USER_SECURITY_OPTION,0) == 1) {
            FragmentManager manager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(manager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (keyguardManager.isKeyguardSecure()) {
                // The card id and loyalty flag are written with commit, which writes
                // synchronously, before the credential screen is launched, so they are stored by
                // the time the prompt returns.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // With no secure lock screen the payment stops here. If the preference flag is
                // set, all saved payment methods are deleted in the background first, and then the
                // mandatory-security dialog is shown.
                if(preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPasswordCancelled(Boolean withReLoading) {

    }

    @Override
    public void onDrawerClicked() {
        // The drawer is opened from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }



    /**
     * Continues the password path started in confirmPayment, so selectedCard is non-null here. The
     * entered password becomes selectedOption. The job is then chosen from the card flags, in
     * order: account goes to QrPaymentJob2 with the account id, in-app credits go to
     * InAppPayQrJob, and account-refunded money goes to QrPaymentJob. A card with none of these
     * flags queues nothing and shows no loading.
     */
    @Override
    public void onPasswordEntered(String password, Boolean saved) {
        selectedOption = password;
        if(selectedCard.isAccount()) {
            showLoading();
            jobManager.addJobInBackground(new QrPaymentJob2(amountText, "" + selectedCard.getAccountDetails().getId(),
                    selectedOption, merchantCode, qrCode, qrFullCode,
                    amountValue, referenceText));
        } else {
            if (selectedCard.isInAppCredits()) {
                showLoading();
                jobManager.addJobInBackground(new InAppPayQrJob(amountText, "",
                        selectedOption, merchantCode, qrCode, qrFullCode,
                        amountValue, referenceText));
            } else if(selectedCard.isAccountRefundedMoney()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob(amountText, "",
                        selectedOption, merchantCode, qrCode, qrFullCode,
                        amountValue, referenceText));
            } else if(selectedCard.isAccount()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob2(amountText, "" + selectedCard.getAccountDetails().getId(),
                        selectedOption, merchantCode, qrCode, qrFullCode,
                        amountValue, referenceText));
            } else {
                if(selectedCard.isInAppCredits()) {
                    showLoading();
                    jobManager.addJobInBackground(new InAppPayQrJob(amountText, "",
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else if(selectedCard.isAccountRefundedMoney()) {
                    showLoading();
                    jobManager.addJobInBackground(new QrPaymentJob(amountText, "",
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else {
                    return;
                }
            }
        }

    }

    /**
     * Counts notifications stored as one string separated by "\n \n" and redraws the drawer's
     * notification row with that count. For example, "a\n \nb" gives 2. The length check matters
     * because "".split(...) returns one empty element, which would otherwise count as 1.
     */
    @Override
    public void onNotificationsUpdated() {

        String notificationsStrings = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (notificationsStrings.length() > 0) {
            String[] items = notificationsStrings.split("\n \n");
            size = items.length;
        } else {
            size = 0;
        }
        if (drawerView != null) {
            // Removing and re-adding at the same position swaps the old row for one carrying the
            // new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,  8, this, size));
        }
    }

    /**
     * Handles three kinds of returning screens: the device credential prompt, the add-card or
     * add-account screens, and the QR result screen. Other request codes, such as 17 and 18 from
     * the camera and gallery, fall through with no action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                // Card flags are tested in a fixed order, so a card that is an account is always
                // paid with QrPaymentJob2, whatever its other flags. Card-refunded and
                // in-app-credit cards both use InAppPayQrJob here.
                if(selectedCard.isAccount()) {
                    showLoading();
                    jobManager.addJobInBackground(new QrPaymentJob2(amountText, "" + selectedCard.getAccountDetails().getId(),
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else if(selectedCard.isInAppCredits()) {
                    showLoading();
                    jobManager.addJobInBackground(new InAppPayQrJob(amountText, "",
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else if(selectedCard.isCardRefundedMoney()) {
                    showLoading();
                    jobManager.addJobInBackground(new InAppPayQrJob(amountText, "",
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else if(selectedCard.isAccountRefundedMoney()) {
                    showLoading();
                    jobManager.addJobInBackground(new QrPaymentJob(amountText, "",
                            selectedOption, merchantCode, qrCode, qrFullCode,
                            amountValue, referenceText));
                } else {
                    // No flag matched, so nothing is queued and no loading indicator is left
                    // showing.
                    return;
                }

            }
        } else if (requestCode == 68 || requestCode == 71) {
            if (paymentFragment != null) {
                paymentFragment.loadPaymentOptions(true);
            }
        } else if(requestCode == 65) {
            if(resultCode == RESULT_OK) {
                sendDashboardUpdate(12);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
            finish();
    }

    /**
     * Routes on event.getHost(). CHALLENGE_PAYMENT starts card verification, PROCEED submits the
     * instalment payment, and the rejected, blacklisted and failure values each end the flow with
     * their own screen or dialog. Every branch that ends the flow also removes the
     * IS_CUSTOM_VALUE_RELOAD preference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {
        verifyTransactionResult = event;
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            submitCardVerification();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // Passes selectedOption, accountNumber and the id of cardResponse's first instalment
            // into submitPayment's second, third and fourth parameters.
            submitPayment(selectedCard.getCardId(), selectedOption, accountNumber, cardResponse.getInstallments().get(0).getId());
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD").commit();
            hideLoading();
            // A rejected payment opens PaymentsBlockedActivity but keeps this screen alive
            // underneath, unlike the blacklisted case, which also finishes it.
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD").commit();
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD").commit();
            hideLoading();

            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        } else {
            hideLoading();
            String msg = "";
            boolean cancelable = false;
            // Any other host value shows event.getMode() as the message when it is non-empty, and
            // falls back to the default error text otherwise.
            if (!event.getMode().equalsIgnoreCase("")) {
                msg = event.getMode();
                cancelable = false;
            } else {
                msg = getString(R.string.default_error_message);
                cancelable = false;
            }
            showErrorDialog(this, null, msg, "Ok", null, null, cancelable, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD").commit();
        }
    }

    /**
     * On SUCCESS, the session id is saved and UpdateSessionJob is queued with the card id and
     * prefix. The loading indicator is left showing because the flow continues in
     * onUpdateMPGSessionWebJobCompletedEvent. Every other status hides it and ends the flow with
     * the blocked screen, the maintenance screen or a cancelable error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            paymentSessionId = event.getSessionId();

            jobManager.addJobInBackground(new UpdateSessionJob(paymentSessionId, selectedCard.getCardId(), selectedCard.getPrefix()));


        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new DialogCallback() {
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
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final LoanInstalmentCardPaymentEvent event) {

        // Waits 2000 ms on the main looper before hiding the loader and reacting, so the outcome
        // appears two seconds after the event arrives.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // Success opens the loan result screen with the typed amount. A failure shows the
                // event's own message when it has one, or the default error otherwise.
                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent intent = new Intent(QRDetailsActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amountText);
                    startActivityForResult(intent, 1);
                } else if (event.getMessage().length() > 0) {
                    showErrorDialog(QRDetailsActivity.this, null, event.getMessage(), "Ok", null, null, false, 0, false, 0, false);
                } else {
                    showErrorDialog(QRDetailsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }
            }
        }, 2000);
    }

    /**
     * Final outcome of a QR payment job. The event name selects the message, and every branch sets
     * status and message. Those two values, plus the merchant, amount and payment method, are sent
     * as one analytics PURCHASE event after the chain. Only SUCCESS opens the result screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article event) {

        String status = "";
        String message = "";
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            // On success the event's icon, path, summary and featured flag are passed as the
            // result screen's action, account-or-mobile number, product type and save-contact
            // flag.
            openPaymentResult(true, event.getIcon(), event.getPath(), event.getSummary(), event.isFeatured());
            status = "Success";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("postpaid_mobile_number")) {
            message = getString(R.string.post_paid_number);
            hideLoading();
            showErrorDialog(this, getString(R.string.post_paid_number), getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("invalid_account_number")) {
            message = getString(R.string.invalid_account_number);
            hideLoading();
            showErrorDialog(this, getString(R.string.invalid_account_number), getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            message = getString(R.string.sorry_limit_exceeded);
            hideLoading();
            showErrorDialog(this, "", getString(R.string.sorry_limit_exceeded), "Ok", null, null, true, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
            message = getString(R.string.default_error_message);
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
            message = getString(R.string.invalid_account_password);
            hideLoading();
            showErrorDialog(this, getString(R.string.invalid_account_password),
                    getString(R.string.check_account_password_and_try_again), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
            message = getString(R.string.m_cash_disabled_message);
            hideLoading();
            showErrorDialog(this, null, getString(R.string.m_cash_disabled_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
            hideLoading();
            message = getString(R.string.out_of_service_message);
            showErrorDialog(this, null, getString(R.string.out_of_service_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("too_busy")) {
            hideLoading();
            message = getString(R.string.rmq_busy_message);
            showErrorDialog(this, null, getString(R.string.rmq_busy_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
            // An invalid token sends the user back through SplashActivity and finishes this
            // screen. The analytics event below is still logged.
            hideLoading();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            status = "Fail";
        } else if(event.getName() != null && event.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
            hideLoading();
            message = getString(R.string.time_out_error_message);
            showErrorDialog(this, null, getString(R.string.time_out_error_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName() != null && event.getName().equalsIgnoreCase("duplicate_reload")) {
            hideLoading();
            message = getString(R.string.duplicate_reload_message);
            showErrorDialog(this, null, getString(R.string.duplicate_reload_message), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
            hideLoading();
            message = "Invalid utility account number.";
            showErrorDialog(this, null, "Invalid utility account number.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            hideLoading();
            message = getString(R.string.ongoing_reload_request_found);
            showErrorDialog(this, null, getString(R.string.ongoing_reload_request_found), "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
            hideLoading();
            message = "Transaction declined due to insufficient funds.";
            showErrorDialog(this, null, "Transaction declined due to insufficient funds.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
            hideLoading();
            message = "Your card transaction has been declined. Please check with your bank and retry again.";
            showErrorDialog(this, null, "Your card transaction has been declined. Please check with your bank and retry again.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
            hideLoading();
            message = "Your card is expired. Please use a valid credit/debit card.";
            showErrorDialog(this, null, "Your card is expired. Please use a valid credit/debit card.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
            hideLoading();
            message = "Connection timed out. Please try again.";
            showErrorDialog(this, null, "Connection timed out. Please try again.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if(event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
            hideLoading();
            message = "Your card transaction has been declined from the bank. Please check with your bank and retry again.";
            showErrorDialog(this, null, "Your card transaction has been declined from the bank. Please check with your bank and retry again.", "Ok", null, null, false, 0, false, 0, false);
            status = "Fail";
        } else if((event.getName()!= null && event.getName().equalsIgnoreCase(AppConstants.FAILURE))
                || (event.getName()== null || !event.getName().equalsIgnoreCase(AppConstants.ERROR))) {
            hideLoading();
            status = "Fail";
            message = getString(R.string.default_error_message);
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        } else {
            hideLoading();
            if(event.getPayload() == null) {
                status = "Fail";
                message = getString(R.string.default_error_message);
                showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            } else {
                // This path expects the payload of an ERROR event to be an ApiError. Its code
                // picks the dialog text, and its message becomes the analytics message.
                ApiError error = (ApiError) event.getPayload();
                message = error.getMessage();
                String msg = "";
                String ok = "";
                Boolean cancelable = false;
                int timeInSec = 0;
                boolean showRetake = false;
                long transactionId = 0;
                // Error codes are compared case-insensitively against string resources, so the
                // codes live in the resources rather than in AppConstants.
                if (error.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) || error.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    msg = error.getMessage();
                    ok = "Ok";
                    cancelable = false;
                } else if (error.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    msg = "Less than minimum transaction limit.";
                    ok = "Ok";
                    cancelable = false;
                } else if (error.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) || error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) || error.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    msg = error.getMessage();
                    ok = "Ok";
                    cancelable = false;
                } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    msg = "Invalid utility account number.";
                    ok = "Ok";
                    cancelable = false;
                } else if (error.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) || error.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))
                        || error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) || error.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))
                        || error.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) || error.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) || error.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                    msg = error.getMessage();
                    ok = "Ok";
                    cancelable = false;
                } else if (error.getCode().equalsIgnoreCase(AppConstants.ERROR)) {
                    if (selectedCard.isAccount()) {
                        if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                            msg = error.getMessage();
                            ok = getResources().getString(R.string.ok);
                            cancelable = false;
                            transactionId = selectedCard.getAccountDetails().getId();
                            timeInSec = error.getErrorType();
                            showRetake = true;
                        } else {
                            message = getString(R.string.justpay_default_error_message);
                            msg = getString(R.string.justpay_default_error_message);
                            ok = getResources().getString(R.string.ok);
                            cancelable = false;
                            transactionId = selectedCard.getAccountDetails().getId();
                            timeInSec = error.getErrorType();
                            showRetake = true;
                        }
                    } else {
                        if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                            msg = error.getMessage();
                            ok = "Ok";
                            cancelable = false;
                        } else {
                            message = getString(R.string.default_error_message);
                            msg = getString(R.string.default_error_message);
                            ok = "Ok";
                            cancelable = false;
                        }
                    }
                } else {
                    if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                        msg = error.getMessage();
                        ok = "Ok";
                        cancelable = false;
                    } else {
                        message = getString(R.string.default_error_message);
                        msg = getString(R.string.default_error_message);
                        ok = "Ok";
                        cancelable = false;
                    }
                }

                // Every payload case ends in a single dialog call, with the values chosen above.
                status = "Fail";
                showErrorDialog(this, null, msg, ok, null, null, cancelable, timeInSec, showRetake, transactionId, false);
            }
        }
        // Runs after every branch, including success and the INVALID_TOKEN path that has already
        // called finish(). The analytics record therefore covers each outcome. It reads
        // selectedCard through CryptoUtils.getPaymentMethodName.
        new BranchEvent(io.branch.referral.util.BRANCH_STANDARD_EVENT.PURCHASE)
                .addCustomDataProperty("Status", status)
                .addCustomDataProperty("Error Message", message)
                .addCustomDataProperty("Merchant Name", merchantName)
                .addCustomDataProperty("Amount", amountText)
                .addCustomDataProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedCard))
                .logEvent(this);
    }


    /**
     * Only clears the loading indicator, which pairs with the showLoading call in
     * requestPaymentOptions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(final TypedRef event) {
        hideLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same object registers twice. Any Throwable from register is
        // dropped, so a repeated onStart does not crash the screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means the @Subscribe handlers run only while the activity is started.
        // A result posted while it is stopped is not delivered to this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the loader, then on SUCCESS begins the payment gateway transaction. Any other text
     * ends with the default error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(SingleText event) {
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentGatewaySession();


        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * Opens the loans screen flagged as coming from QR pay. It uses request code 71, so returning
     * reloads the payment options.
     */
    @Override
    public void applyPromo() {
        Intent i = new Intent(QRDetailsActivity.this, AllLoansActivity.class);

        i.putExtra("isFromQRPay", true);
        startActivityForResult(i, 71);
    }

    /**
     * Requires a screen lock like showAddAccount. The AMOUNT extra is the string "1", and request
     * code 68 reloads the payment options on return.
     */
    @Override
    public void showAddCard() {
        if (!isScreenLockSet()) return;
        Intent intent = new Intent(QRDetailsActivity.this, AddCargillsCardActivity.class);
        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        intent.putExtra("AMOUNT", "1");
        startActivityForResult(intent, 68);
    }

    /**
     * The result depends only on the current text of both fields and on referenceEditable. An
     * empty amount always disables the button. A locked reference lets any non-empty amount enable
     * it. An editable reference must also be 2 to 25 characters long: "A" disables, "AB" enables.
     */
    private void updateSubmitButton(boolean isEnabled) {
        if(amountLayout.getEditText().getText().length() > 0) {
            if((referenceEditable) && (referenceLayout.getEditText().getText().length() >= 2 && referenceLayout.getEditText().length() <= 25)) {
                // A typed reference reaches referenceText only through this line, and only while
                // the length rule holds.
                this.referenceText = referenceLayout.getEditText().getText().toString();
                submitButton.setEnabled(true);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else if(referenceEditable) {
                submitButton.setEnabled(false);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            } else {
                submitButton.setEnabled(true);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            }
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Builds a non-cancelable two-button dialog. A null title is simply not set. The positive
     * button calls onConfirm before cancelling, and the negative button cancels before calling
     * onCancel. Each call replaces the stored builder and dialog.
     */
    protected void showConfirmDialog(Context context, String title, String msg, String ok, final ConfirmListener confirmListener) {
        alertDialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Wraps the content request in a chooser and uses request code 18.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    public void requestGalleryPermission() {
        permissionRequestType = 2;
        requestMediaPermissions();
    }

    public void requestCameraPermission() {
        permissionRequestType = 1;
        requestMediaPermissions();
    }

    /**
     * Starts card verification by queuing MpgSessionJob2 with the card prefix. Without a network
     * connection it shows a snackbar anchored on merchantIdView and queues nothing.
     */
    private void submitCardVerification() {
        if (!requiresNetwork()) {
            showSnackbar(merchantIdView, getString(R.string.no_internet_connetion));
            return;
        }
        jobManager.addJobInBackground(new MpgSessionJob2(selectedCard.getPrefix()));
        showLoading();
    }

    /**
     * Opens the QR result screen with request code 65, which onActivityResult treats as the end of
     * a successful payment. The transactionId and productId extras are always "" and trialEnabled
     * is always false.
     */
    private void openPaymentResult(final boolean success, final String action,
                                   final String accountOrMobileNumber, final String productType, final boolean shouldSaveContact) {
        Intent intent = new Intent(this, QRPayResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 65);
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, which is the case for
     * the main-thread event handler that calls this. The fourth value is sent to
     * PayLoanInstallmentJob as a string.
     */
    private void submitPayment(String cardId, String cardNumber, String cardPassword, int periodCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new PayLoanInstallmentJob(cardId, cardNumber, cardPassword, "" + periodCount, amountValue));
                } else {
                    hideLoading();
                    showSnackbar(merchantIdView, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Commits a plain replace, with a back-stack entry only on request. Any exception, such as
     * IllegalStateException from committing after state is saved, is printed and ignored.
     */
    private void replaceFragment(Fragment newFragment, int container, boolean addToBackStack, String fragmentId) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(container, newFragment);
            if (addToBackStack) {
                transaction.addToBackStack(fragmentId);
            }

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-network snackbar is anchored on R.id.water_view, and the loader is shown only when
     * the job is actually queued.
     */
    private void requestPaymentOptions() {

        if (!requiresNetwork()) {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
            return;
        }

        showLoading();
        jobManager.addJobInBackground(new UtilFeesJob());
    }

    /**
     * Builds two short random tokens and a timestamp, then sends the transaction with the stored
     * session id. Example: a UUID "123e4567-e89b-12d3-a456-426614174000" is cut at its first
     * hyphen to "123e4567".
     */
    private void startPaymentGatewaySession() {
        firstUuidSegment = UUID.randomUUID().toString();
        firstUuidSegment = firstUuidSegment.substring(0, firstUuidSegment.indexOf('-'));
        secondUuidSegment = UUID.randomUUID().toString();
        secondUuidSegment = secondUuidSegment.substring(0, secondUuidSegment.indexOf('-'));
        timestamp = CryptoUtils.generateTimestamp();

        submitTransaction(paymentSessionId, amountText, currency, timestamp, selectedCard.getPrefix());

    }

    /**
     * Hides the loader and shows a snackbar when offline. Otherwise it queues ThreeDsAuthJob with
     * the session, the typed amount, the currency, the timestamp and the card prefix.
     */
    private void submitTransaction(String sessionId, String amount, String currency, String timeStamp, String mpgCardId) {
        if (!requiresNetwork()) {
            hideLoading();
            showSnackbar(merchantIdView, getString(R.string.no_internet_connetion));
            return;
        }
        jobManager.addJobInBackground(new ThreeDsAuthJob(sessionId, amount, currency, timeStamp, mpgCardId, false));

    }

    /**
     * Sends the balance-update action through LocalBroadcastManager on the application context, so
     * only receivers inside this app get it. It then rebuilds the drawer.
     */
    private void sendDashboardUpdate(int action) {
        Intent localIntent = new Intent(AppConstants.UPDATE_DASHBOARD_BALANCES);
        localIntent.putExtra("action", action);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(localIntent);
        setupNavigationDrawer(drawerView, drawerLayout);
    }

    private void openCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Uses request code 17.
        startActivityForResult(intent, 17);
    }

    /**
     * Registered as a field initializer, so registration happens during construction. The Activity
     * Result API requires this to happen before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> topUpLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    QRDetailsActivity::onImageResult);

    /**
     * Receives the result of the screen launched from the submit button.
     */
    private static void onImageResult(ActivityResult result) {
    }


    /**
     * Shows the image-source dialog. This activity implements its listener, and the
     * onGallerySelected and onCameraSelected methods above start the permission checks.
     */
    @Override
    public void onProceed() {
        ImageCaptureMethodDialog frag = ImageCaptureMethodDialog.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        frag.show(fm, "show_image_capture_fragment");
    }
}

/*
 * Drives an earned-wage withdrawal screen: it shows how much can still be withdrawn (total earned
 * minus total withdrawn), validates the typed amount against a minimum from preferences and that
 * maximum, asks for the fee, and enables Next only when the amount passes and the terms box is
 * ticked. Next runs a security check (the app password dialog, or the device credential screen),
 * and only a successful check leads to submitRequest. Every network step hands a job to jobManager
 * and calls showLoading, and the matching @Subscribe handler calls hideLoading and updates the
 * views on the main thread. companyData, minAmount, fee and enteredPassword are shared between
 * validation, the event handlers and submission, so the stats must be in place before an amount
 * can pass the maximum check.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.EwaFeeJob;
import app.jobs.EwaStatsJob;
import app.jobs.EwaWithdrawJob;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.EwaHistoryAdapter;

import app.config.AppConstants;
import app.config.CryptoUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.events.ConfigPair;
import app.events.PageSection;
import app.events.ResultHolder;
import app.events.WeightedName;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import app.ewa.model.EwaStats;

import org.greenrobot.eventbus.ThreadMode;

import com.github.dhaval2404.imagepicker.ImagePicker;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EWAGetPaidActivity
        extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = "EWAGetPaidActivity";
    /**
     * Set from the launching intent; it decides whether both back paths open DashboardActivity or
     * return RESULT_OK to the caller.
     */
    private boolean fromSplash = false;
    private TextInputLayout amountInputLayout;
    private CustomFontTextView feeText;
    private CustomFontTextView serviceFeeText;
    private CustomFontTextView youReceiveText;
    private CustomFontTextView sumAmountText;
    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private CustomFontTextView maxTransferAmountText;
    private CustomFontButton nextButton;
    private int pageNumber = 0;
    /**
     * Chooses in the history handler whether a new page is appended to the adapter or replaces its
     * contents.
     */
    private boolean loadMore = false;
    private EwaHistoryAdapter historyAdapter;
    /**
     * Becomes true once a history page holds fewer than 10 items or comes back empty.
     */
    private boolean historyEnd;
    /**
     * Holds the earned and withdrawn totals and the bank details. It is set from the COMPANY_DATA
     * extra and replaced by each successful stats event.
     */
    private EwaStats companyData;
    private AppCompatCheckBox termsCheckbox;
    private CustomFontTextView termsText;
    private CustomFontTextView bankAccountNumberText;
    private CustomFontTextView bankNameText;
    private AppCompatImageView logoImage;
    private LinearLayout errorLayout;
    /**
     * Stays 0 until a successful stats event reads ewa_min_amount from preferences, so before then
     * any positive amount passes the minimum check.
     */
    private double minAmount = 0;
    /**
     * Last fee from a successful fee event, reset to 0 whenever validation fails.
     */
    private double fee;
    /**
     * Filled only by onPasswordEntered. On the device-credential path submitRequest sends whatever
     * value it already holds, which is the empty initial string unless a password was entered
     * earlier.
     */
    private String enteredPassword = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewa_get_paid);

        // With no extra, fromSplash keeps its false default, so back just finishes with RESULT_OK.
        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        bankAccountNumberText = findViewById(R.id.tvSumAmountBankAccountNumber);
        bankNameText = findViewById(R.id.tvSumAmountBankName);
        logoImage = findViewById(R.id.ivLogo);

        if (getIntent().hasExtra("COMPANY_DATA")) {
            companyData = (EwaStats) getIntent().getSerializableExtra("COMPANY_DATA");
            // A null or empty logo id hides the logo view instead of starting a load.
            if(companyData.getCompany().getLogoImage() != null && !companyData.getCompany().getLogoImage().equalsIgnoreCase("")){
                // The logo URL is BASE_URL, then GET_PROFILE_IMAGE, then the logo id. The stored
                // access token travels with it under the AUTHORIZATION key, with an empty string
                // if none is stored.
                String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + companyData.getCompany().getLogoImage();
                Log.d(TAG, "company logo url: "+ url);

                GlideUrl imageRequest = new GlideUrl(url,
                        new LazyHeaders.Builder()
                                .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                                .build());

                // A spinning progress drawable is built here and passed in the request options
                // while the logo loads.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8F);
                circularProgressDrawable.setCenterRadius(10F);
                circularProgressDrawable.start();

                Glide.with(this)
                        .load(imageRequest)
                        .apply(new RequestOptions()
                                .placeholder(circularProgressDrawable))
                        .into(logoImage);
            }else{
                logoImage.setVisibility(View.GONE);
            }
        }

        termsCheckbox = findViewById(R.id.checkbox);
        youReceiveText = findViewById(R.id.tvYouReceive);
        termsText = findViewById(R.id.tvTermsAndConditions);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Ticking or unticking re-runs validation with showError true, which refreshes the field
        // error but never starts a fee request.
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton(true);
            }
        });

        feeText = findViewById(R.id.tvFee);
        serviceFeeText = findViewById(R.id.tvSumServiceFee);
        sumAmountText = findViewById(R.id.tvSumAmount);

        // Set default fee text
        feeText.setText("-");
        serviceFeeText.setText("-");

        amountInputLayout = findViewById(R.id.tilEtAmount);
        errorLayout = findViewById(R.id.llError4);
        maxTransferAmountText = findViewById(R.id.tvMaxTransferAmount);
        nextButton = findViewById(R.id.btnNext);
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu fragment is placed in container_view before setupNavigationDrawer wires
        // up the placeholder view and the layout.
        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeholderView, drawerLayout);

        hideKeyboardFromFocus(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifySecurity();
            }
        });

        setKeyboardVisibilityListener(this);
        setupAmountInput();
        // On first display the amount field is empty, so this leaves Next disabled and the summary
        // showing "-".
        updateNextButton(false);
        // Fetches the current month's totals, which set the minimum, the maximum hint and the bank
        // details.
        requestCurrentMonthStats();
    }

    /**
     * Chooses the check from USER_SECURITY_OPTION (default 0). Option 1 shows the app password
     * dialog, and any other value uses the device lock screen.
     */
    private void verifySecurity(){
        int option = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if(option == 1){
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        }else {
            KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            // Check if PIN or pattern is set
            if (km.isKeyguardSecure()) {
                // Launch unlock screen (with option to cancel)
                Intent i = km.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the credential screen submits. A cancelled or failed confirmation
        // leaves the screen as it was.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitRequest();
            }
        }
    }

    /**
     * The amount goes out as the raw field text, for example "5000". The fee comes back as a
     * WeightedName in onGetEWAFeeWebJobCompletedEvent.
     */
    private void requestFee(String amount) {
        showLoading();
        jobManager.addJobInBackground(new EwaFeeJob(amount));
    }

    private void requestCurrentMonthStats() {
        showLoading();
        jobManager.addJobInBackground(new EwaStatsJob());
    }

    /**
     * Reads the amount from the field at submit time, not the value that was last validated. The
     * outcome arrives as a ConfigPair in onPostEWARequestWebJobCompletedEvent.
     */
    private void submitRequest() {
        if (!canProceed(true)) {
            updateNextButton(true);
            return;
        }
        showLoading();
        jobManager.addJobInBackground(new EwaWithdrawJob(
                amountInputLayout.getEditText().getText().toString(),
                enteredPassword
        ));
    }

    /**
     * Any exception raised while building or committing the transaction is printed and swallowed,
     * so onCreate carries on even if the drawer menu isn't attached.
     */
    private void replaceFragment(Fragment fragment, int layoutRes, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutRes, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAmountInput() {
        amountInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.AMOUNT_FILTER});

        // Fires both when the field gains focus and when it loses it. Each call passes showError
        // false, so a valid amount sends a new fee request every time focus moves.
        amountInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validate the amount when focus changes
                validateAmountOf(amountInputLayout, false);
            }
        });

        amountInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key only re-evaluates the Next button. Returning false leaves the event
                // unconsumed, so the keyboard's default Done handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton(false);
                }
                return false;
            }
        });
    }

    /**
     * Only success, amount and shouldSaveContact reach the intent. action and productType are
     * fixed to "-2012", transactionId is always empty, and the success path passes "" as amount,
     * so accountOrMobileNumber is empty too.
     */
    private void openResultScreen(boolean success, String id, String amount, String date, boolean shouldSaveContact, Object contact) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2012");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", amount);
        intent.putExtra("productType", "-2012");
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("goBackToDashboard", true);
        // Started with request code 65, which onActivityResult doesn't act on.
        startActivityForResult(intent, 65);
    }

    /**
     * showError is passed through to validateAmount, where true means don't fetch a fee rather
     * than show the error. The button's enabled state and its blue or inactive background always
     * change together.
     */
    private void updateNextButton(boolean showError) {
        if (canProceed(showError)) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The amount is checked first, so its side effects (field error, fee request, summary text)
     * happen even when the terms box is unticked.
     */
    private boolean canProceed(boolean showError) {
        return validateAmountOf(amountInputLayout, showError) &&
                termsCheckbox.isChecked();
    }

    /**
     * Reads the text from amountInputLayout itself; the layout argument only receives the error.
     * The checks run in order (empty, below minimum, above maximum), and the first match sets the
     * error, clears the fee and returns false. Example: with minAmount 1000, 20000 earned and 5000
     * withdrawn, "500" fails the minimum, "16000" fails the maximum of 15000, and "5000" passes.
     */
    private boolean validateAmount(TextInputLayout layout, boolean showError) {
        String amountStr;
        if(!amountInputLayout.getEditText().getText().toString().equalsIgnoreCase("")){
            amountStr = amountInputLayout.getEditText().getText().toString();
        }else{
            // The "0" fallback is never parsed, because the empty-length branch below returns
            // first.
            amountStr = "0";
        }

        if(amountInputLayout.getEditText().getText().length() == 0) {
            CryptoUtils.showFieldError(layout, null, errorLayout, this);
            fee = 0;
            feeText.setText("-");
            serviceFeeText.setText("-");
            // Only the empty case resets the total to "-". The minimum and maximum failures keep
            // the last total shown.
            sumAmountText.setText("-");
            return false;
        }else if(Double.parseDouble(amountStr) < minAmount) {
            CryptoUtils.showFieldError(layout,
                    String.format(Locale.ENGLISH,getResources().getString(R.string.minimum_eligible_amount_is), String.format(Locale.ENGLISH, "%.0f",minAmount)),
                    errorLayout, this);
            fee = 0;
            feeText.setText("-");
            serviceFeeText.setText("-");
            return false;
        }else if(companyData == null) {
            CryptoUtils.showFieldError(layout, null, errorLayout, this);
            fee = 0;
            feeText.setText("-");
            serviceFeeText.setText("-");
            return false;
        }else if(Double.parseDouble(amountStr) > (companyData.getTotalEarned() - companyData.getTotalWithdrawn())) {
            CryptoUtils.showFieldError(layout,
                    String.format(Locale.ENGLISH,getResources().getString(R.string.maximum_eligible_amount_is), String.format(Locale.ENGLISH, "%.0f", companyData.getTotalEarned() - companyData.getTotalWithdrawn())),
                    errorLayout, this);
            fee = 0;
            feeText.setText("-");
            serviceFeeText.setText("-");
            return false;
        } else {
            // Only calls made with showError false (focus change, Done key, keyboard visibility,
            // first setup) request a fee. A checkbox toggle skips the request and keeps the fee
            // already shown.
            if(!showError) {
                requestFee(amountStr);
            }
            CryptoUtils.showFieldError(layout, null, errorLayout, this);
            sumAmountText.setText(getString(R.string.lkr)+" "+amountInputLayout.getEditText().getText().toString());
            return true;
        }
    }

    /**
     * Only amountInputLayout is validated. Any other layout counts as valid.
     */
    private boolean validateAmountOf(TextInputLayout argInputLayout, boolean showError) {
        if (argInputLayout == amountInputLayout) {
            return validateAmount(argInputLayout, showError);
        }
        return true;
    }

    @Override
    public void onGallerySelected() {
        // not in used
    }

    @Override
    public void onProceed() {
        // Starts the image picker when the loan image guide dialog calls onProceed.
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    @Override
    public void setTabSelected(boolean selected) {
        // not in used
    }

    @Override
    public void onCameraSelected() {
        // not in used
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Every time the keyboard shows or hides, the button is re-evaluated with showError false,
        // which can send another fee request for a valid amount.
        updateNextButton(false);
    }

    @Override
    public void onBackClicked() {
        // Coming from the splash screen there is no screen underneath, so the dashboard is started
        // before finishing. Otherwise the caller gets RESULT_OK.
        if (fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onPasswordCancelled(Boolean ok) {
        // not in used
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean ok) {
        // The password is stored first, because submitRequest reads enteredPassword and sends it
        // with the withdraw job.
        enteredPassword = password;
        submitRequest();
    }

    @Override
    public void onBackPressed() {
        // Same exit rule as onBackClicked, so the hardware back key and the toolbar back behave
        // identically.
        if (fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWACurrentMonthStatsWebJobCompletedEvent(ResultHolder holder) {
        hideLoading();
        // Only a SUCCESS result replaces companyData. On failure the previous totals, minimum and
        // hint stay as they were and no error is shown.
        if (holder.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            companyData = holder.getResult();
            // Example: 20000 earned and 5000 withdrawn give a maximum of 15000. It is shown with
            // the currency label as "15000" and also used as the field hint.
            double maxAmount = companyData.getTotalEarned() - companyData.getTotalWithdrawn();

            // ewa_min_amount is parsed as a double, and a missing key falls back to "0".
            minAmount = Double.parseDouble(preferences.getString("ewa_min_amount", "0"));
            maxTransferAmountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", maxAmount));
            amountInputLayout.getEditText().setHint(String.format(Locale.ENGLISH, "%.0f", maxAmount));
            bankAccountNumberText.setText(companyData.getAccountNumber());
            bankNameText.setText(companyData.getBankName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeHistoryWebJobCompletedEvent(PageSection pagedList) {
        hideLoading();
        if (pagedList.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // A page shorter than 10 items is taken as the last one. For example, a page of 7 sets
            // historyEnd, while a full page of 10 leaves more to load.
            if (pagedList.getPages() != null && pagedList.getPages().size() > 0) {
                if (pagedList.getPages().size() < 10) {
                    historyEnd = true;
                }
                if (loadMore) {
                    historyAdapter.addItems(pagedList.getPages());
                } else {
                    historyAdapter.setItems(pagedList.getPages());
                }
                historyAdapter.notifyDataSetChanged();
            } else {
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                historyEnd = true;
            }
        } else {
            showErrorDialog(this, null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAFeeWebJobCompletedEvent(WeightedName pair) {
        hideLoading();
        // A failed fee result changes nothing, so the "-" placeholders or the previous fee stay on
        // screen.
        if (pair.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fee = pair.getWeight();
            feeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.0f", pair.getWeight()));
            serviceFeeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.0f", pair.getWeight()));
            // "You receive" parses the field's text at the moment the event arrives, not the
            // amount that was sent. With 5000 in the field and a fee of 150 it shows 4850. Every
            // value is formatted with "%.0f".
            String currentAmount = amountInputLayout.getEditText().getText().toString();
            if (currentAmount.length() > 0) {
                youReceiveText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.0f", Double.parseDouble(currentAmount) - pair.getWeight()));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWARequestWebJobCompletedEvent(ConfigPair configPair) {
        hideLoading();
        if (configPair.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openResultScreen(true, "", "", "", false, null);
        } else {
            // The server message is shown unless it is null, empty or the literal text "null".
            // Those three cases fall back to the default error message.
            if(configPair.getValue() != null && !configPair.getValue().equalsIgnoreCase("") && !configPair.getValue().equalsIgnoreCase("null")){
                showErrorDialog(this, null,
                        configPair.getValue(),
                        getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }else{
                showErrorDialog(this, null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string. Splitting on a newline, a space and a newline
        // gives the count, so "a\n \nb" counts as 2, and an empty string is skipped and stays 0.
        String inAppNotificationJson = preferences.getString("in_app_notifications", "");
        int unreadNotificationCount = 0;

        if (inAppNotificationJson.length() > 0) {
            String[] StringArray = inAppNotificationJson.split("\n \n");
            unreadNotificationCount = StringArray.length;
        }
        
        // A new DrawerNotificationItem carrying the count is passed to placeholderView at
        // NOTIFICATION_ITEM_POSITION, but only after placeholderView has been bound in onCreate.
        if (placeholderView != null) {
            placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadNotificationCount));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // not in used
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this EventBus call is swallowed, so onStart always completes. The
        // matching call in onStop has no such guard.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        // After onStop the @Subscribe handlers in this activity are paired with the onStart
        // EventBus call, so results that finish while the screen is stopped depend on that
        // pairing.
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}

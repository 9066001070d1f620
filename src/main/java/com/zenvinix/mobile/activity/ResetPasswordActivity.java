/*
 * Lets the user set a new four-character password, either replacing a temporary password (when an
 * intent extra selects the forgot-password flow) or changing the current one. onCreate reads the
 * extras, adjusts the labels and message, and wires the listeners. validateField and
 * validateAllFields check each field and whether the new and confirm fields match, and
 * updateOkButton turns that result into the OK button's enabled state and background. Tapping OK
 * shows a loading indicator and hands ResetPasswordJob or ChangePasswordJob to jobManager. One of
 * the two annotated completion handlers later hides the indicator and either finishes or shows an
 * error dialog.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamePair;
import app.events.NameValue;
import app.jobs.ChangePasswordJob;
import app.jobs.ResetPasswordJob;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener , BaseActivity.KeyboardVisibilityListener {
    private LinearLayout backButtonLayout , oldPasswordErrorLayout , newPasswordErrorLayout , confirmPasswordErrorLayout;
    private CustomFontButton okButton;
    private CustomFontTextView titleView , oldPasswordLabel , messageView;
    private TextInputLayout oldPasswordLayout , newPasswordLayout , confirmPasswordLayout;
    /**
     * Read from the intent extras, false when the extra is absent. True selects the
     * temporary-password wording and the ResetPasswordJob path; false selects the change-password
     * title and ChangePasswordJob.
     */
    private Boolean fromForgotPassword = false;
    /**
     * A field is accepted only at exactly this many characters; shorter and longer input alike get
     * that field's error text.
     */
    private final int passwordLength = 4;
    private String phoneNumber;
    /**
     * Starts empty so the length test in onCreate still works when no email extra was passed; in
     * that case the email saved by CryptoUtils is shown instead.
     */
    private String userEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        if (getIntent().getExtras() != null){
            if (getIntent().hasExtra(AppConstants.USER_EMAIL)) {
                userEmail = getIntent().getStringExtra(AppConstants.USER_EMAIL);
            }
            // Passed unchanged to ResetPasswordJob; the change-password path never uses it.
            phoneNumber = getIntent().getStringExtra(AppConstants.PHONE_NUMBER);
            fromForgotPassword = getIntent().getBooleanExtra(AppConstants.IS_FROM_FORGOT_PASSWORD , false);
        }

        backButtonLayout = findViewById(R.id.llBack);
        okButton = findViewById(R.id.btnOk);
        titleView = findViewById(R.id.tvTitle);
        oldPasswordLabel = findViewById(R.id.tvOldPassword);
        messageView = findViewById(R.id.tvMessage);
        oldPasswordLayout = findViewById(R.id.tilEtOldPassword);
        newPasswordLayout = findViewById(R.id.tilEtNewPassword);
        confirmPasswordLayout = findViewById(R.id.tilEtConfirmPassword);
        oldPasswordErrorLayout = findViewById(R.id.llError1);
        newPasswordErrorLayout = findViewById(R.id.llError2);
        confirmPasswordErrorLayout = findViewById(R.id.llError3);

        okButton.setOnClickListener(this);
        backButtonLayout.setOnClickListener(this);
        // Set blue here, but updateOkButton at the end of onCreate replaces it, with the inactive
        // background while the fields are not yet valid.
        okButton.setBackground(ContextCompat.getDrawable(this , R.drawable.round_button_blue));

        if (fromForgotPassword) {
            oldPasswordLabel.setText(getString(R.string.temp_password));
            messageView.setVisibility(View.VISIBLE);
            if (userEmail.length() > 0){
                messageView.setText(String.format(getResources().getString(R.string.we_have_sent_temporary_password) , userEmail));
            }else {
                messageView.setText(String.format(getResources().getString(R.string.we_have_sent_temporary_password) , CryptoUtils.getUserEmail(getApplicationContext())));
            }
        } else {
            titleView.setText(getString(R.string.change_account_password));
            messageView.setVisibility(View.GONE);
        }

        backButtonLayout.setEnabled(true);
        // This listener replaces the one set to this activity above; both end in finish().
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupFieldListeners();
        // Validating at start leaves OK disabled until all three fields hold four characters and
        // the new and confirm texts agree; empty fields show no error text at this point.
        updateOkButton();

        // Listen for keyboard visibility changes
        setKeyboardVisibilityListener(this);
    }

    /**
     * Derives the OK button state from validateAllFields, which also refreshes every field's error
     * text, and returns the same result. It runs at start, on the keyboard's Done action in any
     * field, and whenever keyboard visibility changes.
     */
    private boolean updateOkButton() {
        if (validateAllFields()){
            okButton.setEnabled(true);
            okButton.setBackground(ContextCompat.getDrawable(this , R.drawable.round_button_blue));
            return true;
        } else {
            okButton.setEnabled(false);
            okButton.setBackground(ContextCompat.getDrawable(this , R.drawable.inactive_round_button_blue));
            return false;
        }
    }

    private void requestChangePassword(String oldPassword , String newPassword) {
        // The loading indicator stays until onPostChangePasswordWebJobCompletedEvent runs
        // hideLoading.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ChangePasswordJob(oldPassword,newPassword));
        } else {
            showErrorDialog(this, getString(R.string.no_internet_connetion), null, "Ok", null, null, false, 0, false, 0, false);
        }
    }

    private void requestResetPassword(String oldPassword , String newPassword , String phoneNumber) {
        // The loading indicator stays until onPostResetPasswordWebJobCompletedEvent runs
        // hideLoading.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ResetPasswordJob(oldPassword, newPassword , phoneNumber));
        } else {
            showErrorDialog(this, getString(R.string.no_internet_connetion), null, "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;
            // The field texts are not checked again here; OK can only be tapped when the last
            // updateOkButton call enabled it.
            case R.id.btnOk:
                if (fromForgotPassword){
                    requestResetPassword(oldPasswordLayout.getEditText().getText().toString(), newPasswordLayout.getEditText().getText().toString(), phoneNumber);
                } else {
                    requestChangePassword(oldPasswordLayout.getEditText().getText().toString(), newPasswordLayout.getEditText().getText().toString());
                }
                break;
        }
    }

    /**
     * Focus changes, gaining or losing, only refresh that field's own error text. The OK button
     * changes only on the Done action or a keyboard visibility change, so typing alone leaves it
     * as it was.
     */
    private void setupFieldListeners() {
        oldPasswordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(oldPasswordLayout);
            }
        });
        newPasswordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(newPasswordLayout);

            }
        });
        confirmPasswordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(confirmPasswordLayout);
            }
        });

        //OLD PASSWORD IME_ACTION_DONE SETUP
        oldPasswordLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateOkButton();
                }
                // Returning false lets TextView's default Done handling still run, which hides the
                // soft keyboard.
                return false;
            }
        });

        //NEW PASSWORD IME_ACTION_DONE SETUP
        newPasswordLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateOkButton();
                }
                return false;
            }
        });

        //CONFIRM PASSWORD IME_ACTION_DONE SETUP
        confirmPasswordLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateOkButton();
                }
                return false;
            }
        });
    }

    /**
     * Requires each field to pass validateField, then requires the new and confirm texts to match.
     * The match check runs only when all three lengths are valid, so a length error on the confirm
     * field is never overwritten by the mismatch message. Example: new "1234", confirm "1243"
     * gives valid lengths but different texts, so passwords_dont_match is shown under confirm and
     * the result is false.
     */
    private boolean validateAllFields() {
        boolean flag;
        // Every field is validated so that each one shows its own error state
        boolean oldValid = validateField(oldPasswordLayout);
        boolean newValid = validateField(newPasswordLayout);
        boolean confirmValid = validateField(confirmPasswordLayout);
        if (oldValid && newValid && confirmValid) {
            flag = true;
        } else {
            flag = false;
        }

        if (flag){
            if (newPasswordLayout.getEditText().getText().toString().equals(confirmPasswordLayout.getEditText().getText().toString())) {
                flag = true;
                // On a match the confirm field's error is cleared, removing any mismatch text left
                // from an earlier call.
                CryptoUtils.showFieldError(confirmPasswordLayout, null, confirmPasswordErrorLayout , ResetPasswordActivity.this);
            }else {
                flag = false;
                CryptoUtils.showFieldError(confirmPasswordLayout, getResources().getString(R.string.passwords_dont_match) , confirmPasswordErrorLayout , ResetPasswordActivity.this);
            }
        }

        return flag;
    }

    /**
     * Each field has three outcomes. Exactly passwordLength characters clears the error and
     * returns true. Empty clears it but returns false, so an untouched field shows nothing yet
     * still blocks OK. Any other length shows that field's own message. Example: "12" in the new
     * field has length 2, so invalid_new_password is shown with newPasswordErrorLayout.
     */
    private boolean validateField(TextInputLayout layout){
        if (layout == oldPasswordLayout){
            if (layout.getEditText().getText().length() == passwordLength){
                CryptoUtils.showFieldError(layout , null, oldPasswordErrorLayout , ResetPasswordActivity.this);
                return true;
            }else if (layout.getEditText().getText().length() == 0){
                CryptoUtils.showFieldError(layout , null , oldPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }else {
                CryptoUtils.showFieldError(layout , getString(R.string.invalid_old_password) , oldPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }
        } else if (layout == newPasswordLayout){
            if (layout.getEditText().getText().length() == passwordLength){
                CryptoUtils.showFieldError(layout , null, newPasswordErrorLayout , ResetPasswordActivity.this);
                return true;
            }else if (layout.getEditText().getText().length() == 0){
                CryptoUtils.showFieldError(layout , null , newPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }else {
                CryptoUtils.showFieldError(layout , getString(R.string.invalid_new_password) , newPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }
        } else if (layout == confirmPasswordLayout) {
            if (layout.getEditText().getText().length() == passwordLength){
                CryptoUtils.showFieldError(layout , null, confirmPasswordErrorLayout , ResetPasswordActivity.this);
                return true;
            }else if (layout.getEditText().getText().length() == 0){
                CryptoUtils.showFieldError(layout , null , confirmPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }else {
                CryptoUtils.showFieldError(layout , getString(R.string.invalid_confirm_password) , confirmPasswordErrorLayout , ResetPasswordActivity.this);
                return false;
            }

        }

        // Reached only for a layout other than the three password fields, which counts as valid.
        return true;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isOpen) {
        // Gives a second way to refresh the button besides the Done action, so leaving a field by
        // closing the keyboard also updates it.
        updateOkButton();
    }

    @Override
    protected void onDestroy() {
        // Both calls run before super.onDestroy(), while the activity is still intact.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(this);
        super.onDestroy();
    }

    @Subscribe
    public void onPostChangePasswordWebJobCompletedEvent(final NameValue event) {
        // The body goes through runOnUiThread because it touches views and dialogs, which must
        // happen on the UI thread, and the handler may be called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The name tells whether the request completed. Only then does the value decide
                // between success (finish), INVALID_PASSWORD, and any other value, which is shown
                // as a wrong account password. A name other than SUCCESS gets the generic
                // try-again dialog.
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (event.getValue().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        finish();
                    } else if (event.getValue().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                        hideLoading();
                        showErrorDialog(ResetPasswordActivity.this, "Invalid Payment Password", "Please use a different password and try again", "Ok", null, null, false, 0, false, 0, false);
                    } else {
                        showErrorDialog(ResetPasswordActivity.this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), "Ok", null, null, false, 0, false, 0, false);
                    }
                } else {
                    showErrorDialog(ResetPasswordActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0, false);
                }
            }
        });
    }

    @Subscribe
    public void onPostResetPasswordWebJobCompletedEvent(final NamePair event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // Same decision as the change-password handler, but read from the event's label
                // instead of its name.
                if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (event.getValue().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        finish();
                    }else if (event.getValue().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                        hideLoading();
                        showErrorDialog(ResetPasswordActivity.this, "Invalid Payment Password", "Please use a different password and try again", "Ok", null, null, false, 0, false, 0, false);
                    } else {
                        showErrorDialog(ResetPasswordActivity.this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), "Ok", null, null, false, 0, false, 0, false);
                    }
                } else {
                    showErrorDialog(ResetPasswordActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0, false);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // q is called only when j returns false for this activity, so a repeated onStart after
        // returning to the activity does not call it again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

}

package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.AppConstants;
import app.events.PasswordSetEvent;
import app.jobs.SetPasswordEmailJob;

/**
 * Sets the account password and e-mail (SetPasswordEmailJob) before a card is added or from the
 * profile; returns RESULT_OK once the server has stored them.
 */
public class SetAccountPasswordAndEmailActivity extends BaseActivity {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_account_password_and_email);

        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);
        confirmPasswordField = findViewById(R.id.etConfirmPassword);
        emailField.setText(preferences.getString(AppConstants.USER_EMAIL, ""));

        Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(v -> {
            String password = passwordField.getText().toString();
            if (password.isEmpty() || !password.equals(confirmPasswordField.getText().toString())) {
                passwordField.setError(getString(R.string.passwords_do_not_match));
                return;
            }
            showLoading();
            jobManager.addJobInBackground(new SetPasswordEmailJob(password, emailField.getText().toString().trim(),
                    preferences.getInt(AppConstants.DEFAULT_SECURITY_OPTION, 1)));
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasswordSetEvent(PasswordSetEvent event) {
        hideLoading();
        if (AppConstants.SUCCESS.equalsIgnoreCase(event.getStatus())) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
    }
}

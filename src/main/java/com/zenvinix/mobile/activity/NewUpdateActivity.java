/*
 * Shows an update prompt: the OK button opens this app's store listing through the market: scheme,
 * falling back to the web listing, and the skip button, hidden when SHOULD_UPDATE is set, carries
 * on with sign-in. With a stored access token, skipping starts a session refresh; a successful
 * AuthRefreshCompletedEvent queues FetchProfileJob, and its JsonLabel result is saved into
 * preferences before the dashboard opens. With no token the login screen opens, carrying the
 * affiliation code when one came with the launch intent. The activity stays registered with
 * EventBus from onStart until onDestroy, so results that arrive while it is stopped still reach
 * it. The TextHolder2 and KeyJsonPair handlers likewise open the dashboard on success or show an
 * error snackbar.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchProfileJob;
import app.jobs.UpdateSavedNumbersJob;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvinix.mobile.R;

import app.events.AuthRefreshCompletedEvent;
import app.events.JsonLabel;
import app.events.KeyJsonPair;
import app.events.TextHolder2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.config.AppConstants;
import app.config.CryptoUtils;

public class NewUpdateActivity extends BaseActivity {

    /**
     * Also used as the anchor view for every snackbar on this screen.
     */
    private Button skipButton;
    /**
     * Read from the launch intent; forwarded to login only when non-null and non-empty.
     */
    private String affiliationCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_update);

        boolean shouldUpdate = getIntent().getBooleanExtra(AppConstants.SHOULD_UPDATE, false);
        affiliationCode = getIntent().getStringExtra(AppConstants.AFFILIATION_CODE);
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market: URI needs a store app to handle it; with none installed
                    // ActivityNotFoundException sends the user to the https listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        skipButton = findViewById(R.id.skipBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateAfterAuth();
            }
        });
        if(shouldUpdate){
            // INVISIBLE keeps the button's space in the layout but stops it being tapped, so a
            // forced update leaves no way forward from here.
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen returns while unregistering happens only in onDestroy,
        // and EventBus throws if the same object registers twice, hence the check.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //Event Bus events

    //Token refresh response
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthRefreshWebJobCompletedEvent(AuthRefreshCompletedEvent event) {
        // Hides the spinner shown by navigateAfterAuth; a status that is neither SUCCESS nor ERROR
        // leaves the screen idle with no message.
        hideLoading();
        if(event.getStatus()!=null){
            if(event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                // After a successful refresh the profile is fetched next.
                requestAuthRefresh();
            }else if(event.getStatus().equalsIgnoreCase(AppConstants.ERROR)){
                openLoginScreen();
            }
        }else{
            hideLoading();
            showSnackbar(skipButton, getString(R.string.default_error_message));
        }
    }

    //Retrieve profile response
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel event) {
        // Profile values are saved only for a SUCCESS label that carries a non-null JSON object.
        if(event.getLabel()!=null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(event.getObject()!=null){
                String maskedMobile = "";
                String userId = "";
                String name = "";
                String email = "";
                Boolean isEmailVerified = false;
                Boolean userEnteredPassword = false;
                int securityOption = 1;

                try {
                    // phoneNumber and id are passed through CryptoUtils.decrypt before saving,
                    // while name is saved as received.
                    maskedMobile = CryptoUtils.decrypt(event.getObject().getString("phoneNumber"));
                    userId = CryptoUtils.decrypt(event.getObject().getString("id"));
                    name = event.getObject().getString("name");
                    // Puts gather in the editor but are written only by the commit below, so a
                    // JSONException from any required key (phoneNumber, id, name, emailVerifed,
                    // userEnteredPassword, securityOption) saves nothing and falls through to the
                    // error snackbar.
                    preferencesEditor = preferences.edit();
                    preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, maskedMobile);
                    preferencesEditor.putString("USER_ID", userId);
                    // Email is optional: an absent key or JSON null keeps the empty string.
                    if (event.getObject().has("email") && !event.getObject().isNull("email")) {
                        email = event.getObject().getString("email");
                    }
                    isEmailVerified = event.getObject().getBoolean("emailVerifed");
                    userEnteredPassword = event.getObject().getBoolean("userEnteredPassword");
                    securityOption = event.getObject().getInt("securityOption");
                    preferencesEditor.putString(AppConstants.USER_EMAIL, email);
                    preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, isEmailVerified);
                    preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                    preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
                    if(name!=null){
                        preferencesEditor.putString(AppConstants.USER_NAME, name);
                    }
                    // commit writes synchronously, so the dashboard started next reads the new
                    // values.
                    preferencesEditor.commit();
                    Intent dashboardIntent = new Intent(NewUpdateActivity.this, DashboardActivity.class);
                    startActivity(dashboardIntent);
                    finish();
                    // Returns so the shared error path at the end is not reached after success.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(event.getLabel()!=null && event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)){
            hideLoading();
            // Opens the maintenance screen with an empty message argument.
            openMaintenance("");
            return;
        }
        // Reached for a null or unknown label, a null object, or a JSONException while reading the
        // profile.
        hideLoading();
        showSnackbar(skipButton, getString(R.string.default_error_message));
    }

    //Saved prepaid numbers update response
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateSavedPrepaidNumbersWebJobCompletedEvent(TextHolder2 event) {
        // Compared with equals, so unlike the other handlers the case must match exactly.
        boolean sent = event.getText().equals(AppConstants.SUCCESS);
        hideLoading();
        if(sent){
            Intent dashboardIntent = new Intent(this, DashboardActivity.class);
            startActivity(dashboardIntent);
            finish();
        }else{
            showSnackbar(skipButton, getString(R.string.default_error_message));
        }
    }

    //Push token update response, then saved prepaid numbers update if any are remembered
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(KeyJsonPair event) {

        // On success, a non-empty remembered-numbers string starts the saved numbers update and
        // keeps the spinner showing; otherwise the dashboard opens at once.
        if(event.getKey().equals(AppConstants.SUCCESS)){
            String numbers = preferences.getString(AppConstants.REMEMBER_PREPAID_NUMBERS, "");
            if(numbers.length()>0){
                requestPushTokenUpdate(numbers);
            }else{
                hideLoading();
                Intent dashboardIntent = new Intent(this, DashboardActivity.class);
                startActivity(dashboardIntent);
                finish();
            }
        }else{
            hideLoading();
            showSnackbar(skipButton, getString(R.string.default_error_message));
        }
    }

    //Utility methods
    private void openLoginScreen(){
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
        startActivity(loginIntent);
    }
    private void navigateAfterAuth() {
        // An empty token means there is no session to refresh, so the user goes to login.
        String accessToken = preferences.getString(AppConstants.ACCESS_TOKEN, "");
        if(!accessToken.equalsIgnoreCase("")) {
            refreshSession();
            // The spinner stays until onAuthRefreshWebJobCompletedEvent hides it.
            showLoading();
        }else{
            Intent loginIntent = new Intent(this, LoginActivity.class);
            if(affiliationCode!=null && affiliationCode.length()>0){
                Bundle bundle = new Bundle();
                bundle.putString(AppConstants.AFFILIATION_CODE, affiliationCode);
                loginIntent.putExtras(bundle);
            }
            startActivity(loginIntent);
            finish();
        }
    }

    private void requestAuthRefresh(){
        // Without network the spinner is hidden and a no-connection message is shown instead of
        // queueing the job.
        if(requiresNetwork()) {
            jobManager.addJobInBackground(new FetchProfileJob());
            showLoading();
        }else{
            hideLoading();
            showSnackbar(skipButton, getString(R.string.no_internet_connetion));
        }
    }

    private void requestPushTokenUpdate(String numbers){
        if(requiresNetwork()) {
            // No showLoading here; the spinner is whatever was left showing by the earlier step.
            jobManager.addJobInBackground(new UpdateSavedNumbersJob(numbers));
        }else {
            hideLoading();
            showSnackbar(skipButton, getString(R.string.no_internet_connetion));
        }
    }
}

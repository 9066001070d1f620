/*
 * Shows an invite screen where the user picks a personal invite name and then shares the resulting
 * link through a chooser or opens a QR screen. On create it fills the localized texts from
 * preferences, loads an optional banner, registers a local broadcast receiver and starts a profile
 * fetch job. The PayloadName bus event then reads the stored code and link from preferences and
 * locks the name field once a code exists. Until a code exists, tapping invite or QR posts a
 * PersonalLinkJob with the typed name, and a successful TokenResponse marks the link customized
 * and fetches again. The fields inviteCode, inviteLink and shareText decide whether a tap shares a
 * link or creates one.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.events.PayloadName;
import app.events.TokenResponse;
import app.jobs.PersonalLinkJob;
import app.jobs.ProfileFetchJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InviteAndEarnActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "InviteAndEarnActivity";

    /**
     * Read from the launching intent. When true, both back paths start DashboardActivity with
     * CLEAR_TOP before finishing.
     */
    private boolean fromSplash = false;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private AppCompatImageView bannerImage;
    private CustomFontTextView shareLinkView;
    private CustomFontButton inviteButton;
    private AppCompatImageView qrImage;
    private TextInputLayout nameInputLayout;
    private LinearLayout errorLayout;
    private LinearLayout tilBackgroundLayout;
    private ProgressBar progressBar;
    private CustomFontTextView titleView, descriptionView;

    /**
     * Filled from preferences only after a successful fetch. An inviteCode that is empty or equals
     * "null" means no personal link exists yet, so invite and QR taps post a create job instead of
     * sharing.
     */
    private String inviteLink = "";
    /**
     * shareText is built when the invite button shares and again when the QR image opens the QR
     * screen, so both pass the current text.
     */
    private String shareText = "", inviteCode = "";
    /**
     * Set to true only after a successful create in this activity, and sent with both analytics
     * events.
     */
    private boolean linkCustomized = false;
    private String shareMessage = "";

    private DrawerMenuFragment drawerMenuFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_and_earn);

        // Without the extra, fromSplash keeps its default of false.
        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        progressBar = findViewById(R.id.progressBar);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        qrImage = findViewById(R.id.ivQR);
        errorLayout = findViewById(R.id.llError1);
        tilBackgroundLayout = findViewById(R.id.llTILBackground);
        titleView = findViewById(R.id.tvTitle);
        descriptionView = (CustomFontTextView) findViewById(R.id.tvDescription);

        // A stored value of 16 selects the "_si" keys and 17 the "_ta" keys. Any other value,
        // including the default 15, falls back to the "_en" keys, and each missing key yields
        // empty text.
        if(preferences.getInt("SELECTED_LANGUAGE", 15) == 16){
            titleView.setText(preferences.getString("invite_and_earn_title_si", ""));
            descriptionView.setText(preferences.getString("invite_and_earn_desc_si", ""));
            shareMessage = preferences.getString(AppConstants.invite_and_earn_share_text_v2_si, "");
        }else if(preferences.getInt("SELECTED_LANGUAGE", 15) == 17){
            titleView.setText(preferences.getString("invite_and_earn_title_ta", ""));
            descriptionView.setText(preferences.getString("invite_and_earn_desc_ta", ""));
            shareMessage = preferences.getString(AppConstants.invite_and_earn_share_text_v2_ta, "");
        }else{
            titleView.setText(preferences.getString("invite_and_earn_title_en", ""));
            descriptionView.setText(preferences.getString("invite_and_earn_desc_en", ""));
            shareMessage = preferences.getString(AppConstants.invite_and_earn_share_text_v2_en, "");
        }

        bannerImage = findViewById(R.id.banner_iv);
        inviteButton = findViewById(R.id.btnInvite);
        shareLinkView = findViewById(R.id.tvShareInviteLink);
        nameInputLayout = findViewById(R.id.tilEtName);

        // Fixed prefix text, set again after every successful fetch.
        shareLinkView.setText("invite-links.example/invite/");

        // The banner is shown only when the stored name is non-empty and not the literal "null".
        // Its URL is BASE_URL + GET_PROFILE_IMAGE + name, and the stored access token is sent
        // under the AUTHORIZATION header.
        String imageurl = preferences.getString("FRIENDS_BANNER_IMAGE", "");
        if(imageurl.length()>0 && !imageurl.equalsIgnoreCase("null")) {
            bannerImage.setVisibility(
                    View.VISIBLE);
            GlideUrl url = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + imageurl, new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());

            // A started circular progress drawable serves as the placeholder, so it animates until
            // Glide replaces it with the image.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this);
            progressDrawable.setStrokeWidth(8f);
            progressDrawable.setCenterRadius(10f);
            progressDrawable.start();
            Glide
                    .with(this)
                    .load(url)
                    .apply(new RequestOptions().placeholder(progressDrawable))
                    .into(bannerImage);
        } else {
            bannerImage.setVisibility(View.GONE);
        }

        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false,
                false);
        // The transaction goes on the back stack only when addToBackStack is true; here it is
        // false, so no entry is added.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean tabSelected) {
                drawerLayout.closeDrawer(Gravity.RIGHT, tabSelected);
            }
        });

        // Registered here and unregistered in onDestroy. The two calls must stay paired, or the
        // receiver outlives the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver((notificationReceiver),
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // updateInviteButtonState runs last, so on first display the empty name field leaves
        // invite and QR disabled until the fetch fills a code.
        fetchInviteLinks();
        setKeyboardVisibilityListener(this);
        setupListeners();
        updateInviteButtonState();
    }

    /**
     * The name counts as valid when the field holds at least one character. The state is
     * recomputed on IME done, on keyboard visibility changes and after a fetch, not on every
     * keystroke.
     */
    private void updateInviteButtonState() {
        if (isNameValid()) {
            inviteButton.setEnabled(true);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            qrImage.setAlpha(1.0f);
            qrImage.setEnabled(true);
        } else {
            inviteButton.setEnabled(false);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            // Half alpha together with disabling makes the QR image look and act inactive while
            // there is no name.
            qrImage.setAlpha(0.5f);
            qrImage.setEnabled(false);
        }
    }

    @Override
    public void onBackClicked(){
        if(fromSplash){
            Intent dashboard= new Intent(this, DashboardActivity.class);
            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboard);
        }
        finish();
    }

    @Override
    public void onBackPressed(){
        if(fromSplash){
            Intent dashboard= new Intent(this, DashboardActivity.class);
            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboard);
        }
        finish();
    }

    @Override
    public void onDrawerClicked(){
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications by splitting on "\n \n". For example, "a\n \nb" gives 2,
     * and an empty string is skipped and gives 0. The drawer item at the fixed position is then
     * removed and re-added with the new count.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppmessage = preferences.getString("in_app_notifications", "");
        int count = 0;
        if(inAppmessage.length()>0){
            String[] array = inAppmessage.split("\n \n");
            count = array.length;
        }
        if(drawerView!=null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8,
                    this, count));
        }
    }

    private void fetchInviteLinks(){
        // The progress bar shown here is hidden only when the PayloadName event arrives. Without
        // network, only a snackbar anchored on titleView appears.
        if(requiresNetwork()) {
            progressBar.setVisibility(View.VISIBLE);
            jobManager.addJobInBackground(new ProfileFetchJob());
        } else{
            showSnackbar(titleView, getString(R.string.no_internet_connetion));
        }
    }

    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String tag) {
        // Any exception from building or committing the transaction is printed and swallowed, so a
        // failed drawer swap never crashes creation.
        try {
            FragmentTransaction fragmentTran = getSupportFragmentManager().beginTransaction();
            fragmentTran.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTran.addToBackStack(tag);
            }
            fragmentTran.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setupListeners(){
        // Empty source, as produced by deletions, passes unchanged. Inserted text passes only if
        // it consists entirely of letters, digits or underscores. Any other chunk is dropped
        // whole, so pasting "ab-c" inserts nothing.
        nameInputLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[0-9a-zA-Z_]+")) {
                    return source;
                }
                return "";
            }
        }});

        // Validating on every focus change also clears any error and red background left by a
        // failed create.
        nameInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateName(nameInputLayout);
            }
        });

        // Returning false leaves the event unconsumed, so the editor still performs its default
        // action after the button state is refreshed.
        nameInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateInviteButtonState();
                }
                return false;
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an existing code the button shares the link; otherwise it asks the server
                // to create a link for the typed name.
                if (!inviteCode.equalsIgnoreCase("") && !inviteCode.equalsIgnoreCase("null")) {
                    new AnalyticsEvent("BRANCH_STANDARD_EVENT.INVITE").addProperty("Option Selected", "Link").addProperty("isLinkCustomized", CryptoUtils.toYesNo(linkCustomized)).logEvent(InviteAndEarnActivity.this);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // For a P2P invite, the stored mobile number is formatted into the message;
                    // otherwise the localized shareMessage from onCreate is used. In both cases
                    // the link follows after a blank line.
                    if(getIntent().hasExtra("fromP2PInvite") && getIntent().getBooleanExtra("fromP2PInvite",false)){
                        shareText = String.format(getString(R.string.p_to_p_invite_message), preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""))
                                + "\n\n" + inviteLink;
                    }else{
                        shareText = shareMessage + "\n\n" + inviteLink;
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    // The chooser title reuses the full share text.
                    startActivity(Intent.createChooser(sendIntent, shareText));
                }else{
                    showLoading();
                    jobManager.addJobInBackground(new PersonalLinkJob(nameInputLayout.getEditText().getText().toString()));
                }
            }
        });

        qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the invite button: the QR screen opens only when a code exists, and
                // otherwise a create job is posted.
                if (!inviteCode.equalsIgnoreCase("") && !inviteCode.equalsIgnoreCase("null")) {
                    new AnalyticsEvent("BRANCH_STANDARD_EVENT.INVITE").addProperty("Option Selected", "QR").addProperty("isLinkCustomized", CryptoUtils.toYesNo(linkCustomized)).logEvent(InviteAndEarnActivity.this);
                    Intent qrScreen = new Intent(InviteAndEarnActivity.this, InviteAndEarnQRActivity.class);
                    qrScreen.putExtra("QR_LINK", inviteLink);
                    if(getIntent().hasExtra("fromP2PInvite") && getIntent().getBooleanExtra("fromP2PInvite",false)){
                        shareText = String.format(getString(R.string.p_to_p_invite_message), preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""))
                                + "\n\n" + inviteLink;
                    }else{
                        shareText = shareMessage + "\n\n" + inviteLink;
                    }
                    qrScreen.putExtra("QR_TEXT", shareText);
                    startActivity(qrScreen);
                }else{
                    showLoading();
                    jobManager.addJobInBackground(new PersonalLinkJob(nameInputLayout.getEditText().getText().toString()));
                }
            }
        });
    }

    /**
     * Not a pure check: it goes through validateName, which also clears the error display.
     */
    private boolean isNameValid(){
        return validateName(nameInputLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible. The guard prevents a second
        // registration, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Unregistered only in onDestroy, so bus events are still handled while the activity is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any layout other than nameInputLayout is treated as valid. For the name field, both branches
     * clear the error and the red background, and the result only reports whether the text is
     * non-empty.
     */
    private boolean validateName(TextInputLayout textInputLayout){
        if (textInputLayout==nameInputLayout){
            if (textInputLayout.getEditText().getText().length()>0 || textInputLayout.getEditText().getText().length()>0){
                CryptoUtils.showFieldError(textInputLayout, null,errorLayout, this);
                tilBackgroundLayout.setBackground(null);

                return true;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null,errorLayout, this);
                tilBackgroundLayout.setBackground(null);

                return false;
            }
        } else{
            return true;
        }
    }

    /**
     * First lets showPushMediaDialog act on the "action" extra. Then, if push_intent_data is a
     * ProfileUpdate or an AccountInfo, it shows its message or body in a blue notification
     * anchored on titleView; other payload types show nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            showPushMediaDialog(intent);
            if(intent.getExtras()!=null ){
                if (intent.getSerializableExtra("push_intent_data")!=null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(titleView, InviteAndEarnActivity.this, NotificationHelper.TYPE_DEFAULT,
                                profileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(InviteAndEarnActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo){
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(titleView, InviteAndEarnActivity.this, NotificationHelper.TYPE_DEFAULT,
                                accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(InviteAndEarnActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    private void showPushMediaDialog(Intent intent){
        // Action defaults to 0 when absent, and 0 matches no case, so no dialog is shown.
        int action = 0;
        if(intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        switch (action) {
            // Case 7 carries a ProfileUpdate, which the receiver shows as its banner; only case 8
            // shows the dialog.
            case 7:
                String inAppmessage = preferences.getString("in_app_notifications", "");
                break;
            case 8:
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The payload of action 8 is an AccountInfo.
                    InAppNotificationDialog bottomSheetDialogFragment = InAppNotificationDialog.newInstance((AccountInfo) intent.getSerializableExtra("push_intent_data"));
                    bottomSheetDialogFragment.show(fragmentManager, "fragment_in_app_media");
                }catch (IllegalStateException ex){
                    ex.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateInviteButtonState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetInviteLinksWebJobCompletedEvent(final PayloadName payloadName) {
        // On a SUCCESS name, the code and link are read from preferences rather than from the
        // event. On any other name, only the progress bar is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if(payloadName.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    inviteCode = preferences.getString("personalizedCode", "");
                    inviteLink = preferences.getString("personalizedInviteLink", "");

                    shareLinkView.setText("invite-links.example/invite/");

                    // An existing code is written into the field, which is then disabled and
                    // unfocused so it cannot be edited. Without a code, the field is cleared and
                    // editable for choosing a name.
                    if (inviteCode != null && !inviteCode.equalsIgnoreCase("") && !inviteCode.equalsIgnoreCase("null")) {
                        nameInputLayout.getEditText().setText(inviteCode);
                        nameInputLayout.setEnabled(false);
                        nameInputLayout.getEditText().clearFocus();
                    } else {
                        nameInputLayout.getEditText().setText("");
                        nameInputLayout.setEnabled(true);
                    }
                    updateInviteButtonState();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCreatePersonalLinkWebJobCompletedEvent(final TokenResponse tokenResponse) {
        hideLoading();
        if(tokenResponse.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            inviteCode = nameInputLayout.getEditText().getText().toString();
            linkCustomized = true;
            fetchInviteLinks();
        } else{
            // On failure it shows the invalid-name error and a red background, and applies the
            // same disabled styling as the invalid-name state. A later focus change clears the
            // error again.
            CryptoUtils.showFieldError(nameInputLayout, getString(R.string.invalid_name),errorLayout, this);
            tilBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_right_rounded_red));
            inviteButton.setEnabled(false);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            qrImage.setAlpha(0.5f);
            qrImage.setEnabled(false);
        }
    }

}

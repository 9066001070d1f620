/*
 * Builds and sends a payment request in one of two modes: paymentMode 1 (LKR) sends a request to a
 * receiver's mobile number, and paymentMode 2 (USD) creates a personal link, fetches a fee, then
 * shares a link or opens a QR screen. onCreate binds views, reads amount limits and share
 * templates from preferences, wires listeners, and finally checks the LKR radio button, whose
 * listener switches the layout and loads bank accounts. Requests are started as job objects passed
 * to jobManager, and replies are handled by the EventBus @Subscribe methods on the main thread,
 * registered in onStart and removed in onDestroy. Listeners and handlers communicate through
 * shared fields (paymentMode, selectedBankAccount, personalizedCode, personalizedSmsLink,
 * requestId, usdFee, awaitingInviteSend). After each relevant change refreshSubmitState reruns
 * isFormValid to enable or disable the invite button and the QR image together.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetBankAccountsJob;
import jobs.GetInviteLinksJob;
import app.jobs.UsdPayLinkFeesJob;
import app.jobs.PersonalLinkJob;
import app.jobs.MobileTransferJob;
import app.jobs.RtpRequestJob;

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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.ManageAccountAdapter2;
import analytics.AnalyticsEvent;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.events.BankAccountsEvent;
import app.events.CodeHolder;
import app.events.InviteLinksEvent;
import app.events.MeasuredValue;
import app.events.TextPairI;
import app.events.TokenResponse;
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import app.text.SpacingTextWatcher;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer listener, keyboard visibility listener and CheckBoxDialog listener; the
 * dialog callbacks are empty, so only the drawer and keyboard callbacks affect the screen.
 */
public class PayLinkActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener,
        CheckBoxDialog.CheckBoxDialogListener {

    private static final String TAG = "PayLinkActivity";
    private final String placeholderText = "";
    /**
     * Filled from preferences when an InviteLinksEvent reports success; the QR click appends "?q="
     * and an encoded request to it in LKR mode.
     */
    private String personalizedLink = "";
    /**
     * Base of the shared USD link; shareLink and the QR click append "?q=" plus the request id,
     * and an empty or "null" value makes the invite button create a personal link first.
     */
    private String personalizedSmsLink = "";
    private String shareMessage = "";
    /**
     * Empty or the text "null" means no personal link exists yet; both click handlers then start
     * PostCreatePersonalLinkJob with the name field instead of sending.
     */
    private String personalizedCode = "";
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView currencyTextView;
    private CustomFontButton inviteButton;

    private CustomFontTextView orTextView;

    private CustomFontTextView shareInviteLinkTextView;
    private String amountTextCache = "0";
    private String amountTextBackup = "0";
    private RecyclerView manageAccountsRecyclerView;
    private ManageAccountAdapter2 bankAccountsAdapter;
    private TextInputLayout amountInputLayout;
    private TextInputLayout nameInputLayout;
    private TextInputLayout mobileInputLayout;
    private TextInputLayout descriptionInputLayout;
    private ProgressBar payLinkProgressBar;
    private ProgressBar favProgressBar;
    private LinearLayout amountErrorLayout;
    private LinearLayout nameErrorLayout;
    private LinearLayout mobileErrorLayout;
    private LinearLayout descriptionErrorLayout;

    private LinearLayout nameBackgroundLayout;

    private AppCompatCheckBox consentCheckBox;

    private RelativeLayout manageAccountsLayout;
    private RelativeLayout addBankAccountLayout;

    private CustomFontTextView descriptionTextView;
    private AppCompatImageView qrImageView;
    private LinearLayout receiveMoneySectionLayout;
    private CustomFontButton positiveButton;
    private LinearLayout urlSectionLayout;
    private LinearLayout howInvitesWorkLayout;
    private RadioGroup currencyRadioGroup;
    private RadioButton lkrRadioButton;
    private RadioButton usdRadioButton;
    private LinearLayout logosLayout;
    private LinearLayout usdFeesLayout;
    private CustomFontTextView youWillReceiveTextView;
    private CustomFontTextView feeTextView;
    private CustomFontTextView totalAmountTextView;
    private CustomFontTextView usdBulletPointOneTextView;
    private LinearLayout usdBulletPointsLayout;

    /**
     * Holds only accounts with record status 2 and receive-money enabled; a new list replaces it
     * on every load, and the adapter is given this same list.
     */
    private ArrayList<BankAccount> bankAccountList = new ArrayList<>();
    /**
     * Stays null until a successful account load returns at least one account; isFormValid
     * requires it, so while it is null both send controls stay disabled.
     */
    private BankAccount selectedBankAccount;

    private RelativeLayout amountBackgroundLayout;

    private LinearLayout receiversMobileNumberLayout;
    private LinearLayout consentLayout;
    private LinearLayout descriptionLayout;

    /**
     * Becomes true only after a personal link is created on this screen, and is reported as
     * "isLinkCustomized" in the analytics events.
     */
    private boolean linkCustomized = false;

    private String shareTemplate = "";

    /**
     * Decides which fields isFormValid checks, which job the invite button starts and how the QR
     * URL is built.
     */
    private int paymentMode = 1; // 1 = LKR, 2 = USD
    /**
     * Body of the last successful link-request reply; empty until then, so a QR opened before any
     * link request carries an empty request id.
     */
    private String requestId = "";
    /**
     * Set when a personal link was just created in USD mode, so that the next successful
     * invite-links reply also sends the link request instead of waiting for another tap.
     */
    private boolean awaitingInviteSend = false;
    /**
     * USD amount limits used by validateLayout; onCreate replaces both with preference values,
     * defaulting to 50 and 950, so the 500 here never takes effect.
     */
    private int minAmount = 50;
    private int maxAmount = 500;
    /**
     * Last fee received in a MeasuredValue event; stays 0 until the first reply, and
     * updateFeeDisplay subtracts it from the typed amount.
     */
    private double usdFee = 0;

    /**
     * Registered in onCreate for AppConstants.NOTIFICATED_RECIEVED local broadcasts and
     * unregistered in onDestroy. It always offers the intent to showPushMediaDialog first, then
     * shows a blue in-app banner anchored on howInvitesWorkLayout: the address for a ProfileUpdate
     * payload, the account name for an AccountInfo payload; any other payload type shows nothing
     * more.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            showPushMediaDialog(intent);
            // The dialog check above runs even when there is no payload; only the banner needs
            // "push_intent_data".
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }

            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance().make(howInvitesWorkLayout, PayLinkActivity.this, NotificationHelper.TYPE_DEFAULT, (profileUpdate.getAddress()), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
            else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance().make(howInvitesWorkLayout, PayLinkActivity.this, NotificationHelper.TYPE_DEFAULT, (accountInfo.getAccountName()), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Reads the int extra "action", 0 when absent; actions 7 and 8 both show
     * InAppNotificationDialog built from the payload cast to AccountInfo, and every other value
     * does nothing. An IllegalStateException from showing the dialog, such as when the fragment
     * manager will not accept a transaction, is printed rather than crashing the receiver.
     */
    private void showPushMediaDialog(Intent pushIntentData) {
        int action = 0;
        if (pushIntentData.hasExtra("action")) {
            action = pushIntentData.getIntExtra("action", 0);
        }

        switch (action) {
            // Case 7 carries a ProfileUpdate, which the receiver shows as its banner; case 8 shows the dialog.
            case 7:
                preferences.getString("in_app_notifications", "");
                break;
            case 8:
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    InAppNotificationDialog dialog = InAppNotificationDialog.newInstance((AccountInfo) pushIntentData.getSerializableExtra("push_intent_data"));
                    dialog.show(fragmentManager, "fragment_in_app_media");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows the add-account prompt only when no receivable account was found; loadBankAccounts
     * hides it while a load is running and the accounts handler calls this once the list is
     * rebuilt.
     */
    private void updateManageAccountsVisibility() {
        if (bankAccountList.size() == 0) {
            addBankAccountLayout.setVisibility(View.VISIBLE);
        } else {
            addBankAccountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the template and personalizedLink with a blank line. It runs once in onCreate, while
     * personalizedLink is still empty, so for a template "Pay me" the field becomes "Pay me\n\n",
     * and the QR click later appends "\n" and the URL.
     */
    private void buildShareMessage() {
        shareMessage = shareTemplate + "\n\n" + personalizedLink;
    }

    /**
     * isFormValid validates every field and shows their errors, and in USD mode with a positive
     * amount it also starts a fee request, so each call here can start a GetUSDPayLinkFeesJob. The
     * button and QR image always switch together, between the blue and inactive drawables and
     * between full and half opacity.
     */
    private void refreshSubmitState() {
        boolean enabled = isFormValid();
        if (enabled) {
            inviteButton.setEnabled(true);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            qrImageView.setAlpha(1.0f);
            qrImageView.setEnabled(true);
        } else {
            inviteButton.setEnabled(false);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            qrImageView.setAlpha(0.5f);
            qrImageView.setEnabled(false);
        }
    }

    /**
     * Without a network it only shows a snackbar; otherwise the progress bar stays visible until
     * the InviteLinksEvent handler hides it.
     */
    private void loadInviteLinks() {
        if (!requiresNetwork()) {
            showSnackbar(howInvitesWorkLayout, getString(R.string.no_internet_connetion));
            return;
        }
        payLinkProgressBar.setVisibility(View.VISIBLE);
        jobManager.addJobInBackground(new GetInviteLinksJob());
    }

    /**
     * Empties the list and the adapter before requesting so old accounts are not shown during the
     * load; selectedBankAccount keeps its previous value until a successful reply with at least
     * one account replaces it.
     */
    private void loadBankAccounts() {
        if (!requiresNetwork()) {
            hideLoading();
            showSnackbar(manageAccountsRecyclerView, getString(R.string.no_internet_connetion));
            return;
        }
        // The accounts handler hides this progress bar on every outcome and decides whether the
        // add-account prompt returns.
        favProgressBar.setVisibility(View.VISIBLE);
        addBankAccountLayout.setVisibility(View.GONE);
        bankAccountList = new ArrayList<>();
        bankAccountsAdapter.setAccounts(new ArrayList<>());
        bankAccountsAdapter.notifyDataSetChanged();
        jobManager.addJobInBackground(new GetBankAccountsJob());
    }

    /**
     * The loading indicator shown here is hidden by the MeasuredValue handler, which also stores
     * the fee.
     */
    private void loadUsdPayLinkFees(String amount) {
        showLoading();
        jobManager.addJobInBackground(new UsdPayLinkFeesJob(amount, 1, 0));
    }

    /**
     * Any exception while building or committing the transaction is printed and the fragment is
     * simply not shown.
     */
    private void commitFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String backstack) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            // Only when addToBackStack is true is the transaction added to the back stack, under
            // the given name; when it is false no entry is added.
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(backstack);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the views are bound in onCreate; it sets up formatting and input limits for
     * the mobile field and ties validation and button state to focus changes and the keyboard Done
     * action.
     */
    private void setupInputListeners() {
        mobileInputLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileInputLayout
                .getEditText(), " ", 3, 6));
        mobileInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        // Accepts only what CryptoUtils.DIGITS_FILTER lets through, up to 12 characters in the
        // field.
        mobileInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter
                .LengthFilter(12)});

        // Runs on both gaining and losing focus, so an error can appear as soon as the user enters
        // or leaves the field.
        descriptionInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(descriptionInputLayout);
            }
        });
        // In USD mode validating the amount also requests a fee for a positive amount, so each
        // focus change on this field can start a fee request.
        amountInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(amountInputLayout);
            }
        });

        mobileInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(mobileInputLayout);
            }
        });

        nameInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(nameInputLayout);
            }
        });

        // Returning false leaves the Done action unconsumed, so the keyboard's default handling
        // still runs after the button state is refreshed.
        amountInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitState();
                }
                return false;
            }
        });

        mobileInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitState();
                }
                return false;
            }
        });

        nameInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitState();
                }
                return false;
            }
        });
    }

    /**
     * Picks the share template by the SELECTED_LANGUAGE preference: 16 reads the "_si" key, 17 the
     * "_ta" key, and anything else, including the default 15, the "_en" key; a missing template
     * defaults to "<link>", so the shared text is then just the link. The "<link>" token becomes
     * personalizedSmsLink + "?q=" + requestId and "<number>" becomes the account's receive-money
     * display name, or the stored user mobile number when that name is empty. Example: template
     * "Pay <number> at <link>", link "L", id "42", name "N" gives "Pay N at L?q=42". Any exception
     * inside the try leaves the template as read, tokens included.
     */
    private void shareLink(String requestId) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String smsTemplate;
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (language == 16) {
            smsTemplate = preferences.getString("usd_paylink_share_text_si_new", "<link>");
        } else if (language == 17) {
            smsTemplate = preferences.getString("usd_paylink_share_text_ta_new", "<link>");
        } else {
            smsTemplate = preferences.getString("usd_paylink_share_text_en_new", "<link>");
        }
        try {
            String mobileNumber;
            if (selectedBankAccount.getReceiveMoneyDisplayName() != null && !selectedBankAccount.getReceiveMoneyDisplayName().equalsIgnoreCase("")) {
                mobileNumber = selectedBankAccount.getReceiveMoneyDisplayName();
            } else {
                mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
            }
            smsTemplate = smsTemplate.replace("<link>", personalizedSmsLink + "?q=" + requestId).replace("<number>", mobileNumber);
        } catch (Exception e) {
        }
        share.putExtra(Intent.EXTRA_TEXT, smsTemplate);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.payment_request));
        // The chooser title is the message text itself, with the payment_request string as the
        // subject.
        startActivity(Intent.createChooser(share, smsTemplate));
    }

    /**
     * LKR layout: shows the mobile number, consent and description sections and hides the URL
     * section, the QR image, the "or" label and all fee views.
     */
    private void showLkrMode() {
        paymentMode = 1;
        logosLayout.setVisibility(View.VISIBLE);
        usdFeesLayout.setVisibility(View.GONE);
        descriptionTextView.setVisibility(View.VISIBLE);
        urlSectionLayout.setVisibility(View.GONE);
        receiveMoneySectionLayout.setVisibility(View.VISIBLE);
        orTextView.setVisibility(View.GONE);
        qrImageView.setVisibility(View.GONE);
        receiversMobileNumberLayout.setVisibility(View.VISIBLE);
        consentLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.VISIBLE);
        usdBulletPointsLayout.setVisibility(View.GONE);
        // Replaces any USD fee-agreement text that updateFeeDisplay may have put on the checkbox
        // while USD mode was shown.
        consentCheckBox.setText(getString(R.string.consent_to_receive_money));
        currencyTextView.setText(getString(R.string.lkr));
    }

    /**
     * USD layout: hides the mobile number field and starts with consent hidden; updateFeeDisplay
     * then shows consent and the bullet points only when a positive amount is already typed.
     */
    private void showUsdMode() {
        paymentMode = 2;
        logosLayout.setVisibility(View.GONE);
        usdFeesLayout.setVisibility(View.VISIBLE);
        descriptionTextView.setVisibility(View.VISIBLE);
        urlSectionLayout.setVisibility(View.VISIBLE);
        receiveMoneySectionLayout.setVisibility(View.VISIBLE);
        orTextView.setVisibility(View.VISIBLE);
        qrImageView.setVisibility(View.VISIBLE);
        receiversMobileNumberLayout.setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.VISIBLE);
        usdBulletPointsLayout.setVisibility(View.GONE);
        consentLayout.setVisibility(View.GONE);
        preferences.getInt(AppConstants.fmt_max_amount, 950);
        updateFeeDisplay();
        currencyTextView.setText(getString(R.string.usd));
    }

    /**
     * An empty field counts as 0. Example: amount 100 with usdFee 3 shows fee "USD 3.00",
     * converted total "USD 97.00" and bullet text "3", since the bullet uses no decimals. usdFee
     * is whatever the last reply carried, so it can belong to an earlier amount until the new fee
     * arrives.
     */
    private void updateFeeDisplay() {
        double amount = 0;
        if (!amountInputLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
            amount = Double.parseDouble(amountInputLayout.getEditText().getText().toString());
        }
        if (amount > 0) {
            usdBulletPointsLayout.setVisibility(View.VISIBLE);
            consentCheckBox.setText(String.format(getString(R.string.usd_pay_link_fee_agreement_checkbox_text)));
            usdBulletPointOneTextView.setText(String.format(getString(R.string.usd_bullet_point_one), String.format(Locale
                    .ENGLISH, "%.0f", usdFee)));
            consentLayout.setVisibility(View.VISIBLE);
        } else {
            consentLayout.setVisibility(View.GONE);
            consentCheckBox.setChecked(false);
        }
        if (amount > 0) {
            feeTextView.setText(String.format(Locale.ENGLISH, "USD %.2f", usdFee));
            totalAmountTextView.setText(String.format(Locale.ENGLISH, "USD %.2f", amount - usdFee));
            youWillReceiveTextView.setText(String.format(getString(R.string.you_will_receive_usd_equivalent_lkr), String.format
                    (Locale.ENGLISH, "%.2f", amount - usdFee)));
        } else {
            feeTextView.setText("USD 0.00");
            totalAmountTextView.setText("USD 0.00");
            youWillReceiveTextView.setText("USD 0.00");
        }
    }

    /**
     * Amount and name are always validated and show their errors. In LKR mode the name result is
     * ignored and the description is checked only when the mobile number is valid, because of the
     * short-circuit &&; in USD mode only the name is required. Example: USD mode, amount 100,
     * consent checked, empty name gives false and the send controls stay disabled.
     */
    private boolean isFormValid() {
        boolean amountValid = validateLayout(amountInputLayout);
        boolean nameValid = validateLayout(nameInputLayout);
        boolean receiveMoneyValid = (paymentMode == 1 && validateLayout(mobileInputLayout) && validateLayout(descriptionInputLayout)) || (paymentMode == 2 && nameValid);
        return receiveMoneyValid && amountValid && consentCheckBox.isChecked() && selectedBankAccount != null;
    }

    /**
     * Chooses the checks by comparing the given layout by identity with the four field layouts; a
     * failing check shows its error and returns false, and a field with no matching block, or one
     * that passes, reaches the final true.
     */
    private boolean validateLayout(TextInputLayout input) {
        // The mobile number is checked only in LKR mode; in USD mode the mobile layout always
        // validates.
        if (paymentMode == 1 && input == mobileInputLayout) {
            // Spaces inserted while typing are removed before the number is checked.
            if (!CryptoUtils.isValidMobileNumber(input
                    .getEditText().getText().toString().replace(" ", ""))) {
                // An empty field gets a null message while a non-empty invalid one gets
                // invalid_mobile_number, so both cases return false.
                if (input
                        .getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(
                            input,
                            null, mobileErrorLayout, PayLinkActivity.this);
                } else {
                    CryptoUtils.showFieldError(
                            input,
                            getString(R
                                    .string.invalid_mobile_number), mobileErrorLayout, PayLinkActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(input,
                        null, mobileErrorLayout, PayLinkActivity.this);
            }
        }
        if (input == amountInputLayout) {
            String inputText;
            if (!amountInputLayout
                    .getEditText().getText().toString()
                    .equalsIgnoreCase("")) {
                inputText = (amountInputLayout
                        .getEditText().getText().toString());
            } else {
                // An empty field is parsed as "0", so the comparisons below do not see an empty
                // string.
                inputText = "0";
            }
            // The fee request runs before the range checks, so any positive USD amount, even one
            // outside the limits, asks for a fee.
            if (paymentMode == 2) {
                if (Double.parseDouble(inputText) > 0) {
                    loadUsdPayLinkFees(inputText);
                } else {
                    updateFeeDisplay();
                }
            }
            if (paymentMode == 1) {
                if (
                        amountInputLayout
                                .getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(input, null, amountErrorLayout, PayLinkActivity.this);
                    return false;
                } else if (Double.parseDouble(inputText) < 50) {
                    CryptoUtils.showFieldError(input,
                            String.format(getResources().getString(R.string.fmt_min_total_amount_is),
                                    getString(R.string.lkr), "50"),

                            amountErrorLayout, PayLinkActivity.this);
                    return false;
                } else if (Double.parseDouble(inputText) >
                        49950) {
                    CryptoUtils.showFieldError(input,
                            String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                                    getString(R.string.lkr), "49950"), amountErrorLayout, PayLinkActivity.this);
                    return false;
                }
            } else {
                if (amountInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(input, null, amountErrorLayout, PayLinkActivity.this);
                    return false;
                } else if (Double.parseDouble(inputText) < minAmount) {
                    CryptoUtils.showFieldError(input,
                            String.format(getResources()
                                            .getString(R.string.fmt_min_total_amount_is), "USD", "" +
                                    minAmount),
                            amountErrorLayout, PayLinkActivity.this);
                    return false;
                } else if (Double.parseDouble(inputText) >
                        maxAmount) {
                    CryptoUtils.showFieldError(input,
                            String.format(getResources()
                                            .getString(R.string.max_total_amount_is_thousand_one_ben), "USD", "" +
                                    maxAmount),
                            amountErrorLayout, PayLinkActivity.this);
                    return false;
                }
            }
            CryptoUtils.showFieldError(input,
                    null, amountErrorLayout, PayLinkActivity.this);
        }
        // The name only needs to be non-empty; an empty name fails with a null message and clears
        // the field background.
        if (input == nameInputLayout) {
            if (input
                    .getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(input,
                        null, nameErrorLayout, PayLinkActivity.this);
                nameBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_right_rounded_blue));
                nameBackgroundLayout.setBackground(null);
            } else if (input
                    .getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(input,
                        null, nameErrorLayout, PayLinkActivity.this);
                nameBackgroundLayout.setBackground(null);
                return false;
            } else {
                CryptoUtils.showFieldError(input,
                        null, nameErrorLayout, PayLinkActivity.this);
                nameBackgroundLayout.setBackground(null);
                return false;
            }
        }
        // The description only needs to be non-empty; it is checked in LKR mode, and only after
        // the mobile number is valid.
        if (input == descriptionInputLayout) {
            if (input.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(input,
                        null, descriptionErrorLayout, PayLinkActivity.this);
            } else if (input
                    .getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(input,
                        null, descriptionErrorLayout, PayLinkActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(input,
                        null, descriptionErrorLayout, PayLinkActivity.this);
                return false;
            }
        }
        return true;
    }

    /**
     * Re-validates whenever the keyboard opens or closes, so the buttons update after the user
     * dismisses the keyboard without pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        refreshSubmitState();
    }

    /**
     * The dialog callbacks do nothing on this screen.
     */
    @Override
    public void onPositive(int dialogType, boolean confirmSelected) {
    }

    @Override
    public void onNegative(int dialogType, boolean declineSelected) {
    }

    /**
     * When the screen was started with the "fromSplash" extra set to true, it opens
     * DashboardActivity with FLAG_ACTIVITY_CLEAR_TOP before finishing; otherwise it only finishes.
     * onBackPressed applies the same rule.
     */
    @Override
    public void onBackClicked() {
        if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
            Intent i = new Intent(PayLinkActivity.this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts entries in "in_app_notifications" separated by "\n \n"; the length check keeps an
     * empty string at 0 rather than the single element split would return. Example: "a\n \nb"
     * gives 2, which is passed to a new DrawerNotificationItem for
     * AppConstants.DRAWER_NOTIFICATION_POSITION.
     */
    @Override
    public void onNotificationsUpdated() {
        int unreadNotificationCount = 0;
        String in_app_notifications = preferences.getString("in_app_notifications", "");
        if (in_app_notifications.length() > 0) {
            String[] notifications = in_app_notifications.split("\n \n");
            unreadNotificationCount = notifications.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, PayLinkActivity.this, unreadNotificationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 301 is the request code both add-account listeners use, so accounts are reloaded after
        // returning from that screen whatever its result code.
        if (requestCode == 301) {
            loadBankAccounts();
        }
    }

    /**
     * Does not call super; it finishes the activity itself, first opening DashboardActivity when
     * started with "fromSplash" true.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
            Intent i = new Intent(PayLinkActivity.this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    /**
     * Order matters: all views and the adapter are set up before lkrRadioButton.setChecked(true),
     * because that listener calls showLkrMode and loadBankAccounts, which use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_link);

        // Limits for USD amounts, defaulting to 50 and 950 when the preferences are absent.
        minAmount = preferences.getInt(AppConstants.fmt_min_amount, 50);
        maxAmount = preferences.getInt(AppConstants.fmt_max_amount, 950);

        payLinkProgressBar = findViewById(R.id.payLinkProgressBar);
        favProgressBar = findViewById(R.id.favProgress);

        feeTextView = findViewById(R.id.etFee);
        totalAmountTextView = findViewById(R.id.tvTotalAmountWeConvertAmount);
        youWillReceiveTextView = findViewById(R.id.tvYouWillReceiveAmount);

        logosLayout = findViewById(R.id.llLogos);
        usdFeesLayout = findViewById(R.id.llUSDFees);
        usdBulletPointOneTextView = findViewById(R.id.tvUSDBulletPointOne);
        usdBulletPointsLayout = findViewById(R.id.llUSDBulletPoints);

        lkrRadioButton = findViewById(R.id.rbLKR);
        usdRadioButton = findViewById(R.id.rbUSD);
        currencyRadioGroup = findViewById(R.id.rgCurrency);

        descriptionTextView = findViewById(R.id.tvDescription);
        urlSectionLayout = findViewById(R.id.llUrlSection);
        receiveMoneySectionLayout = findViewById(R.id.llReceiveMoneySection);

        consentLayout = findViewById(R.id.llConsent);
        orTextView = findViewById(R.id.tvOr);

        receiversMobileNumberLayout = findViewById(R.id.llReceiversMobileNumber);
        currencyTextView = findViewById(R.id.tvCurrency);
        mobileInputLayout = findViewById(R.id.tilEtMobileNumber);
        mobileErrorLayout = findViewById(R.id.llError3);

        descriptionInputLayout = findViewById(R.id.tilEtDescription);
        descriptionErrorLayout = findViewById(R.id.llError4);
        descriptionLayout = findViewById(R.id.llDescription);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        amountInputLayout = findViewById(R.id.tilEtAmount);
        amountBackgroundLayout = findViewById(R.id.rlAmountBackground);
        qrImageView = findViewById(R.id.ivQR);
        amountErrorLayout = findViewById(R.id.llError1);

        nameInputLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError2);
        nameBackgroundLayout = findViewById(R.id.llTILBackground);
        manageAccountsLayout = findViewById(R.id.rlManageReceiveAccounts);

        positiveButton = findViewById(R.id.btnPositive);

        consentCheckBox = findViewById(R.id.checkbox);
        manageAccountsRecyclerView = findViewById(R.id.rvManageAccounts);
        addBankAccountLayout = findViewById(R.id.llAddNewBankAccount);

        // The same language rule as shareLink: 16 selects the "_si" keys, 17 the "_ta" keys and
        // everything else the "_en" keys, for both the share template and the description text.
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (language == 16) {
            shareTemplate = preferences.getString(AppConstants.pay_link_share_text_v2_si, "");
            descriptionTextView.setText(preferences.getString("pay_link_main_description_si", ""));
        } else if (language == 17) {
            shareTemplate = preferences.getString(AppConstants.pay_link_share_text_v2_ta, "");
            descriptionTextView.setText(preferences.getString("pay_link_main_description_ta", ""));
        } else {
            shareTemplate = preferences.getString(AppConstants.pay_link_share_text_v2_en, "");
            descriptionTextView.setText(preferences.getString("pay_link_main_description_en", ""));
        }

        // Without a personal code the tap only creates one from the name field; the creation
        // handler does not reopen the QR screen. With a code it logs a "Send PayLink" event with
        // option "QR" and opens InviteAndEarnQRActivity with QR_LINK and QR_TEXT.
        qrImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (personalizedCode.equalsIgnoreCase("") || personalizedCode.equalsIgnoreCase("null")) {
                    showLoading();
                    jobManager.addJobInBackground(new PersonalLinkJob(nameInputLayout
                            .getEditText().getText().toString()));
                } else {
                    new AnalyticsEvent("Send PayLink").addProperty("Option Selected", "QR").addProperty("Amount", amountInputLayout.getEditText()
                            .getText().toString())
                            .addProperty("Bank Name", selectedBankAccount
                                    .getBankName())
                            .addProperty("isLinkCustomized", CryptoUtils.toYesNo(linkCustomized))
                            .logEvent(PayLinkActivity.this);

                    Intent intent = new Intent(PayLinkActivity.this, InviteAndEarnQRActivity.class);
                    String shareableUrl = "";
                    // This local shareMessage shadows the field, which is read explicitly through
                    // PayLinkActivity.this.
                    String shareMessage = "";
                    try {
                        if (paymentMode == 1) {
                            // LKR mode encodes the stored user mobile number and the typed amount
                            // as JSON and appends it to personalizedLink.
                            JSONObject request = new JSONObject();
                            request.put("mobileNumber", preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
                            request.put("amount", amountInputLayout.getEditText().getText().toString());
                            String reqId = URLEncoder.encode(request.toString(), "utf-8");
                            shareableUrl = personalizedLink + "?q=" + reqId;
                            shareMessage = PayLinkActivity.this.shareMessage + "\n" + shareableUrl;
                        } else {
                            // USD mode encodes only the request id; for id "42" the JSON
                            // {"requestId":"42"} becomes "%7B%22requestId%22%3A%2242%22%7D" after
                            // URL encoding, appended to personalizedSmsLink after "?q=".
                            JSONObject request = new JSONObject();
                            request.put("requestId", requestId);
                            String reqId = URLEncoder.encode(request.toString(), "utf-8");
                            shareableUrl = personalizedSmsLink + "?q=" + reqId;
                            shareMessage = PayLinkActivity.this.shareMessage + "\n" + shareableUrl;
                        }
                    } catch (Exception e) {
                    }
                    intent.putExtra("QR_LINK", shareableUrl);
                    intent.putExtra("QR_TEXT", shareMessage);
                    startActivity(intent);
                }
            }
        });

        inviteButton = findViewById(R.id.btnInvite);
        shareInviteLinkTextView = findViewById(R.id.tvShareInviteLink);
        howInvitesWorkLayout = findViewById(R.id.llHowInvitesWork);

        // The button is enabled only when isFormValid passed, so selectedBankAccount and the
        // required fields are set when this runs.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paymentMode == 1) {
                    showLoading();
                    // LKR mode sends the account id, amount, mobile number with spaces removed and
                    // description; the CodeHolder handler reports the result and clears the form.
                    jobManager.addJobInBackground(new RtpRequestJob("" + selectedBankAccount
                            .getId(), amountInputLayout.getEditText()
                            .getText().toString(), mobileInputLayout.getEditText().getText().toString().trim().replace
                            (" ",
                                    ""), descriptionInputLayout.getEditText().getText().toString()));
                } else {
                    // USD mode needs both a personal code and the SMS link; if either is missing,
                    // a personal link is created first, and the creation handler continues the
                    // send through awaitingInviteSend.
                    if (personalizedCode.equalsIgnoreCase("") || personalizedCode.equalsIgnoreCase("null") || personalizedSmsLink.equalsIgnoreCase("") || personalizedSmsLink.equalsIgnoreCase("null")) {
                        showLoading();
                        jobManager.addJobInBackground(new PersonalLinkJob(nameInputLayout.getEditText()
                                .getText().toString()));
                    } else {
                        new AnalyticsEvent("Send PayLink").addProperty("Option Selected", "Link").addProperty("Amount", amountInputLayout.getEditText()
                                .getText().toString())
                                .addProperty("Bank Name", selectedBankAccount
                                        .getBankName())
                                .addProperty("isLinkCustomized", CryptoUtils.toYesNo(linkCustomized))
                                .logEvent(PayLinkActivity.this);

                        showLoading();
                        // In this path the mobile number is passed as typed, spaces included; the
                        // TextPairI handler stores the returned request id and opens the share
                        // sheet.
                        jobManager.addJobInBackground(new MobileTransferJob("" + selectedBankAccount
                                .getId(), amountInputLayout.getEditText()
                                .getText().toString(), mobileInputLayout.getEditText().getText().toString(),
                                descriptionInputLayout
                                        .getEditText().getText().toString()));
                    }
                }
            }
        });

        // Places the drawer menu in R.id.container_view; the flag false keeps the transaction off
        // the back stack.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        commitFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean tab) {
                drawerLayout.closeDrawer(Gravity.RIGHT, tab);
            }
        });

        // Must stay paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Opens the add-account screen only when isScreenLockSet returns true, with request code
        // 301 so onActivityResult reloads accounts; the positive button below does exactly the
        // same.
        addBankAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScreenLockSet()) {
                    Intent intent = new Intent(PayLinkActivity.this, AddBankAccountCargillsActivity.class);
                    intent.putExtra("TO_RECEIVE_MONEY", true);
                    intent.putExtra("fromPayMeActivity", true);
                    startActivityForResult(intent, 301);
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScreenLockSet()) {
                    Intent intent = new Intent(PayLinkActivity.this, AddBankAccountCargillsActivity.class);
                    intent.putExtra("TO_RECEIVE_MONEY", true);
                    intent.putExtra("fromPayMeActivity", true);
                    startActivityForResult(intent, 301);
                }
            }
        });
        // Every consent toggle, including the programmatic unchecks in updateFeeDisplay and after
        // a successful request, re-runs validation.
        consentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshSubmitState();
            }
        });
        // One column, vertical, not reversed; swiping is off and account status is shown, so the
        // list serves only to pick the receiving account.
        manageAccountsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        bankAccountsAdapter = new ManageAccountAdapter2(PayLinkActivity.this);
        manageAccountsRecyclerView.setAdapter(bankAccountsAdapter);
        bankAccountsAdapter.setSwipeEnabled(false);
        bankAccountsAdapter.setShowStatus(true);

        // Picking an account updates the selection and redraws the list but does not refresh the
        // button state.
        bankAccountsAdapter.setListener(new ManageAccountAdapter2.ManageAccountClickListener() {
            @Override
            public void onAccountClicked(BankAccount selectedAccount) {
                selectedBankAccount = selectedAccount;
                bankAccountsAdapter.setSelectedAccount(selectedBankAccount);
                bankAccountsAdapter.notifyDataSetChanged();
            }
        });
        // The listener sets paymentMode before showLkrMode sets it again; only the newly checked
        // button acts, because isChecked is false for the one being cleared.
        lkrRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paymentMode = 1;
                    showLkrMode();
                    loadBankAccounts();
                }
            }
        });
        // USD mode also loads invite links, which fills the personal code and links and locks the
        // name field when a code exists.
        usdRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paymentMode = 2;
                    showUsdMode();
                    loadInviteLinks();
                    loadBankAccounts();
                }
            }
        });
        // Relies on the listener set above, which fires when the checked state changes, to apply
        // the LKR layout and start the first account load.
        lkrRadioButton.setChecked(true);
        buildShareMessage();
        setupInputListeners();
        setKeyboardVisibilityListener(this);
        // Sets the initial disabled state, since no account has been loaded yet.
        refreshSubmitState();
    }

    /**
     * Removes both registrations made in onCreate and onStart so no broadcast or event reaches a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * On SUCCESS it rebuilds the account list from the JSON array in the event data;
     * TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other status, including null,
     * shows a generic snackbar. The progress bar is hidden on every path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsForManageAccountsWebJobCompletedEvent(BankAccountsEvent bankAccountsForManageAccountsJobCompletedEvent) {
        if (bankAccountsForManageAccountsJobCompletedEvent.getStatus() != null && bankAccountsForManageAccountsJobCompletedEvent
                .getStatus()
                .equalsIgnoreCase
                        (AppConstants
                                .SUCCESS)) {
            bankAccountList = new ArrayList<>();
            bankAccountsAdapter.setAccounts(new ArrayList<>());
            bankAccountsAdapter.notifyDataSetChanged();
            // Each array element is parsed on its own into a PaymentCard with Gson, and its
            // account details decide whether it is listed.
            Type itemType = new TypeToken<PaymentCard>() {
            }.getType();
            List<PaymentCard> simpleCards = new ArrayList<>();
            try {
                JSONArray _response = new JSONArray(bankAccountsForManageAccountsJobCompletedEvent.getAccountsJson());
                for (int i = 0; i < _response
                        .length(); i++) {
                    Object json = _response.getJSONObject(i);
                    PaymentCard _simpleCard = new Gson().fromJson(json.toString(), itemType);
                    _simpleCard.setAccount(true);
                    simpleCards.add(_simpleCard);
                    // only verified accounts that can receive money are listed
                    if (_simpleCard.getAccountDetails().getRecordStatus() == 2 && _simpleCard
                            .getAccountDetails().isReceiveMoneyEnabled()) {
                        bankAccountList
                                .add(_simpleCard.getAccountDetails());
                    }
                }
            } catch (Exception e) {
                hideLoading();
            }
            bankAccountsAdapter.setAccounts(bankAccountList);
            // The first listed account is selected automatically; with none listed,
            // selectedBankAccount keeps whatever value it had before.
            if (bankAccountList.size() > 0) {
                bankAccountsAdapter.setSelectedAccount(bankAccountList.get(0));
                selectedBankAccount = bankAccountList.get(0);
            }
            bankAccountsAdapter.notifyDataSetChanged();

            // Runs after the selection so the buttons can become enabled as soon as an account is
            // known.
            refreshSubmitState();

            favProgressBar.setVisibility(View.GONE);
            updateManageAccountsVisibility();
        } else if (bankAccountsForManageAccountsJobCompletedEvent.getStatus() != null && bankAccountsForManageAccountsJobCompletedEvent
                .getStatus()
                .equalsIgnoreCase
                        (AppConstants
                                .TEMPORARILY_UNAVAILABLE)) {
            favProgressBar.setVisibility(View.GONE);
            openMaintenance("");
        } else {
            favProgressBar.setVisibility(View.GONE);
            showSnackbar(manageAccountsRecyclerView,
                    getString(R.string.default_error_message));
        }
    }

    /**
     * On success the code and both links are read from preferences, not from the event, and the
     * name field is filled and disabled when a code exists or cleared and enabled when none does.
     * On any other status only the progress bar is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetInviteLinksWebJobCompletedEvent(final InviteLinksEvent inviteLinksJobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payLinkProgressBar.setVisibility(View.GONE);
                if (inviteLinksJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    personalizedCode = preferences.getString("personalizedCode", "");
                    personalizedLink = preferences.getString("personalizedPaymentLink", "");
                    personalizedSmsLink = preferences.getString("personalizedSM2SLPaymentLink", "");
                    shareInviteLinkTextView.setText("links.example/sm2_sl/pay/");
                    if (personalizedCode != null && !personalizedCode.equalsIgnoreCase("") && !personalizedCode
                            .equalsIgnoreCase
                                    ("null")) {
                        nameInputLayout.getEditText().setText(personalizedCode);
                        nameInputLayout.setEnabled(false);
                    } else {
                        nameInputLayout.getEditText().setText("");
                        nameInputLayout.setEnabled(true);
                    }
                    refreshSubmitState();

                    // Completes a USD send that was waiting for a newly created personal link; the
                    // flag is cleared first so a later links reload does not send again.
                    if (awaitingInviteSend) {
                        awaitingInviteSend = false;
                        showLoading();
                        jobManager.addJobInBackground(new MobileTransferJob("" + selectedBankAccount
                                .getId(), amountInputLayout.getEditText()
                                .getText().toString(), mobileInputLayout.getEditText().getText().toString(),
                                descriptionInputLayout
                                        .getEditText().getText().toString()));
                    }
                }
            }
        });
    }

    /**
     * Stores the fee and redraws the fee views; the loading indicator started by
     * loadUsdPayLinkFees is hidden here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUSDPayLinkFeesWebJobCompletedEvent(MeasuredValue getDialogInfoJobCompletedEvent) {
        hideLoading();
        usdFee = getDialogInfoJobCompletedEvent.getValue();
        updateFeeDisplay();
    }

    /**
     * On success the typed name becomes personalizedCode and the field is locked. LKR mode then
     * sends the request directly, while USD mode reloads invite links so personalizedSmsLink is
     * filled before the link request is sent. On failure the name is marked invalid with a red
     * background and both send controls are disabled directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCreatePersonalLinkWebJobCompletedEvent(TokenResponse postCreatePersonalLinkJobCompletedEvent) {
        hideLoading();
        if (postCreatePersonalLinkJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            personalizedCode = nameInputLayout.getEditText().getText().toString();
            nameInputLayout.getEditText().setEnabled(false);
            linkCustomized = true;
            refreshSubmitState();
            if (paymentMode == 1) {
                showLoading();
                jobManager.addJobInBackground(new RtpRequestJob("" + selectedBankAccount
                        .getId(), amountInputLayout.getEditText()
                        .getText().toString(), mobileInputLayout.getEditText().getText().toString().trim().replace(" ",
                        ""), descriptionInputLayout.getEditText().getText().toString()));
            } else {
                awaitingInviteSend = true;
                loadInviteLinks();
            }
        } else {
            CryptoUtils.showFieldError(nameInputLayout,
                    getString(R.string
                            .invalid_name),
                    nameErrorLayout, PayLinkActivity.this);
            nameBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_right_rounded_red));
            inviteButton.setEnabled(false);
            inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            qrImageView.setAlpha(0.5f);
            qrImageView.setEnabled(false);
        }
    }

    /**
     * On success a toast confirms the request and the amount, description, mobile number and
     * consent are cleared, so the next request starts from an empty, disabled form; any other code
     * shows the default error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRTPRequestWebJobCompletedEvent(CodeHolder postOtpJobCompletedEvent) {
        hideLoading();
        if (postOtpJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants
                .SUCCESS)) {
            Toast.makeText(getApplicationContext(), getString(R.string.successfully_sent_a_pay_request), Toast
                    .LENGTH_LONG).show();
            amountInputLayout
                    .getEditText().setText("");
            descriptionInputLayout
                    .getEditText().setText("");
            mobileInputLayout
                    .getEditText().setText("");
            consentCheckBox.setChecked(false);
            refreshSubmitState();
        } else {
            showErrorDialog(PayLinkActivity.this, null, getString(R.string
                    .default_error_message), "Ok", null, null, Boolean.TRUE, 0,
                    false, 0L, false);
        }
    }

    /**
     * Only a SUCCESS title acts: the body becomes requestId, which the QR click also uses, and the
     * share sheet opens; any other result just hides the loading indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSM2SLRequestWebJobCompletedEvent(TextPairI postSM2SLRequestJobCompletedEvent) {
        hideLoading();
        if (postSM2SLRequestJobCompletedEvent.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            requestId = postSM2SLRequestJobCompletedEvent.getBody();
            shareLink(requestId);
        }
    }

    /**
     * onStart runs every time the screen becomes visible while unregistering happens only in
     * onDestroy, so the check prevents registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Only calls super; the EventBus registration stays active while stopped, so replies that
     * arrive then still update the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}

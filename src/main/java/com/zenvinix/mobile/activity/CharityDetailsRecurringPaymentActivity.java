/*
 * Lets the user create, change or cancel a monthly recurring donation to a campaign, paying from a
 * saved bank account or saved card. The campaign arrives either as the serialized "DATA" extra or,
 * for a deep link, is fetched by a request id that onCreate reads from preferences. Saved accounts
 * and cards load from preferences into two adapters, and selecting in one list clears the other.
 * selectedOption and the amount text together decide whether the save button is enabled. Saving
 * first asks for the app password or the device credential, then queues a create or update job.
 * EventBus subscribers hide the loading indicator and finish on success; they only run between
 * onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter7;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.DualValue;
import app.events.JsonEntryB;
import app.events.LabelledPair;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.CharityDetailsJob;
import app.jobs.RecurringDonationJob;
import app.jobs.RecurringDonationJob2;
import app.jobs.UnsubscribeRecurringDonationJob;
import app.jobs.UpdateRecurringDonationsJob;
import app.model.AccountInfo;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import app.model3.DonationCampaign;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the listener for the drawer, tab, keyboard, checkbox-dialog and password-dialog
 * callbacks. Several of these callbacks are left empty because this screen does not react to them.
 */
public class CharityDetailsRecurringPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    public static final String TAG = CharityDetailsRecurringPaymentActivity.class.getSimpleName();
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView notificationsView;
    private DrawerLayout drawerLayout;
    private CustomFontTextView titleText;
    private RelativeLayout amountBackground;
    private LinearLayout errorLayout;
    /**
     * Read from the "SELECTED_LANGUAGE" preference, which defaults to 15. populateViews uses it to
     * pick which campaign name fills the title.
     */
    private int languageId;
    private RecyclerView accountsList, cardsList;
    private PaymentMethodAdapter cardAdapter;
    private PaymentMethodAdapter7 accountAdapter;
    /**
     * The one payment method the user has chosen, which can be an account or a card. It stays null
     * until a default, a saved subscription source or a user tap sets it. Every validation and
     * submit path reads it.
     */
    private PaymentCard selectedOption;
    private TextInputLayout amountLayout;
    private RelativeLayout addAccountLayout, addCardLayout;
    private CustomFontButton saveButton;
    private CustomFontButton cancelButton;
    List<PaymentCard> cardOptions = new ArrayList<>();
    List<PaymentCard> accountOptions = new ArrayList<>();
    /**
     * The campaign being edited. A non-null getDonationSubscription() means a subscription already
     * exists: the screen then updates instead of creating, and it offers cancellation.
     */
    private DonationCampaign recurringDonation;
    private CustomFontButton alertConfirmButton, alertCancelButton;
    /**
     * requestId stays empty unless the screen was opened from a deep link; when it is set, going
     * back opens the dashboard. startingDay holds the chosen day of month as text, "1" to "31".
     */
    private String requestId = "", startingDay = "";
    RelativeLayout cancelSectionLayout;
    ScrollView scrollContainer;
    private Spinner startingTimeSpinner;
    private CustomFontTextView currencyText, maxAmountText;
    List<String> startingTimes = new ArrayList<>();
    private String password = "";

    /**
     * Sets the amount hint, the currency label and the maximum-amount line for the selected
     * method's currency. Accounts get a fixed hint of "1000" with R.string.lkr and getMaxLkr;
     * cards use getMaxUsd for both hint and limit. For example, getMaxUsd 500.0 is formatted with
     * "%.0f" as "500". The method then sets the button's enabled state and background.
     */
    private void updateSaveButton() {
        if (selectedOption != null && recurringDonation != null) {
            if (selectedOption.isAccount()) {
                amountLayout.getEditText().setHint("1000");
                currencyText.setText(getString(R.string.lkr));
                maxAmountText.setText(
                        String.format(Locale.ENGLISH, getString(R.string.max_money_transfer_amount_hint_donate), getString(R.string.lkr), String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMaxLkr()))
                );

            } else {
                amountLayout.getEditText().setHint(String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMaxUsd()));
                currencyText.setText(getString(R.string.usd));
                maxAmountText.setText(
                        String.format(Locale.ENGLISH, getString(R.string.max_money_transfer_amount_hint_donate), getString(R.string.usd), String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMaxUsd()))
                );
            }
            // canSubmit runs checkAmountLayout, which also shows or clears the field error.
            // Calling this method therefore refreshes the error display as well as the button.
            if (canSubmit()) {
                saveButton.setEnabled(true);
                saveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                saveButton.setEnabled(false);
                saveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        } else {
            // With no chosen method or no campaign loaded, the button stays disabled, whatever is
            // typed.
            saveButton.setEnabled(false);
            saveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }

    }


    /**
     * Binds every view and attaches both adapters. onCreate calls it before any listener or
     * populate step touches these fields.
     */
    private void initViews() {
        scrollContainer = findViewById(R.id.scrollView);
        cancelButton = findViewById(R.id.btnCancel);
        cancelSectionLayout = findViewById(R.id.rlCancelSubscription);
        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        alertCancelButton = findViewById(R.id.btnAccountAlertCancel);
        startingTimeSpinner = findViewById(R.id.spinnerStartingTime);
        maxAmountText = findViewById(R.id.tvMaxTransferAmount);
        currencyText = findViewById(R.id.tvAmountCurrency);
        notificationsView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        amountBackground = findViewById(R.id.rlAmountBackground);
        errorLayout = findViewById(R.id.llError1);
        saveButton = findViewById(R.id.btnSave);
        amountLayout = findViewById(R.id.tilEtAmount);
        accountsList = findViewById(R.id.rvPayAccounts);
        cardsList = findViewById(R.id.rvCards);
        titleText = findViewById(R.id.tvTitle);
        addCardLayout = findViewById(R.id.rlAddNewCard);
        addAccountLayout = findViewById(R.id.rlAddNewAccount);

        // Span count 1 with vertical orientation (1) and no reversal makes each grid a plain
        // vertical list.
        accountsList.setLayoutManager(new GridLayoutManager(this, 1, 1, false));
        cardsList.setLayoutManager(new GridLayoutManager(this, 1, 1, false));
        cardAdapter = new PaymentMethodAdapter(this, false);
        cardsList.setAdapter(cardAdapter);
        accountAdapter = new PaymentMethodAdapter7(this, false);
        accountsList.setAdapter(accountAdapter);
    }

    /**
     * Replaces whatever is in the container with the fragment, adding the step to the back stack
     * only when asked. Any exception from the transaction is printed and swallowed.
     */
    private void showFragment(Fragment fragment, int container,
                              boolean addToStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);

            if (addToStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from recurringDonation, which must be non-null. onCreate and the details
     * event both check this first.
     */
    private void populateViews() {
        if (recurringDonation.getDonationSubscription() == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            // With an existing subscription, the amount, the starting day and the cancel button
            // come from it.
            cancelButton.setVisibility(View.VISIBLE);
            amountLayout.getEditText().setText(String.format(Locale.ENGLISH, "%.0f", recurringDonation.getDonationSubscription().getAmount()));
            // Spinner positions are zero-based, so day 15 selects index 14. The next line keeps
            // startingDay in step with that selection.
            startingTimeSpinner.setSelection(recurringDonation.getDonationSubscription().getDayOfMonth() - 1);
            startingDay = "" + recurringDonation.getDonationSubscription().getDayOfMonth();
        }
        // The add-account and add-card rows appear only when their preference flags are true. Both
        // flags default to false, so the rows stay hidden.
        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(view -> {
                if (isScreenLockSet()) {

                    Intent i = new Intent(CharityDetailsRecurringPaymentActivity.this, AddBankAccountCargillsActivity.class);
                    i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    // Request code 77 makes onActivityResult reload the saved payment methods when
                    // this screen returns.
                    startActivityForResult(i, 77);

                }
            });
        } else {
            addAccountLayout.setVisibility(View.GONE);
        }
        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(view -> {
                // The flag is read again at click time, this time with a default of true. If it
                // has been turned off since the row was shown, the user sees the
                // card-adding-disabled dialog instead.
                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent card = new Intent(CharityDetailsRecurringPaymentActivity.this, AddCargillsCardActivity.class);
                        card.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        card.putExtra("AMOUNT", "1");
                        card.putExtra("isAddingForeignCard", true);
                        card.putExtra("isFromDashboardAddCard", false);
                        // Request code 76 likewise triggers a reload of saved methods on return.
                        startActivityForResult(card, 76);

                    }
                } else {
                    showErrorDialog(CharityDetailsRecurringPaymentActivity.this,
                            "",
                            getResources().getString(R.string.card_adding_disabled),
                            getResources().getString(R.string.ok),
                            "",
                            null,
                            false, 0, false, 0L, false);
                }
            });
        } else {
            addCardLayout.setVisibility(View.GONE);
        }
        // Language id 16 uses getNameSi and 17 uses getNameTa. Any other id, including the default
        // 15, uses getNameEn.
        if (languageId == 16) {

            titleText.setText(recurringDonation.getNameSi());
        } else if (languageId == 17) {
            titleText.setText(recurringDonation.getNameTa());
        } else {

            titleText.setText(recurringDonation.getNameEn());
        }
        // Resets the screen so the cancel-confirmation section is hidden and the cancel button
        // matches whether a subscription exists.
        toggleCancelSection(false);

    }

    /**
     * Amount validation runs only on the keyboard's Done action and on focus changes, not on every
     * keystroke.
     */
    private void setupAmountListeners() {
        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSaveButton();
                }
                // Returning false lets the system still handle Done as usual, for example closing
                // the keyboard.
                return false;
            }
        });

        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // This guard is needed because checkAmountLayout dereferences both selectedOption
                // and recurringDonation.
                if (selectedOption != null && recurringDonation != null) checkAmountLayout(amountLayout);
            }
        });

    }

    /**
     * Reloads saved cards and accounts from preferences and picks a default selection. Accounts
     * take priority: when any account exists, the cards' default is never looked at, even if no
     * account is marked default. If nothing is marked default, selectedOption keeps its previous
     * value.
     */
    private void refreshPaymentOptions() {
        cardOptions = CryptoUtils.getSavedCards(preferences);
        accountOptions = CryptoUtils.getSavedAccounts(preferences);
        if (accountOptions.size() > 0) {
            int index = 0;
            for (PaymentCard obj : accountOptions) {
                if (obj.isDefault()) {
                    selectedOption = obj;
                    // index counts loop iterations, so it matches the item's adapter position. For
                    // example, the third account gives position 2.
                    accountAdapter.setSelectedPosition(index);
                    accountAdapter.notifyDataSetChanged();
                    cardAdapter.setSelectedPosition(-1);
                    cardAdapter.notifyDataSetChanged();
                    break;
                }
                index++;
            }
        } else {
            if (cardOptions.size() > 0) {
                int index = 0;
                for (PaymentCard obj : cardOptions) {
                    if (obj.isDefault()) {
                        selectedOption = obj;
                        accountAdapter.setSelectedPosition(-1);
                        accountAdapter.notifyDataSetChanged();
                        cardAdapter.setSelectedPosition(index);
                        cardAdapter.notifyDataSetChanged();
                        break;
                    }
                    index++;
                }
            }
        }
        // The new lists are handed to the adapters after the positions are set, then both are
        // refreshed. The save button is recomputed at the end because the selection may have
        // changed.
        cardAdapter.setItems(cardOptions);
        accountAdapter.setItems(accountOptions);
        cardAdapter.notifyDataSetChanged();
        accountAdapter.notifyDataSetChanged();
        updateSaveButton();
    }

    /**
     * Passing true shows the cancel-confirmation section after 170 ms, hides the cancel button and
     * scrolls to the bottom. Passing false hides the section again and restores the cancel button
     * according to whether a subscription exists.
     */
    private void toggleCancelSection(boolean showCancel) {
        if (showCancel) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelSectionLayout.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    // The scroll is posted so that it runs after layout, once the section that has
                    // just become visible is measured.
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }, 170);

        } else {
            if (recurringDonation.getDonationSubscription() != null) {
                cancelButton.setVisibility(View.VISIBLE);
            } else cancelButton.setVisibility(View.GONE);
            cancelSectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the amount passes checkAmountLayout and a payment method is chosen. The
     * amount check runs first and dereferences selectedOption, so callers must already have
     * ensured it is non-null.
     */
    private boolean canSubmit() {
        if (checkAmountLayout(amountLayout) && selectedOption != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any layout other than amountLayout. Empty text fails and resets the
     * background. Otherwise the amount is checked against an inclusive range: getMinLkr/getMaxLkr
     * for accounts, getMinUsd/getMaxUsd for cards. For example, with getMinUsd 5 and getMaxUsd
     * 500, "600" fails with a message showing "500", while "5" and "500" both pass. Passing inputs
     * call showFieldError with a null message.
     */
    private boolean checkAmountLayout(TextInputLayout layout) {
        if (layout == amountLayout) {
            String amount = "";
            // An empty field maps to "0", but the length check just below returns false before
            // that value is ever parsed.
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amount = amountLayout.getEditText().getText().toString();
            } else {
                amount = "0";
            }
            if (layout.getEditText().getText().length() <= 0) {
                CryptoUtils.showFieldError(layout, null, errorLayout, CharityDetailsRecurringPaymentActivity.this);
                amountBackground.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));
                return false;
            } else {
                if (selectedOption.isAccount()) {
                    if (amountLayout.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(layout, null, errorLayout, CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else if (Double.parseDouble(amount) < recurringDonation.getMinLkr()) {
                        CryptoUtils.showFieldError(layout,
                                String.format(getResources().getString(R.string.fmt_min_total_amount_is),
                                        getString(R.string.lkr),
                                        String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMinLkr())),
                                errorLayout,
                                CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else if (Double.parseDouble(amount) > recurringDonation.getMaxLkr()) {
                        CryptoUtils.showFieldError(layout,
                                String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                                        getString(R.string.lkr),
                                        String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMaxLkr())),
                                errorLayout,
                                CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else {
                        CryptoUtils.showFieldError(layout, null, errorLayout, CharityDetailsRecurringPaymentActivity.this);
                    }
                } else {
                    if (amountLayout.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(layout, null, errorLayout, CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else if (Double.parseDouble(amount) < recurringDonation.getMinUsd()) {
                        // Card error messages use the card's own currency code as the label. The
                        // limits still come from the USD bounds.
                        CryptoUtils.showFieldError(layout,
                                String.format(getResources().getString(R.string.fmt_min_total_amount_is),
                                        selectedOption.getCurrencyCode(),
                                        String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMinUsd())),
                                errorLayout,
                                CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else if (Double.parseDouble(amount) > recurringDonation.getMaxUsd()) {
                        CryptoUtils.showFieldError(layout,
                                String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                                        selectedOption.getCurrencyCode(),
                                        String.format(Locale.ENGLISH, "%.0f", recurringDonation.getMaxUsd())),
                                errorLayout,
                                CharityDetailsRecurringPaymentActivity.this);
                        return false;
                    } else {
                        CryptoUtils.showFieldError(layout, null, errorLayout, CharityDetailsRecurringPaymentActivity.this);
                    }

                }
            }
        }
        return true;
    }

    /**
     * Gates saving behind user verification. When the USER_SECURITY_OPTION preference is 1, the
     * app password dialog opens, and onPasswordEntered then submits. Otherwise a secure device
     * lock triggers the system credential screen, and a RESULT_OK from it submits in
     * onActivityResult. Without a secure lock, nothing is submitted and a dialog says device
     * security is required.
     */
    private void verifyCancellation() {
        {

            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {

                FragmentManager fm = getSupportFragmentManager();
                EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                dialogFragment.show(fm, "enter_acount_password_dialog_fragment");

            } else {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                if (km.isKeyguardSecure()) {

                    Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                    startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                } else {

                    // When the "delete_all_payment_options_for_user" preference is set and no
                    // device lock exists, a job to delete all payment methods is queued before the
                    // dialog appears.
                    if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                        jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                    }

                    showErrorDialog(CharityDetailsRecurringPaymentActivity.this,
                            "",
                            getResources().getString(R.string.device_security_is_mandatory),
                            getResources().getString(R.string.ok),
                            "",
                            null,
                            false,
                            0, false, 0L, false);
                }


            }


        }

    }

    /**
     * For an existing subscription, selects the saved method it pays from. Payment source 1 means
     * an account, matched by numeric id. Payment source 2 means a card, matched by comparing its
     * cardId text with the id as text; for example, id 42 matches cardId "42". onCreate runs this
     * after refreshPaymentOptions, so it overrides the default pick. When nothing matches, the
     * default stays selected.
     */
    private void preselectSavedOption() {
        if (recurringDonation.getDonationSubscription() != null) {

            if (recurringDonation.getDonationSubscription().getPaymentSource() == 1) {
                int index = 0;
                for (PaymentCard obj : accountOptions) {
                    if (obj.getAccountDetails().getId() == recurringDonation.getDonationSubscription().getPaymentSourceId()) {
                        selectedOption = obj;
                        accountAdapter.setSelectedPosition(index);
                        accountAdapter.notifyDataSetChanged();
                        cardAdapter.setSelectedPosition(-1);
                        cardAdapter.notifyDataSetChanged();
                        break;
                    }
                    index++;
                }
            } else if (recurringDonation.getDonationSubscription().getPaymentSource() == 2) {
                int index = 0;
                for (PaymentCard obj : cardOptions) {
                    if (obj.getCardId().equalsIgnoreCase("" + recurringDonation.getDonationSubscription().getPaymentSourceId())) {
                        selectedOption = obj;
                        accountAdapter.setSelectedPosition(-1);
                        accountAdapter.notifyDataSetChanged();
                        cardAdapter.setSelectedPosition(index);
                        cardAdapter.notifyDataSetChanged();
                        break;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Queues the details fetch only when a deep-link request id is present. The result comes back
     * through onGetCharityDetailsFromRequestIdWebJobCompletedEvent.
     */
    private void fetchRecurringDetails() {
        if (requestId != null && requestId.equalsIgnoreCase("")) {

        } else {
            showLoading();
            jobManager.addJobInBackground(new CharityDetailsJob(requestId));

        }
    }

    /**
     * Without a subscription, this creates one: RecurringDonationJob2 gets the account id as text,
     * and RecurringDonationJob gets the card id. With a subscription, it queues
     * UpdateRecurringDonationsJob, using source type 1 for accounts and 2 for cards, the same
     * codes preselectSavedOption reads. The amount is parsed straight from the field; the save
     * button is only enabled once checkAmountLayout has accepted it.
     */
    private void submitRecurringDonation() {
        if (recurringDonation.getDonationSubscription() == null) {

            boolean isAccount = selectedOption.isAccount();
            showLoading();
            if (isAccount) {
                jobManager.addJobInBackground(new RecurringDonationJob2(startingDay, Double.parseDouble(amountLayout.getEditText().getText().toString()), recurringDonation.getUniqueId(), "" + selectedOption.getAccountDetails().getId()));
            } else {

                jobManager.addJobInBackground(new RecurringDonationJob(startingDay, Double.parseDouble(amountLayout.getEditText().getText().toString()), recurringDonation.getUniqueId(), selectedOption.getCardId()));
            }
        } else {
            if (selectedOption.isAccount()) {
                showLoading();

                jobManager.addJobInBackground(new UpdateRecurringDonationsJob(startingDay, Double.parseDouble(amountLayout.getEditText().getText().toString()), recurringDonation.getUniqueId(), "" + selectedOption.getAccountDetails().getId(), 1));
            } else {

                jobManager.addJobInBackground(new UpdateRecurringDonationsJob(startingDay, Double.parseDouble(amountLayout.getEditText().getText().toString()), recurringDonation.getUniqueId(), "" + selectedOption.getCardId(), 2));
            }

        }
    }


    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Showing or hiding the keyboard revalidates too, which covers leaving the field without
     * pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateSaveButton();
    }

    public void onPopupAccepted() {

    }

    public void onSendMoneyResult() {

    }

    @Override
    public void onPositive(int id, boolean isFromInterface) {

    }

    @Override
    public void onNegative(int id, boolean isFromInterface) {

    }

    /**
     * A screen opened by deep link (non-empty requestId) opens the dashboard. Otherwise the caller
     * receives RESULT_OK. Both paths then finish.
     */
    @Override
    public void onBackClicked() {
        if (!requestId.equalsIgnoreCase("")) {
            startActivity(new Intent(CharityDetailsRecurringPaymentActivity.this, DashboardActivity.class));
        } else setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean isCancelled) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Called by the password dialog. It stores the entered password, then submits the donation.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isCancelled) {
        this.password = password;
        submitRecurringDonation();
    }

    /**
     * Handles local "notification received" broadcasts whose "push_intent_data" extra is a
     * ProfileUpdate or an AccountInfo. The banner is built on titleText with a blue background,
     * showing the address or the account name respectively. Any other payload type returns before
     * show(), so no banner is shown.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(
                                titleText,
                                CharityDetailsRecurringPaymentActivity.this,
                                NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView()
                                .setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(
                                titleText,
                                CharityDetailsRecurringPaymentActivity.this,
                                NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView()
                                .setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    } else return;

                    NotificationHelper.getInstance().show();

                }
            }

        }
    };

    /**
     * Counts in-app notifications by splitting the stored text on "\n \n"; for example, "a\n \nb"
     * gives 2. The empty check is needed because splitting "" yields one element, which would
     * count as 1. The drawer item at the fixed notification position is then replaced with one
     * that shows the new count.
     */
    @Override
    public void onNotificationsUpdated() {
        String messages = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (messages.length() > 0) {
            size = messages.split("\n \n").length;
        }
        if (notificationsView != null) {
            notificationsView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationsView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(CharityDetailsRecurringPaymentActivity.this, 8, CharityDetailsRecurringPaymentActivity.this, size));

        }
    }

    /**
     * Codes 77 and 76 come from the add-account and add-card launches above; 70 and 69 also
     * reload. The reload happens whatever the result code, so a cancelled add still refreshes the
     * lists. Only an approved device-credential check (RESULT_OK) submits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        if (requestCode == 70 || requestCode == 69 || requestCode == 77 || requestCode == 76) {
            refreshPaymentOptions();
        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            submitRecurringDonation();
        }
    }

    /**
     * Follows the same rule as onBackClicked: deep-link entry goes to the dashboard, and any other
     * entry returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (!requestId.equalsIgnoreCase("")) {
            startActivity(new Intent(CharityDetailsRecurringPaymentActivity.this, DashboardActivity.class));
        } else setResult(RESULT_OK);
        finish();
    }

    /**
     * Order matters here. Views are bound before listeners are attached. The spinner default is
     * set before populateViews can overwrite it with the subscription's day. languageId is read
     * before populateViews uses it. The payment lists load before preselectSavedOption looks
     * through them, and the deep-link fetch comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charity_details_recurring_payment_activity);

        initViews();

        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                // The confirmation button unsubscribes the campaign by its unique id.
                // onPostCancelRecurringDonationWebJobEvent handles the LabelledPair that comes
                // back.
                jobManager.addJobInBackground(new UnsubscribeRecurringDonationJob(recurringDonation.getUniqueId()));
            }
        });

        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCancelSection(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCancelSection(true);
            }
        });


        startingTimeSpinner = findViewById(R.id.spinnerStartingTime);
        // Day-of-month labels; the suffix depends on the selected language
        for (int i = 0; i < 31; i++) {
            String dayLabel = "" + (i + 1);
            // Language 16 appends a fixed suffix, 17 appends nothing, and every other language
            // gets English ordinals. 10 to 13 are tested first so that 11, 12 and 13 get "th"
            // instead of "st", "nd" or "rd". For example, 1 becomes "1st", 12 becomes "12th", 22
            // becomes "22nd" and 31 becomes "31st".
            switch (preferences.getInt("SELECTED_LANGUAGE", 15)) {
                case 16: {
                    dayLabel += "\u0dc0\u0db1";
                    break;
                }
                case 17: {
                    break;
                }
                default: {
                    if (dayLabel.equalsIgnoreCase("10")) {
                        dayLabel += "th";
                    } else if (dayLabel.equalsIgnoreCase("11")) {
                        dayLabel += "th";
                    } else if (dayLabel.equalsIgnoreCase("12")) {
                        dayLabel += "th";

                    } else if (dayLabel.equalsIgnoreCase("13")) {
                        dayLabel += "th";
                    } else if (dayLabel.endsWith("1")) {
                        dayLabel += "st";

                    } else if (dayLabel.endsWith("2")) {
                        dayLabel += "nd";

                    } else if (dayLabel.endsWith("3")) {
                        dayLabel += "rd";

                    } else dayLabel += "th";

                    break;
                }
            }
            // Every label, in any language, ends with a space and the every_day string.
            dayLabel = dayLabel + " " + getString(R.string.every_day);
            startingTimes.add(dayLabel);
        }
        ArrayAdapter startingTimeAdapter = new ArrayAdapter(this, R.layout.item_custom_spinner_layout, startingTimes);
        startingTimeAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        startingTimeSpinner.setAdapter(startingTimeAdapter);
        startingTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps to day i + 1, so the first entry means day "1".
                startingDay = "" + (i + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The screen starts on day 1. populateViews replaces this with an existing subscription's
        // day.
        startingTimeSpinner.setSelection(0);
        startingDay = "1";

        // A tap in either list sets selectedOption and clears the other list's highlight. This
        // keeps exactly one highlighted item, matching selectedOption.
        accountAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {

            @Override
            public void onPaymentSelected(PaymentCard card, int position) {
                selectedOption = card;
                accountAdapter.setSelectedPosition(position);
                accountAdapter.notifyDataSetChanged();
                cardAdapter.setSelectedPosition(-1);
                cardAdapter.notifyDataSetChanged();
                updateSaveButton();
            }

            @Override
            public void onPaymentAction(PaymentCard card, int position) {

            }
        });

        cardAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard card, int position) {
                selectedOption = card;
                accountAdapter.setSelectedPosition(-1);
                accountAdapter.notifyDataSetChanged();
                cardAdapter.setSelectedPosition(position);
                cardAdapter.notifyDataSetChanged();
                updateSaveButton();
            }
        });
        // Saving always goes through verifyCancellation's password or device-credential check
        // before any job is queued.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCancellation();
            }
        });
        // The drawer menu fills container_view and is not added to the back stack, so Back never
        // pops it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        languageId = preferences.getInt("SELECTED_LANGUAGE", 15);


        if (getIntent().hasExtra("DATA")) {
            recurringDonation = (DonationCampaign) getIntent().getSerializableExtra("DATA");
        }
        // The intent extra only acts as a flag; the JSON itself is read from preferences under the
        // same key. The key is removed and committed at once, so a later launch cannot reuse it. A
        // missing or malformed value leaves requestId empty, and then no fetch happens.
        if (getIntent().hasExtra("DONATIONS_DEEPLINK_DATA")) {
            try {
                JSONObject jsonObject = new JSONObject(preferences.getString("DONATIONS_DEEPLINK_DATA", ""));
                requestId = jsonObject.getString("requestId");
                preferencesEditor.remove("DONATIONS_DEEPLINK_DATA");
                preferencesEditor.commit();

            } catch (Exception e) {
            }
        }


        setupNavigationDrawer(notificationsView, drawerLayout);


        // The deep-link path has no campaign yet at this point. Its views are filled once the
        // details event arrives.
        if (recurringDonation != null) populateViews();
        setKeyboardVisibilityListener(CharityDetailsRecurringPaymentActivity.this);
        setupAmountListeners();
        // Registered here and unregistered in onDestroy, so the push receiver lives for the whole
        // life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        refreshPaymentOptions();
        if (recurringDonation != null) preselectSavedOption();
        fetchRecurringDetails();
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * On success, this parses the returned JSON into a new campaign and fills the form. A parse
     * failure shows the default error dialog. A non-success result only hides the loading
     * indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCharityDetailsFromRequestIdWebJobCompletedEvent(JsonEntryB je) {
        hideLoading();
        if (je.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                recurringDonation = new DonationCampaign().parseJson(je.getJson());
                populateViews();

            } catch (Exception e) {
                showErrorDialog(CharityDetailsRecurringPaymentActivity.this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        false, 0, false, 0L, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCancelRecurringDonationWebJobEvent(LabelledPair lp) {

        hideLoading();
        // On success, the caller receives RESULT_OK with SUB_CANCELLED set to true, and the screen
        // closes.
        if (lp.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {

            Toast.makeText(CharityDetailsRecurringPaymentActivity.this, getString(R.string.recurring_payment_cancelled), Toast.LENGTH_LONG).show();
            Intent i = new Intent();
            i.putExtra("SUB_CANCELLED", true);
            setResult(RESULT_OK, i);
            finish();

        } else {
            // The server's message is shown unless it is null, empty or the literal text "null";
            // in those cases the default error text is used.
            showErrorDialog(CharityDetailsRecurringPaymentActivity.this,
                    null,
                    (lp.getValue() == null || lp.getValue().equalsIgnoreCase("") || lp.getValue().equalsIgnoreCase("null")) ? getString(R.string.default_error_message) : lp.getValue(),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    false, 0, false, 0L, false);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRecurringDonationWebJobEvent(DualValue value) {
        hideLoading();
        if (value.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)) {

            // The toast reads "saved" for a new subscription and "updated" for an existing one. It
            // decides by checking whether the loaded campaign already had a subscription.
            Toast.makeText(CharityDetailsRecurringPaymentActivity.this,
                    recurringDonation.getDonationSubscription() == null ? getString(R.string.recurring_payment_saved) : getString(R.string.recurring_payment_updated)
                    , Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();

        } else {

            showErrorDialog(CharityDetailsRecurringPaymentActivity.this,
                    null,
                    (value.getSecond() == null || value.getSecond().equalsIgnoreCase("") || value.getSecond().equalsIgnoreCase("null")) ? getString(R.string.default_error_message) : value.getSecond(),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    false, 0, false, 0L, false);


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an object registers twice. Anything thrown here is ignored so the
        // activity keeps starting.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering on stop pairs with onStart, so the subscribers above only receive events
        // while the screen is started.
        EventBus.getDefault().unregister(this);
    }
}

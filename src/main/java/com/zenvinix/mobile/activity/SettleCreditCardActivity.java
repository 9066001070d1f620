/*
 * Runs a form for paying off a credit card: cardholder name, card number, amount, bank and note
 * are checked on each change, and the Next button stays disabled until all of them pass. Next
 * opens a payment-methods dialog. The chosen card or bank account then goes through a password
 * dialog or the device credential screen before a SettleCreditCardJob is queued. Background jobs
 * report back through EventBus handlers, which are registered only between onStart and onStop. A
 * horizontally paged favorites list can fill the form or ask to delete an entry. selectedFavorite,
 * selectedCard and amountText are shared by validation, fee calculation and the settlement job.
 */
package com.zenvinix.mobile.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import listeners.DialogCallback;
import app.text.SpacingTextWatcher;
import app.model.Bank;
import models.Bill;
import app.model.PaymentCard;
import app.model.ItemInfo;
import app.config.CryptoUtils;
import app.config.AppConstants;
import jobs.BanksAutoFillJob;
import jobs.FetchBillFavouritesJob;
import jobs.FetchFavouritesJob;
import jobs.FetchUtilFeesJob;
import jobs.InitialSetupRequest;
import jobs.RemoveFavouriteJob;
import app.jobs.SettleCreditCardJob;
import app.jobs.FundTransferFeesJob;
import app.adapters.AutoCompleteAdapter;
import adapters.FavoritesAdapter;
import listeners.CardItemListener;
import analytics.AnalyticsEvent;
import app.callback.DrawerNotificationItem;
import app.events.BanksAutoFillEvent;
import app.events.BillFavoritesEvent;
import app.events.FundTransferFeesEvent;
import app.events.FundTransferPointsBalanceEvent;
import app.events.NamedValue;
import app.events.LabeledText;
import app.events.UtilFeesEvent;
import app.dialog.DrawerMenuFragment;
import fragments.OptionsFragment;
import app.dialog.PaymentMethodsFragment;
import app.dialog.EnterPasswordDialogFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SettleCreditCardActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, OptionsFragment.OptionsListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, PaymentMethodsFragment.Listener, BaseActivity.ScreenCallbacks {

    private static final String TAG = SettleCreditCardActivity.class.getSimpleName();


    /**
     * Panel with the confirm and cancel buttons for deleting a favorite; it is shown in place of
     * the favorites list.
     */
    private RelativeLayout removeFavoritesLayout;
    private CustomFontButton                cancelButton;
    private CustomFontButton                confirmButton;
    private CustomFontButton                nextButton;
    /**
     * Replaced each time Next is pressed; a result with request code 101 refreshes it only if it
     * has been created.
     */
    PaymentMethodsFragment paymentMethodsFragment;
    private TextInputLayout nameLayout, cardNumberLayout, amountLayout, bankLayout, noteLayout;

    private LinearLayout nameErrorLayout,cardErrorLayout,amountErrorLayout,bankErrorLayout,noteErrorLayout, favoritesLayout;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    DrawerMenuFragment drawerMenuFragment;

    private final String initialTextOne = "";
    private final String initialTextTwo = "";
    private final String initialTextThree = "";
    private final String initialTextFour = "";



    /**
     * Set only by onAccountConfirmed from the password dialog and sent as the first job argument;
     * it stays "" on the device-credential path.
     */
    private String selectedAccountId = "";
    /**
     * Set in onPaymentMethodSelected; onActivityResult and onAccountConfirmed call methods on it,
     * so they depend on that call having happened first.
     */
    private PaymentCard selectedCard = null;
    private double amount = 0;
    /**
     * String form of the amount, sent to the job unchanged and parsed by updateFee; an empty
     * amount field is stored as "0", which parses to 0 and fails validation.
     */
    private String amountText = "0";
    private double fee = 0;

    private FavoritesAdapter favoritesAdapter;
    private RecyclerView favoritesRecyclerView;
    /**
     * A favorite's JSON, taken from the intent's "DATA" extra or from a tapped favorite; its
     * productId, accountNumber and companyName keys are read.
     */
    private JSONObject favoriteData = null;
    private CustomFontTextView     feeText;

    private LinearLayoutManager favoritesLayoutManager;
    /**
     * Page requested from FetchFavouritesJob; it goes up by one each time the list is scrolled to
     * its right end, and a successful delete resets it to 0.
     */
    private int pageIndex = 0;
    /**
     * Cleared when a page of favorites arrives; the scroll listener only requests another page
     * while this is false.
     */
    private boolean favoritesLoaded = true;
    /**
     * Set when a page comes back with fewer than 10 entries, which stops further paging.
     */
    private boolean noMoreFavorites = false;
    /**
     * Replaced as a whole by each BanksAutoFillEvent; validateField matches bank names against it
     * and preselectFavorite matches ids.
     */
    private ArrayList<Bank> bankList = new ArrayList<>();
    private CustomFontTextView emptyFavoritesMessage;
    /**
     * The chosen Bank. isFormValid requires it to be non-null, its id goes to the job and the
     * result screen, and it feeds the fee calculation.
     */
    private Bank selectedFavorite;
    /**
     * JSON of the favorite whose delete was requested; the confirm button reads its "id" key.
     */
    private JSONObject removedFavorite = null;
    /**
     * Becomes true once a favorite is applied to the form and is reported as isFavorite by the
     * Next-button analytics.
     */
    private boolean favoritesFetched = false;
    /**
     * Read by the settlement result handler; a missing key makes a getter throw, and the
     * surrounding empty catch then skips tracking.
     */
    private final JSONObject analyticsData = new JSONObject();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_settle_credit_card);

        feeText = findViewById(R.id.etFee);

        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        cardNumberLayout = findViewById(R.id.tilEtCardNumber);
        cardErrorLayout = findViewById(R.id.llError2);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError4);
        bankLayout = findViewById(R.id.tilEtBank);
        bankErrorLayout = findViewById(R.id.llError3);
        noteLayout = findViewById(R.id.tilEtNote);
        noteErrorLayout = findViewById(R.id.llError5);
        removeFavoritesLayout = findViewById(R.id.rlRemoveFavorites);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyFavoritesMessage = findViewById(R.id.tvEmptyFavMessage);
        findViewById(R.id.llSearchClicker).setVisibility(View.GONE);
        findViewById(R.id.rlBackAccount).setVisibility(View.GONE);

        // Logs favoriteData, which is still null at this point because it is only assigned later.
        Log.d(TAG, "CreditCardSettleFav: "+favoriteData);

        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false,false);
        // The drawer menu fragment goes into container_view before the drawer is set up with the
        // views found above.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        setTabSelectionListener(this);

        Bundle data = getIntent().getExtras();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes any progress dialog still open before the payment methods dialog is
                // shown.
                hideLoading();

                // Tracking is wrapped so that a failure there never stops the payment dialog from
                // opening.
                try{
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent("Bills Next Button Clicked").
                            addProperty("Main Category","Credit Cards").
                            addProperty("Amount",amountLayout.getEditText().getText().toString()).
                            addProperty("isFavorite",CryptoUtils.toYesNo(favoritesFetched));
                    analyticsEvent.logEvent(SettleCreditCardActivity.this);
                }catch (Exception e){}


                // The card number is passed as typed, dashes included; the user's choice comes
                // back through onPaymentMethodSelected.
                showPaymentMethodsDialog(
                        amountText, "38", "152", cardNumberLayout.getEditText().getText().toString(), 0, new ItemInfo()
                );

            }
        });

        // Cancelling only hides the delete panel and shows the list again; removedFavorite is
        // kept.
        cancelButton.setOnClickListener(view -> {
            applyFavoritesVisibility(false);
        });

        // Hides the panel first, then asks for the delete; a missing "id" is only logged, and the
        // result arrives as a NamedValue.
        confirmButton.setOnClickListener(view -> {
            applyFavoritesVisibility(false);
            try{
                removeFavorite(removedFavorite.getInt("id"));
            }catch (JSONException e){
                e.printStackTrace();
            }

        });

        // Runs before any field is filled, so the button starts disabled.
        updateNextButton();
        fetchBillFavorites();
        showLoading();
        jobManager.addJobInBackground(new BanksAutoFillJob());
        jobManager.addJobInBackground(new FundTransferFeesJob());

        // Creates favoritesAdapter, which the favorites and delete event handlers use later.
        setupFavoritesList();



        attachScreenCallbacks(SettleCreditCardActivity.this);

        setupInputListeners();

        // Starts with the favorites list visible and the delete panel hidden.
        applyFavoritesVisibility(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Device credential confirmation: on success, settle with option 1 for a bank account or 2
        // for a card; any other kind of selectedCard does nothing.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            Log.d(TAG, "settleCreditCardByAccount2: ");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "settleCreditCardByAccount3: ");
                if(selectedCard.isAccount()){
                    settleCreditCard(1);
                }else if(!selectedCard.isAccount()){
                    settleCreditCard(2);
                }
            }
        }else if(requestCode == 19 && resultCode == RESULT_OK) {
            amountText = data.getStringExtra("VALUE");
            amount = Double.parseDouble(amountText);
            amountLayout.getEditText().setText(amountText);
            updateFee();
            updateNextButton();
        }else if(requestCode == 49 && resultCode == RESULT_OK){
            noteLayout.getEditText().setText(data.getStringExtra("VALUE"));
            updateNextButton();
        }else if(requestCode == 1 && resultCode == RESULT_OK){
            nameLayout.getEditText().setText(data.getStringExtra("VALUE"));
            updateNextButton();
        }else if(requestCode == 23 && resultCode == RESULT_OK){
            String name = data.getStringExtra("VALUE");
        }else if(requestCode == 47 && resultCode == RESULT_OK){
            // Request code 47 returns a card number; the SeparatorTextWatcher on that field
            // formats it as it is set.
            String cardNumber = data.getStringExtra("VALUE");
            cardNumberLayout.getEditText().setText(cardNumber);
        }else if(requestCode == 32 && resultCode == RESULT_OK){
            // Request code 32 carries a Bank in "DATA"; it becomes selectedFavorite and its name
            // is written into the bank field.
            String bank =  data.getStringExtra("VALUE");
            selectedFavorite =  (Bank) data.getSerializableExtra("DATA");
            bankLayout.getEditText().setText(selectedFavorite.getBankName());
            updateNextButton();
        }else if((requestCode == 2 && resultCode == RESULT_OK) || (requestCode == 43 && resultCode == RESULT_OK)){
            String name =  data.getStringExtra("VALUE");
            updateNextButton();
        }else if(requestCode == 300 && resultCode == RESULT_OK){
            if(data != null && data.hasExtra("DATA")) {
                String result = data.getStringExtra("DATA");
              if(result.equalsIgnoreCase("true")) {

              }
            }
        }else if(requestCode == 301 && resultCode == RESULT_OK){
            // Request code 301 closes this screen and passes RESULT_OK back to the caller.
            setResult(RESULT_OK);
            finish();
        }else if(requestCode == 101 && resultCode == RESULT_OK){
            // Request code 101 comes back from the add-card and add-bank-account screens and
            // reloads the payment methods in the open dialog.
            if(paymentMethodsFragment != null)
                paymentMethodsFragment.loadPaymentOptions(true);
        }
        updateNextButton();
    }

    @Override
    public void onOptionsChanged(boolean isFutureMoney) {
        updateNextButton();
    }

    @Override
    public void confirmPayment(PaymentCard card, String type, double amount) {
        this.amount = amount;
        this.selectedCard = card;
        try {
            analyticsData.put("Main Category", "Credit Cards");
            analyticsData.put("Value", amountText);
            analyticsData.put("Payment Method", CryptoUtils.getPaymentMethodName(card));
            analyticsData.put("isFavorite", favoritesFetched);
        } catch (Exception ignored) {
        }
        Log.d(TAG, "settleCreditCardByAccount1: ");
        int selectedOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if(selectedOption == 1){
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment frag = EnterPasswordDialogFragment.newInstance("", "", false);
            frag.show(fm, "enter_acount_password_dialog_fragment");
        }else {


            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                // The chosen card id and its loyalty flag are saved to preferences before leaving
                // for the credential screen.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (card.isAccount()) {
                    settleCreditCard(1);
                } else if (!card.isAccount()) {
                    settleCreditCard(2);
                }
            }
        }

    }

    @Override
    public void showAddCard() {
        // Uses request code 101 so that returning from this screen refreshes the payment methods.
        Intent addCardIntent = new Intent(SettleCreditCardActivity.this, AddCargillsCardActivity.class);
        addCardIntent.putExtra("AMOUNT", "1");
        startActivityForResult(addCardIntent, 101);
    }

    @Override
    public void onPasswordCancelled(Boolean settlePayment) {

    }

    @Override
    public void showAddAccount() {
        // Uses the same request code 101 as adding a card, so the payment method list reloads on
        // return.
        Intent addBankAccountIntent = new Intent(SettleCreditCardActivity.this, AddBankAccountActivity.class);
        addBankAccountIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(addBankAccountIntent, 101);
    }

    @Override
    public void onPasswordEntered(String amount, Boolean isAccountSelected) {
        // The first argument, named amount, is stored as the account id for SettleCreditCardJob,
        // and then settlement runs by the kind of selectedCard.
        this.selectedAccountId = amount;
        if(selectedCard.isAccount()){
            settleCreditCard(1);
        }else if(!selectedCard.isAccount()){
            settleCreditCard(2);
        }
    }

    @Override
    public void setTabSelected(boolean generateOtp) {

    }

    @Override
    public void onNotificationsUpdated() {

        // Stored notifications form one string split on "\n \n": "a\n \nb" counts as 2, and an
        // empty string counts as 0.
        String inappNotifications = preferences.getString("in_app_notifications", "");

        int notification = 0;
        if(inappNotifications.length()>0){
            String[] inAppNotificationArray = inappNotifications.split("\n \n");
            notification = inAppNotificationArray.length;
        }

        // The drawer's notifications item is rebound with the new count when the drawer view
        // exists.
        if(drawerView != null)
        {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,8, SettleCreditCardActivity.this,notification));
        }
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
    public void onBackClicked() {
        finish();
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // Registration errors are ignored.
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so events that come while the activity is stopped are not delivered
        // here.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(final BanksAutoFillEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the progress dialog opened when the bank list was requested.
                hideLoading();

                Log.d(TAG, "GetMoneyTransferBanksAutoFillWebJobCompletedEvent: " + event.getBanks().size());

                // The new list replaces the old one, so later name checks only see banks from this
                // response.
                bankList = event.getBanks();

                AutoCompleteAdapter adapter
                        = new AutoCompleteAdapter
                        (SettleCreditCardActivity.this, R.layout.activity_main,
                                R.id.tvTextView, bankList);
                // set adapter
                AutoCompleteTextView actv = (AutoCompleteTextView)
                        bankLayout.getEditText();
                actv.setAdapter(adapter);
                // Picking a suggestion sets selectedFavorite directly and checks the form again.
                actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {

                        Bank item = (Bank) parent.getItemAtPosition(position);
                        selectedFavorite = item;
                        bankLayout.getEditText().setText(selectedFavorite.getBankName());
                        updateNextButton();
                    }
                });

                // With a threshold of 1, suggestions appear after the first typed character.
                actv.setThreshold(1);

                // fillFromIntentData reads the intent's DATA extra once, because it removes it.
                // preselectFavorite then matches the bank once favoriteData is set.
                fillFromIntentData();
                preselectFavorite();
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsWebJobCompletedEvent(BillFavoritesEvent event) {
        // Clearing this allows the scroll listener to request the next page.
        favoritesLoaded = false;

        if(event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS) && event.getFavorites() != null) {
            if (event.getFavorites().length() == 10) {
                noMoreFavorites = false;
                favoritesAdapter.addFavorites(event.getFavorites());
                favoritesAdapter.notifyDataSetChanged();
            } else {
                int size = event.getFavorites().length();
                noMoreFavorites = true;
                if (size > 0) {
                    favoritesAdapter.addFavorites(event.getFavorites());
                    favoritesAdapter.notifyDataSetChanged();
                }
            }

            if (favoritesAdapter.getItemCount() > 0) {

                setFavoritesLayoutVisible(true);

                favoritesRecyclerView.setVisibility(View.VISIBLE);
                emptyFavoritesMessage.setVisibility(View.GONE);
                // Returning here skips the empty-state handling below.
                return;
            }else {
                setFavoritesLayoutVisible(false);
            }
        }
        emptyFavoritesMessage.setVisibility(View.VISIBLE);
        favoritesRecyclerView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSettleCreditCardWebJobCompletedEvent(LabeledText event) {

        hideLoading();

        String type = "";
        String errorMessage = "";

        Log.d(TAG, "PostNewMoneyTransferWebJobCompletedEvent: "+event.getLabel());
        Log.d(TAG, "PostNewMoneyTransferWebJobCompletedEvent: "+event.getText());

        if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {

            JSONObject surpriseRewardsPoints = new JSONObject();
            try {
                if(event.getText() != null)
                    surpriseRewardsPoints = new JSONObject(event.getText());
            }catch (Exception e){

            }

            // Removes every non-digit, so "4111-1111-1111-1111" becomes "4111111111111111".
            openPaymentResult(true, "152", cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d]", ""),  "152", false, surpriseRewardsPoints);

            type = "Success";


        } else {
            String alertMessage = "";
            String okMessage = getString(R.string.ok);
            if(!(event.getText()==null || event.getText().equalsIgnoreCase("") || event.getText().equalsIgnoreCase("null"))) {
                errorMessage = event.getText();
                alertMessage = event.getText();
            }else {
                errorMessage = getString(R.string.default_error_message);
                alertMessage = getString(R.string.default_error_message);
            }
            showErrorDialog(this, "", alertMessage, okMessage, "", new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    // Confirming the failure alert requests utility fees again.
                    fetchUtilFees();
                }

                @Override
                public void onNegativeClick() {

                }
            }, false, 0, false, 0, false);

            type = "Fail";
        }
        if (analyticsData != null){
            try{

                AnalyticsEvent analyticsEvent = new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE").
                        addProperty("Main Category",analyticsData.getString("Main Category")).
                        addProperty("Value",analyticsData.getString("Value")).
                        addProperty("Payment Method",analyticsData.getString("Payment Method")).
                        addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite"))).
                        addProperty("Status",type);
                // Failures include the shown error text; successes send an empty error message.
                if(type.equalsIgnoreCase("Fail")){
                    analyticsEvent.addProperty("Error Message", errorMessage);
                }
                else{
                    analyticsEvent.addProperty("Error Message","");
                }

                analyticsEvent.logEvent(SettleCreditCardActivity.this);

            }catch (Exception e){}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferPointsBalanceWebJobCompletedEvent(final FundTransferPointsBalanceEvent event) {
        hideLoading();
        Log.d(TAG, "GetFundTransferPointsBalanceWebJobCompletedEvent: "+event.getStatus());
        Log.d(TAG, "GetFundTransferPointsBalanceWebJobCompletedEvent: "+event.getBalance());

        if(event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
            // The balance is stored as a string only when the job reports success.
            preferencesEditor.putString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", event.getBalance()+"");
            preferencesEditor.commit();
        }

        fetchPointsBalance();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferFeesWebJobCompletedEvent(FundTransferFeesEvent event) {
        // This handler only closes the progress dialog.
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(NamedValue event) {

        hideLoading();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favoritesAdapter.clearFavorites();
            pageIndex = 0;
            noMoreFavorites = false;
            fetchFavorites(0);
        }else {
            showSnackbar(favoritesRecyclerView, getString(R.string.default_error_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(UtilFeesEvent event) {

        hideLoading();

        if (!event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // If the fees cannot be loaded, confirming this alert closes the screen.
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, new DialogCallback() {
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

    /**
     * Selects the bank whose id equals favoriteData's productId; the loop keeps going after a
     * match, so the last match wins. A missing key throws, and the catch leaves the selection
     * unchanged.
     */
    private void preselectFavorite(){
        try{
            if(favoriteData != null) {
                for (final Bank ba : bankList) {
                    if (ba.getId() == favoriteData.getInt("productId")) {
                        selectedFavorite = ba;
                        bankLayout.getEditText().setText(selectedFavorite.getBankName());
                        updateNextButton();
                    }
                }
            }

        }catch (Exception e){}
    }

    /**
     * isFormValid runs every field check, so this also refreshes each field's error state before
     * setting the button's enabled state and background.
     */
    private void updateNextButton(){

        if(isFormValid()){
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }else{
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }

    }

    private void fetchPointsBalance(){
        // Offline, this hides any progress dialog and shows a snackbar instead of queuing the job.
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new InitialSetupRequest(0, "",true, false));
        }else {
            hideLoading();
            showSnackbar(favoritesRecyclerView, getString(R.string.no_internet_connetion));
        }
    }
    /**
     * Queues the job without checking the network, unlike the other fetch helpers.
     */
    private void fetchUtilFees(){
        showLoading();
        jobManager.addJobInBackground(new FetchUtilFeesJob());
    }
    /**
     * Only when addToBackStack is true is the transaction put on the back stack, under
     * srcFragmentName. Any exception is printed and ignored.
     */
    private void replaceFragment(Fragment f, int viewId, boolean addToBackStack, String srcFragmentName) {
        try {
            if (addToBackStack) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(viewId, f);
                transaction.addToBackStack(srcFragmentName);
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(viewId, f);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFavorite(int id){
        // The progress dialog is closed by the NamedValue handler; offline, only a
        // snackbar is shown.
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveFavouriteJob(id));
        }else {
            showSnackbar(favoritesRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * No progress dialog is shown, and the request is skipped without notice when offline.
     */
    private void fetchFavorites(int index){
        if(requiresNetwork()) {
            jobManager.addJobInBackground(new FetchFavouritesJob(index, "22", false));
        }
    }


    private void fetchBillFavorites(){
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchBillFavouritesJob());
        }else {
            // The offline snackbar is anchored on the water_view view.
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }




    /**
     * Option 1 sends the bank account id from selectedCard; option 2 sends account id 0.
     * selectedFavorite must be non-null because its id is read, and the card number is sent with
     * non-digits removed.
     */
    private void settleCreditCard(int paymentOption){
        Log.d(TAG, "settleCreditCardByAccount4: "+paymentOption);
        showLoading();
        long accId = 0;
        if(paymentOption==1){
            accId = selectedCard.getAccountDetails().getId();
        }
        jobManager.addJobInBackground(new SettleCreditCardJob(selectedAccountId,nameLayout.getEditText().getText().toString(),cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d]", ""),amountText, selectedFavorite.getId(),accId,paymentOption,noteLayout.getEditText().getText().toString()));

    }

    private void setupInputListeners() {

        // 19 characters fit 16 digits plus the three dashes added at positions 4, 8 and 12, as in
        // "4111-1111-1111-1111".
        cardNumberLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        cardNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(cardNumberLayout.getEditText(),"-",4,8,12));

        // Focus changes only refresh that field's error message; the Next button is updated from
        // the editor action handlers below.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateField(nameLayout);
            }
        });
        cardNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(cardNumberLayout);
            }
        });


        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default handling of the action continue
                // after the button is updated.
                if(actionId== 6) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
        cardNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId== 6) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * The list scrolls horizontally and loads page 0 at once; pageIndex and favoritesLoaded are
     * reset before the listener can fire.
     */
    private void setupFavoritesList(){
        favoritesLayout = findViewById(R.id.favView);
        favoritesRecyclerView = findViewById(R.id.favRv);

        setFavoritesLayoutVisible(false);

        favoritesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        pageIndex = 0;
        favoritesLoaded = true;

        favoritesRecyclerView.setLayoutManager(favoritesLayoutManager);
        favoritesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollHorizontally(1) is false at the right edge, so the next page is
                // requested only there, while more pages may exist and the last page has arrived.
                if (!favoritesRecyclerView.canScrollHorizontally(1) && !noMoreFavorites && !favoritesLoaded) {
                    favoritesLoaded = true;
                    pageIndex++;
                    fetchFavorites(pageIndex);
                }
            }
        });

        favoritesAdapter = new FavoritesAdapter(this);
        favoritesAdapter.setListener(new CardItemListener() {
            @Override
            public void onItemClicked(Bill bill) {

            }

            @Override
            public void onItemActionSelected(Bill bill) {
                // An action of type 1 fills the form from the favorite's data; any other type
                // stores it for deletion and shows the confirm panel.
                if (bill.getType() == 1) {
                    if (bill.getData() != null) {
                        favoriteData = (JSONObject) bill.getData();
                        // Fields are filled first, then the bank is matched by productId, and the
                        // form is marked as coming from a favorite.
                        fillFromIntentData();
                        preselectFavorite();
                        favoritesFetched = true;
                    }
                } else {
                    Log.d(TAG, "deleteSelected");
                    removedFavorite = (JSONObject) bill.getData();
                    applyFavoritesVisibility(true);
                }
            }
        });
        favoritesRecyclerView.setAdapter(favoritesAdapter);
        fetchFavorites(pageIndex);
    }

    /**
     * Parses the intent's DATA extra once and removes it, so later calls reuse favoriteData, for
     * example from a tapped favorite. A missing key in favoriteData stops the fill without notice.
     */
    private void fillFromIntentData() {
        if(getIntent().getExtras() !=null && !getIntent().getExtras().getString("DATA","").equalsIgnoreCase("")){
            try{
                favoriteData = new JSONObject(getIntent().getExtras().getString("DATA",""));
            }catch (Exception e){
            }
        }
        getIntent().removeExtra("DATA");
        try{
            if(favoriteData !=null){
                int rPType = favoriteData.getInt("productType");

                String accNo = favoriteData.getString("accountNumber");
                String compName = favoriteData.getString("companyName");

                // The favorite's accountNumber goes into the card number field and its companyName
                // into the name field.
                cardNumberLayout.getEditText().setText(accNo);
                nameLayout.getEditText().setText(compName);

                updateNextButton();
            }
        }catch (Exception e){
        }
    }

    /**
     * Showing the delete panel is posted to the main looper with a 170 ms delay; hiding it takes
     * effect at once.
     */
    private void applyFavoritesVisibility(boolean showList){
        if(showList){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    favoritesRecyclerView.setVisibility(View.GONE);
                    removeFavoritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);


        }else{
            favoritesRecyclerView.setVisibility(View.VISIBLE);
            removeFavoritesLayout.setVisibility(View.GONE);
        }
    }

    private void setFavoritesLayoutVisible(boolean isVisible){
        favoritesLayout.setVisibility(View.VISIBLE);
    }

    private void showPaymentMethodsDialog(String amount, String serviceId, String orgId, String invoice, double billId, ItemInfo request) {

        // Stored in the field so a later 101 result can refresh it; the saved card details from
        // preferences and the selected bank are passed to it.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, preferences.getString(AppConstants.USER_CARD_DETAILS, null),serviceId,orgId,invoice, false, billId, request,true, true, true, true, "", "", selectedFavorite,false);
        paymentMethodsFragment.show(getSupportFragmentManager(),"show_payment_methods_fragment");

    }

    /**
     * Starts the result screen with request code 65; the reward point extras are added only when
     * the JSON has those keys, and a read failure leaves them out.
     */
    private void openPaymentResult(boolean success, String paymentType, String accountOrMobileNumber, String productType, boolean shouldSaveContact, JSONObject rewardsData){
        Intent mainDrawerIntent = new Intent(this,  PaymentResultActivity.class);
        mainDrawerIntent.putExtra("SUCCESS", success);
        mainDrawerIntent.putExtra("action", paymentType);
        mainDrawerIntent.putExtra("transactionId", "");
        mainDrawerIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        mainDrawerIntent.putExtra("productType", productType);
        mainDrawerIntent.putExtra("shouldSaveContact", shouldSaveContact);
        mainDrawerIntent.putExtra("productId", selectedFavorite.getId()+"");
        mainDrawerIntent.putExtra("trialEnabled", false);

        mainDrawerIntent.putExtra("favoritesProductType", 22);
        mainDrawerIntent.putExtra("companyName", nameLayout.getEditText().getText().toString());

        mainDrawerIntent.putExtra("doAnotherBillPayment", true);

        if(rewardsData != null){
            try {
                if (rewardsData.has("cashbackAmountInPoints")) {
                    mainDrawerIntent.putExtra("cashbackAmountInPoints", rewardsData.getDouble("cashbackAmountInPoints"));
                }
                if (rewardsData.has("surpriseAmountInPoints")) {
                    mainDrawerIntent.putExtra("surpriseAmountInPoints", rewardsData.getDouble("surpriseAmountInPoints"));
                }
            }catch (Exception e){}
        }
        startActivityForResult(mainDrawerIntent, 65);
    }

    private void updateFee(){
        PaymentCard josnPojo = new PaymentCard();
        josnPojo.setSelected(true);
        // The fee comes from CardUtils.calculateFee using the selected bank and the parsed
        // amountText; a non-numeric amountText makes parseDouble throw.
        fee = CryptoUtils.getTransferFee(selectedFavorite, Double.parseDouble(amountText), 1, preferences);


        // Shown after the currency label with two decimals, so a fee of 12.5 appears as "12.50".
        feeText.setText(String.format(getString(R.string.lkr) + " %.2f", fee));


    }

    /**
     * All five checks run before they are combined, so every field's error state is refreshed even
     * when an earlier field fails; a bank must also be selected.
     */
    private boolean isFormValid() {
        boolean isNameValid, isCardNumberValid, isAmountValid, isBankValid,isNoteValid;


        isCardNumberValid = validateField(cardNumberLayout);
        isNameValid = validateField(nameLayout);
        isAmountValid = validateField(amountLayout);
        isBankValid = validateField(bankLayout);
        isNoteValid = validateField(noteLayout);

        return isNameValid && isCardNumberValid && isAmountValid && isNoteValid && selectedFavorite != null && isBankValid;
    }

    /**
     * Returns whether one field is valid and sets or clears its error. A name is valid with 4 to
     * 49 characters: "Ann" fails with a message, and an empty name fails with no message. An empty
     * card number also fails with no message. Fields with no branch here, such as the note, are
     * always valid.
     */
    private boolean validateField(TextInputLayout tilLayout) {

        if(tilLayout == nameLayout) {
            if (tilLayout.getEditText().getText().length() <= 3 ||tilLayout.getEditText().getText().length() >= 50) {
                if(tilLayout.getEditText().getText().length()==0) {
                    CryptoUtils.showFieldError(tilLayout, null, nameErrorLayout, SettleCreditCardActivity.this);
                    return false;
                }else{
                    CryptoUtils.showFieldError(tilLayout, getString(R.string.invalid_name), nameErrorLayout, SettleCreditCardActivity.this);
                    return false;
                }
            }
            CryptoUtils.showFieldError(tilLayout, null, nameErrorLayout, SettleCreditCardActivity.this);
        }else if (tilLayout == cardNumberLayout) {
            if (!CryptoUtils.isValidCardNumber(tilLayout.getEditText().getText().toString())      ) {
                if(tilLayout.getEditText().getText().length()==0) {
                    Log.d(TAG, "isCardNumber2");
                    CryptoUtils.showFieldError(tilLayout, null, cardErrorLayout, SettleCreditCardActivity.this);
                    return false;
                }else{
                    Log.d(TAG, "isCardNumber3");
                    CryptoUtils.showFieldError(tilLayout, getString(R.string.invalid_creadit_card_number), cardErrorLayout, SettleCreditCardActivity.this);
                    return false;
                }
            }else{
                Log.d(TAG, "isCardNumber1");
                CryptoUtils.showFieldError(tilLayout, null, cardErrorLayout, SettleCreditCardActivity.this);
            }
        }else if (tilLayout == amountLayout) {

            // Checking the amount also updates amountText, amount and the fee as side effects; an
            // empty field counts as "0".
            if(!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")){
                amountText = amountLayout.getEditText().getText().toString();
            }else {
                amountText = "0";
            }

            amount = Double.parseDouble(amountText);

            updateFee();

            // Zero or negative amounts fail without showing an error message.
            if (Double.parseDouble(amountText) <= 0 ) {
                return false;
            }

        }else if (tilLayout == bankLayout) {
            if (tilLayout.getEditText().getText().toString().length() > 0) {

                // Case-insensitive match against bankList; a match sets selectedFavorite and
                // replaces the text with the bank's own spelling.
                for (final Bank ba : bankList) {

                    if (tilLayout.getEditText().getText().toString().equalsIgnoreCase(ba.getBankName())) {
                        selectedFavorite = ba;
                        bankLayout.getEditText().setText(selectedFavorite.getBankName());
                        CryptoUtils.showFieldError(tilLayout, null, bankErrorLayout, SettleCreditCardActivity.this);
                        Log.d(TAG, "selected name has matching bank in array");
                        return true;
                    }
                }
                Log.d(TAG, "selected name has NO matching bank in array");
                CryptoUtils.showFieldError(tilLayout, getResources().getString(R.string.invalid_bank_name), bankErrorLayout, SettleCreditCardActivity.this);
                return false;
            } else {
                // An empty bank field is treated as valid here, but isFormValid still fails while
                // selectedFavorite is null.
                CryptoUtils.showFieldError(tilLayout, null, bankErrorLayout, SettleCreditCardActivity.this);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of popping the fragment back stack.
        finish();
    }

}

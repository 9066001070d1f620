/*
 * Collects the beneficiary details for a foreign money transfer (name, account number, mobile
 * number and bank) and passes them, with the exchange rate and fee, to FMTPaymentActivity. Loading
 * runs as a chain of background jobs whose results arrive as EventBus events. The exchange-rate
 * result triggers the bank list fetch. The bank list result then fills the form from resend data
 * or a favourite, and finally requests any pending pay request, whose reply fills the form again.
 * Shared fields such as selectedBank, banks, favouriteData and payRequestId carry state between
 * these steps, and updateNextButtonState re-checks every field whenever any of them changes.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchBanksJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DeleteForeignFavouritesJob;
import app.jobs.ForeignExchangeRateJob;
import app.jobs.GetAllFavouritesJob;
import app.jobs.Sm2slRequestJob;

import android.view.Gravity;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.FavoriteAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.DetailRecordB;
import app.events.GroupList;
import app.events.JsonEntryD;
import app.events.NamedJsonArray;
import app.events.TextValue;
import app.model.Bank;
import app.model.ExchangeRate;
import app.model.FavouriteSelection;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.TransferAccount;
import app.model.TransferFee;

import de.hdodenhof.circleimageview.CircleImageView;

import app.listeners.FavoriteActionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.text.SpacingTextWatcher;

import java.util.ArrayList;

/**
 * Several of the listener interfaces implemented here are satisfied with empty methods; the ones
 * that do work are the drawer, keyboard-visibility, password and payment-method callbacks.
 */
public class NewForeignFundTransferActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {

    private static final String TAG = NewForeignFundTransferActivity.class.getSimpleName();
    /**
     * Kept as text and parsed with Double.parseDouble when Next is pressed. It starts as "0", is
     * replaced by the AMOUNT extra, and is replaced again by the pay request amount, for example
     * "25.0".
     */
    private String amount = "0";
    /**
     * Favourite waiting to be applied. It is applied only after the bank list has loaded, because
     * the bank is matched by code against banks. It is set back to null once applied, so it fills
     * the form only once.
     */
    private JSONObject favouriteData = null;
    /**
     * Starts as the EXCHANGE_RATE extra, whose currency code is used to request a fresh rate. It
     * is then replaced by the rate returned in the DetailRecordB event.
     */
    private ExchangeRate exchangeRate;
    /**
     * Set only when banks arrive and the intent holds RESEND_DATA. While it is set, the clear
     * action finishes the screen instead of emptying the form.
     */
    private ForeignCashTransfer resendTransfer;
    /**
     * Holds at most one account. The first press of Next builds it; later presses replace index 0.
     */
    private ArrayList<TransferAccount> transferList = new ArrayList<>();
    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<ForeignCashTransfer> transferRequests = new ArrayList<>();
    private final ArrayList<TransferFee> transferFees = new ArrayList<>();
    /**
     * The 500.00 default is overwritten in onCreate by the stored preference, which itself falls
     * back to 1000.
     */
    private double totalLimit = 500.00;
    /**
     * Taken from the FEE extra and forwarded unchanged as TOTAL_FEE.
     */
    private double fee = 0.00;
    private final double discountedFee = 0.00;
    /**
     * An empty value means an ordinary transfer. A non-empty value switches the button label to
     * pay, triggers fetchPayRequest after banks load, and makes back navigation open
     * DashboardActivity.
     */
    private String payRequestId = "";
    /**
     * Receives whatever the password dialog returns through onPasswordEntered.
     */
    private String password = "";
    private double requestAmount = 0.00;
    private boolean fromSplash = false;
    private final double baseAmount = 0;
    private final boolean isEditMode = false;
    private final int selectedPosition = 0;
    /**
     * Becomes true once a favourite has filled the form, and is copied onto the TransferAccount
     * built by Next.
     */
    private boolean favouriteApplied = false;
    private Bank selectedBank;
    private CustomFontTextView clearText;
    public LinearLayout noteErrorLayout;
    public LinearLayout mobileNumberErrorLayout;
    public LinearLayout requestersNoteLayout;
    public LinearLayout errorLayout8;
    public TextInputLayout requestersNoteInput;
    private ProgressBar banksProgressBar;
    private AppCompatImageView bankArrowImage;

    private RelativeLayout backAccountLayout;
    private RelativeLayout removeFavouritesLayout;
    private LinearLayout searchClickerLayout;
    private ShimmerFrameLayout shimmerLayout;
    private RecyclerView favRecyclerView;
    private CustomFontButton confirmButton;
    private CustomFontButton cancelButton;
    private CustomFontTextView emptyFavMessageText;

    private LinearLayout paymentRequestFromLayout;
    private CircleImageView profileImage;
    private CustomFontTextView displayNameText;

    private PlaceHolderView drawerPlaceholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Favourite chosen for removal (tag 2). The confirm button reads its "id" to delete it.
     */
    private JSONObject pendingFavourite = null;

    private CustomFontButton nextButton;
    private CustomFontTextView bankAccountDetailsText;
    public TextInputLayout nameInput;
    public TextInputLayout accountNumberInput;
    public TextInputLayout mobileNumberInput;
    public TextInputLayout noteInput;
    public LinearLayout nameErrorLayout;
    public LinearLayout accountNumberErrorLayout;

    private FavoriteAdapter favouriteAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Paging state for the favourites list. page counts the requests made, and endReached stops
     * further requests once a short page arrives.
     */
    private int page = 0;
    private boolean endReached = false;

    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the activity reaches the started state.
     */
    ActivityResultLauncher<Intent> selectBankLauncher;
    ActivityResultLauncher<Intent> selectFavouriteLauncher;

    public NewForeignFundTransferActivity() {
        selectBankLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onSelectBankResult(result);
        });

        selectFavouriteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onFavouriteResult(result);
        });
    }

    /**
     * Returns RESULT_OK to the caller only for an ordinary transfer that was not opened from the
     * splash screen. Otherwise it opens DashboardActivity. In both cases the screen finishes.
     */
    @Override
    public void onBackClicked() {
        if (payRequestId == "" && !fromSplash) {
            setResult(Activity.RESULT_OK);
        }else{
            startActivity(new Intent(NewForeignFundTransferActivity.this, DashboardActivity.class));
        }
        finish();
    }

    /**
     * Chooses between three paths. Security option 1 shows the in-app password dialog. Otherwise a
     * secure keyguard gets the system credential prompt. With no keyguard at all, an error dialog
     * says device security is required.
     */
    private void checkDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When this preference flag is set, every stored payment method is deleted before
                // the error dialog is shown.
                if(preferences.getBoolean("delete_all_payment_options_for_user", false)){
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
            }
        }
    }


    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            intent.putExtra("isAddingForeignCard", true);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onPasswordEntered(String pin, Boolean rememberPassword) {
        password = pin;
    }

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void applyPromo() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_foreign_fund_transfer);

        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        if (getIntent().hasExtra("EXCHANGE_RATE")) {
            exchangeRate = (ExchangeRate) getIntent().getSerializableExtra("EXCHANGE_RATE");
        }

        if (getIntent().hasExtra("AMOUNT")) {
            amount = getIntent().getStringExtra("AMOUNT");
        }

        if (getIntent().hasExtra("FEE")) {
            fee = getIntent().getDoubleExtra("FEE", 0);
        }


        // The limit is stored as an int, so a stored 1000 becomes 1000.0.
        totalLimit = preferences.getInt(AppConstants.foreign_mt_total_limit, 1000);

        // The intent extra only acts as a marker. The requestId comes from the JSON stored in
        // preferences, which is then removed so it applies only once. If the stored value is
        // missing or not valid JSON, payRequestId stays empty.
        if (getIntent().hasExtra("PAYME_USD_DEEPLINK_DATA")) {
            try {
                payRequestId = new JSONObject(preferences.getString("PAYME_USD_DEEPLINK_DATA", "")).getString("requestId");
                preferencesEditor.remove("PAYME_USD_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (Exception ex) {

            }
        }


        searchClickerLayout = findViewById(R.id.llSearchClicker);
        searchClickerLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picked favourite comes back through onFavouriteResult, which hands
                        // it to handleFavouriteSelection.
                        Intent intent = new Intent(NewForeignFundTransferActivity.this, SelectFavouriteActivity.class);
                        intent.putExtra("TYPE", 6);
                        selectFavouriteLauncher.launch(intent);
                        CryptoUtils.hideKeyboard(NewForeignFundTransferActivity.this);
                    }
                }
        );

        banksProgressBar = findViewById(R.id.pbBanks);
        bankArrowImage = findViewById(R.id.ivBankArrow);

        shimmerLayout = findViewById(R.id.shimmerFavourites);
        clearText = findViewById(R.id.tvClear);

        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        removeFavouritesLayout = findViewById(R.id.rlRemoveFavorites);
        emptyFavMessageText = findViewById(R.id.tvEmptyFavMessage);
        emptyFavMessageText.setVisibility(View.GONE);

        bankAccountDetailsText = findViewById(R.id.tvBankAccountDetails);

        favRecyclerView = findViewById(R.id.favRv);

        nameInput = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);

        accountNumberInput = findViewById(R.id.tilEtAccountNumber);
        accountNumberErrorLayout = findViewById(R.id.llError2);

        noteInput = findViewById(R.id.tilEtNote);
        noteErrorLayout = findViewById(R.id.llError5);

        mobileNumberInput = findViewById(R.id.tilEtMobileNumber);
        mobileNumberErrorLayout = findViewById(R.id.llError6);

        errorLayout8 = findViewById(R.id.llError8);
        requestersNoteInput = findViewById(R.id.tilEtRequestersNote);
        requestersNoteLayout = findViewById(R.id.llRequestersNote);

        nextButton = findViewById(R.id.btnNext);

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        // A pay request changes the button label from the start, even before its details have
        // loaded.
        if (!payRequestId.equalsIgnoreCase("")) {
            nextButton.setText(getString(R.string.pay));
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRemoveFavourites(false);
            }
        });

        // Hides the removal panel first, then deletes the favourite by its id. If the JSON has no
        // "id", the exception is printed and nothing is deleted.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRemoveFavourites(false);
                try {
                    removeFavourite(pendingFavourite.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        backAccountLayout = findViewById(R.id.rlBackAccount);
        backAccountLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the current bank so the picker can show it. The choice comes back
                        // through onSelectBankResult.
                        selectBankLauncher.launch(new Intent(NewForeignFundTransferActivity.this, SelectBankActivity.class).putExtra("DATA", selectedBank));
                        CryptoUtils.hideKeyboard(NewForeignFundTransferActivity.this);
                    }
                }
        );

        paymentRequestFromLayout = findViewById(R.id.llPaymentRequestFrom);
        displayNameText = findViewById(R.id.tvDisplayName);
        profileImage = findViewById(R.id.ivImage);

        // Stays hidden until a pay request response arrives and shows it.
        paymentRequestFromLayout.setVisibility(View.GONE);

        drawerPlaceholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceholderView, drawerLayout);

        hideKeyboardFromFocus(this);

        // A DATA extra holds a favourite as a JSON string. It is stored in favouriteData until
        // banks load, and removed from the intent so later reads of getIntent no longer find it.
        // Invalid JSON leaves favouriteData null.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
            try {
                favouriteData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                Log.d(TAG, "newfundtransferRedo1: " + favouriteData);
            } catch (Exception e) {
            }
            getIntent().removeExtra("DATA");
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one TransferAccount from the form. Its id is the current size of
                // transferList, so 0 on the first press. On the first press a fresh list is
                // created; on later presses element 0 of the field list is replaced. The list then
                // goes through CryptoUtils.applyFees for the rate's currency, and the result becomes
                // the new field value sent as DATA.
                hideLoading();
                String enteredName = nameInput.getEditText().getText().toString();
                String enteredAccountNumber = accountNumberInput.getEditText().getText().toString();
                Bank selectedBankValue = selectedBank;
                // The amount is never entered here; it comes from the intent or the pay request.
                // The default "0" parses to 0.0.
                double enteredAmount = Double.parseDouble(amount);
                // The spaces added by SpacingTextWatcher are removed and a leading zero is added
                // here.
                String enteredMobileNumber = addLeadingZero(mobileNumberInput.getEditText().getText().toString().replace(" ", ""));
                String enteredNote = noteInput.getEditText().getText().toString();
                String enteredRequestersNote = requestersNoteInput.getEditText().getText().toString();
                ArrayList<TransferAccount> transferList = new ArrayList<>();


                TransferAccount transferAccount = new TransferAccount(NewForeignFundTransferActivity.this.transferList.size(), enteredName, enteredAccountNumber, enteredMobileNumber, selectedBankValue, enteredAmount, enteredNote, enteredRequestersNote);
                transferAccount.setFlag(favouriteApplied);

                if (NewForeignFundTransferActivity.this.transferList.size() == 0) {
                    transferList.add(transferAccount);
                } else {
                    NewForeignFundTransferActivity.this.transferList.set(0, transferAccount);
                    transferList = NewForeignFundTransferActivity.this.transferList;
                }

                NewForeignFundTransferActivity.this.transferList = CryptoUtils.applyFees(exchangeRate.getCurrencyCode(), transferFees, transferList);
                Intent intent = new Intent(NewForeignFundTransferActivity.this, FMTPaymentActivity.class);
                intent.putExtra("DATA", NewForeignFundTransferActivity.this.transferList);
                intent.putExtra("EXCHANGE_RATE", exchangeRate);
                intent.putExtra("DISCOUNTED_FEE", discountedFee);
                intent.putExtra("TOTAL_FEE", fee);
                intent.putExtra("payRequestId", payRequestId);
                intent.putExtra("RESEND_DATA", resendTransfer);
                startActivity(intent);
            }
        });


        setKeyboardVisibilityListener(this);

        // Next starts disabled and is enabled only by updateNextButtonState once every check
        // passes.
        nextButton.setEnabled(false);
        nextButton.setBackground(ContextCompat.getDrawable(NewForeignFundTransferActivity.this, R.drawable.inactive_round_button_blue));

        clearDeepLinkData();
        setupInputListeners();
        setupFavouritesList();
        toggleRemoveFavourites(false);
        fetchExchangeRate(true);
    }

    /**
     * Drops the PAYME_DEEPLINK_DATA preference when the intent carries that marker. The removal
     * sits after the JSON parse, so it happens only when the stored text parses. The parsed object
     * is not used.
     */
    private void clearDeepLinkData() {
        if (getIntent().hasExtra("PAYME_DEEPLINK_DATA")) {
            try {
                JSONObject deepLinkData = new JSONObject(preferences.getString("PAYME_DEEPLINK_DATA", ""));
                preferencesEditor.remove("PAYME_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * With no resend data, it empties the fields, clears the bank and focuses the name. When
     * resending, it drops the resend data and closes the screen.
     */
    private void resetForm() {
        if (resendTransfer == null) {
            nameInput.getEditText().setText("");
            accountNumberInput.getEditText().setText("");
            mobileNumberInput.getEditText().setText("");
            noteInput.getEditText().setText("");
            selectedBank = null;
            bankAccountDetailsText.setText(getString(R.string.select_bank_name));
            nameInput.getEditText().requestFocus();
        } else {
            resendTransfer = null;
            finish();
        }
    }

    /**
     * The bank list arrives later as a GroupList event. Without a network, the loader is hidden
     * and a snackbar is shown instead.
     */
    private void fetchBanks(boolean loader) {
        if (requiresNetwork()) {
            if (loader) {
                setLoading(true);
            }
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            setLoading(false);
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * No network check is made here. The result arrives as a DetailRecordB event, and the loader
     * stays up until the bank list replaces it.
     */
    private void fetchExchangeRate(boolean loader) {
        if (loader) {
            setLoading(true);
        }
        jobManager.addJobInBackground(new ForeignExchangeRateJob(exchangeRate.getCurrencyCode()));
    }

    /**
     * Shows the shimmer while loading. The reply arrives as a NamedJsonArray event, which hides it
     * again. Nothing happens without a network.
     */
    private void loadFavourites(int page) {
        if (requiresNetwork()) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
            jobManager.addJobInBackground(new GetAllFavouritesJob(page, 6, "", false, 3));
        }
    }


    /**
     * Adds a zero only to non-empty text that lacks one, so "771234567" becomes "0771234567". Null
     * and "" are returned unchanged.
     */
    private String addLeadingZero(String mobileNumber) {
        // Check if mobileNumber starts with '0'
        if (mobileNumber != null && mobileNumber.length() != 0) {
            if (!mobileNumber.startsWith("0")) {
                // Add leading zero
                mobileNumber = "0" + mobileNumber;
            }
        }

        return mobileNumber;
    }

    /**
     * Called after the bank list loads, so selectBankByCode in the reply can find the requested
     * bank.
     */
    private void fetchPayRequest() {
        if (!"".equals(payRequestId)) {
            jobManager.addJobInBackground(new Sm2slRequestJob(payRequestId));
        }
    }


    /**
     * Normalises the number with a leading zero before CryptoUtils checks it, so numbers typed
     * with or without the zero are judged the same.
     */
    private boolean isValidMobileNumber(String mobileNumber) {
        return CryptoUtils.isValidMobileNumber(addLeadingZero(mobileNumber));
    }


    /**
     * Ignores a cancelled picker. On success it shows the chosen bank's name and re-checks all
     * fields, since the bank is one of Next's conditions.
     */
    private void onSelectBankResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            selectedBank = (Bank) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankAccountDetailsText.setText(selectedBank.getBankName());
            updateNextButtonState();
        }
    }

    private void onFavouriteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleFavouriteSelection((FavouriteSelection) result.getData().getSerializableExtra("DATA"));
        }
    }

    // Tag 1 fills the form with the favourite, tag 2 asks to remove it
    private void handleFavouriteSelection(FavouriteSelection favouriteSelection) {
        // Any tag other than 1 or 2 is ignored, and JSON errors are swallowed. A favourite chosen
        // before banks have loaded fills the text fields but cannot match a bank.
        try {
            if (favouriteSelection.getTag() == 1) {
                if (favouriteSelection.getObject() != null) {
                    favouriteData = new JSONObject(favouriteSelection.getObject());
                    fillFavouriteFields();
                }
            } else if (favouriteSelection.getTag() == 2) {
                pendingFavourite = new JSONObject(favouriteSelection.getObject());
                toggleRemoveFavourites(true);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Only when addToBackStack is true is the transaction added to the back stack, under the tag.
     */
    private void replaceFragment(Fragment fragment, int contentFrame, boolean addToBackStack, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(contentFrame, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The outcome arrives as a TextValue event, which hides the loader and reloads the list.
     */
    private void removeFavourite(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteForeignFavouritesJob(id));
        } else {
            showSnackbar(favRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Mobile entry uses a phone keypad, a mobile filter and a 12-character cap. The cap counts the
     * spaces SpacingTextWatcher inserts, called here with the arguments 3 and 6.
     */
    private void setupInputListeners() {
        mobileNumberInput.getEditText().addTextChangedListener(new SpacingTextWatcher(
                mobileNumberInput.getEditText(), " ", 3, 6));
        mobileNumberInput.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberInput.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.DIGITS_FILTER,
                new InputFilter.LengthFilter(12)
        });

        // Runs on both gaining and losing focus, so the error display refreshes as the user moves
        // between fields.
        nameInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nameInput);
            }
        });

        accountNumberInput.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        accountNumberInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNumberInput);
            }
        });


        // Returning false leaves the event unconsumed, so the keyboard's default done handling
        // still runs after the check.
        nameInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        accountNumberInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

    }


    /**
     * Resets paging to 0 and loads the first page. The scroll listener asks for the next page
     * while endReached is false, and favourites picked in the list go through the same handler as
     * those from the picker screen.
     */
    private void setupFavouritesList() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        page = 0;
        favRecyclerView.setLayoutManager(layoutManager);
        favRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!favRecyclerView.canScrollVertically(1) && !endReached) {
                    page++;
                    loadFavourites(page);
                }
            }
        });
        favouriteAdapter = new FavoriteAdapter(this);
        favouriteAdapter.setListener(new FavoriteActionListener() {
            @Override
            public void onFavouriteAction(FavouriteSelection favouriteSelection) {
                handleFavouriteSelection(favouriteSelection);
            }
        });
        favRecyclerView.setAdapter(favouriteAdapter);

        loadFavourites(page);
    }

    @Override
    public void confirmPayment(PaymentCard card, String paymentTypeText, double paymentAmount) {
        checkDeviceSecurity();
    }


    /**
     * Fills the name, account and mobile from the favourite JSON and matches the bank by code
     * against the loaded banks. If no code matches, the previous bank selection stays. A missing
     * key throws before favouriteData is cleared, so the same favourite is tried again on the next
     * bank load.
     */
    private void fillFavouriteFields() {
        try {
            if (favouriteData != null) {
                String name = favouriteData.getString("beneficiaryAccountName");
                String accountNumber = favouriteData.getString("beneficiaryAccountNumber");
                String mobileNumber = favouriteData.getString("mobileNumber");
                String bankCode = favouriteData.getString("beneficiaryBankCode");

                Log.d(TAG, "beneficiaryBankCode1: " + bankCode);

                nameInput.getEditText().setText(name);
                accountNumberInput.getEditText().setText(accountNumber);
                mobileNumberInput.getEditText().setText(mobileNumber);

                for (Bank b : banks) {
                    Log.d(TAG, "beneficiaryBankCode2: " + b.getBankCode());
                    if (b.getBankCode().equalsIgnoreCase(bankCode)) {
                        selectedBank = b;
                        bankAccountDetailsText.setText(b.getBankName());
                        break;
                    }
                }
                favouriteApplied = true;
                favouriteData = null;
                updateNextButtonState();
            }
        } catch (Exception e) {
            Log.d(TAG, "FMT Fav Exception: " + e.getMessage());
        }

    }

    /**
     * Showing is delayed by 170 ms while hiding is immediate. A hide issued within that delay is
     * overridden when the delayed show runs.
     */
    private void toggleRemoveFavourites(boolean show) {
        if (show) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    favRecyclerView.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);

                }
            }, 170);
        } else {
            favRecyclerView.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The progress bar and the bank arrow take turns in the same spot.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            banksProgressBar.setVisibility(View.VISIBLE);
            bankArrowImage.setVisibility(View.GONE);
        } else {
            banksProgressBar.setVisibility(View.GONE);
            bankArrowImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The name is valid at 4 to 49 characters, so "Ann" (3) shows invalid_name. Any non-empty
     * account number passes. The mobile number has its spaces removed and is then checked with a
     * leading zero. An empty field returns false but shows no error text. Fields that match no
     * branch, such as the note, always pass.
     */
    private boolean validateField(TextInputLayout field) {
        String name;
        if (field == nameInput) {
            if ((field.getEditText().getText().length() > 3)
                    && (field.getEditText().getText().length() < 50)) {
                CryptoUtils.showFieldError(field, null, nameErrorLayout, this);
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, nameErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), nameErrorLayout, this);
                    return false;
                }
            }
        } else if (field == accountNumberInput) {
            if (field.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(field, null, accountNumberErrorLayout, this);
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, accountNumberErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_account_number), accountNumberErrorLayout, this);
                    return false;
                }
            }

        }

        if (field == mobileNumberInput) {
            name = field.getEditText().getText().toString();
            name = name.replace(" ", "");
            if (isValidMobileNumber(name)) {
                CryptoUtils.showFieldError(field, null, mobileNumberErrorLayout, this);
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, mobileNumberErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_mobile_number), mobileNumberErrorLayout, this);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Every field is validated on each call, so this also refreshes all error messages, not just
     * the button.
     */
    public void updateNextButtonState() {
        boolean isNameValid = validateField(nameInput);
        boolean isAccountNumberValid = validateField(accountNumberInput);
        boolean isMobileNumberValid = validateField(mobileNumberInput);
        boolean isBankSelected = selectedBank != null;
        boolean isNoteValid = validateField(noteInput);

        if (
                isNameValid
                        && isAccountNumberValid
                        && isMobileNumberValid
                        && isBankSelected
                        && isNoteValid
        ) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(NewForeignFundTransferActivity.this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(NewForeignFundTransferActivity.this, R.drawable.inactive_round_button_blue));
        }

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        updateNextButtonState();
    }

    /**
     * The numeric code is compared as text, so 7010 matches "7010". There is no break, so every
     * match revalidates and the last match wins.
     */
    public void selectBankByCode(int code) {
        for (Bank b : banks) {
            if (b.getBankCode().equalsIgnoreCase("" + code)) {
                selectedBank = b;
                bankAccountDetailsText.setText(b.getBankName());
                updateNextButtonState();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resolveWS = AppConstants.RESPONSE_RESOLVE_STR;
    }

    @Override
    public void onBackPressed() {
        if (payRequestId == "" && !fromSplash) {
            setResult(Activity.RESULT_OK);
        }else{
            startActivity(new Intent(NewForeignFundTransferActivity.this, DashboardActivity.class));
        }

        finish();
    }

    @Override
    public void onNotificationsUpdated() {
        int badgeValueNotificationSharedPreferences;
        String stringArrayNotificationsSharedPreferences = preferences.getString("in_app_notifications", "");
        if (stringArrayNotificationsSharedPreferences.length() > 0) {
            badgeValueNotificationSharedPreferences = stringArrayNotificationsSharedPreferences.split("\n \n").length;
        } else {
            badgeValueNotificationSharedPreferences = 0;
        }
        if (drawerPlaceholderView != null) {
            drawerPlaceholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(NewForeignFundTransferActivity.this, 8, NewForeignFundTransferActivity.this, badgeValueNotificationSharedPreferences));
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordCancelled(Boolean cancelled) {
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTExchangeRatesWebJobCompletedEvent(DetailRecordB event) {
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            exchangeRate = event.getDetail();
            fetchBanks(true);
        }else{
            setLoading(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray event) {

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS) && event.getArray() != null) {
            if(event.getArray().length() == 10){
                endReached = false;
                favouriteAdapter.addItems(event.getArray());
                favouriteAdapter.notifyDataSetChanged();
            }else{
                int x = event.getArray().length();
                endReached = true;
                if(x > 0){
                    favouriteAdapter.addItems(event.getArray());
                    favouriteAdapter.notifyDataSetChanged();
                }
            }

            if(favouriteAdapter.getItemCount() > 0){
                favRecyclerView.setVisibility(View.VISIBLE);
                emptyFavMessageText.setVisibility(View.GONE);
            }else{
                favRecyclerView.setVisibility(View.GONE);
                emptyFavMessageText.setVisibility(View.VISIBLE);
            }

        } else {
                favRecyclerView.setVisibility(View.GONE);
                emptyFavMessageText.setVisibility(View.VISIBLE);
        }
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList event) {
        setLoading(false);
        banks = event.getGroups();

        if (getIntent().hasExtra("RESEND_DATA")) {
            resendTransfer = (ForeignCashTransfer) getIntent().getSerializableExtra("RESEND_DATA");
            nameInput.getEditText().setText(resendTransfer.getBeneficiaryAccountName());
            accountNumberInput.getEditText().setText(resendTransfer.getBeneficiaryAccountNumber());
            mobileNumberInput.getEditText().setText(resendTransfer.getMobileNumber());
            noteInput.getEditText().setText(resendTransfer.getNote());

            for (Bank b : banks) {
                if (b.getBankCode().equalsIgnoreCase(resendTransfer.getBeneficiaryBankCode())) {
                    selectedBank = b;
                    bankAccountDetailsText.setText(b.getBankName());
                }
            }

            updateNextButtonState();
        }

        fillFavouriteFields();
        fetchPayRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue event) {
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouriteAdapter.clear();
            page = 0;
            endReached = false;
            loadFavourites(page);
        } else {
            showSnackbar(favRecyclerView, getString(R.string.default_error_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetSM2SLPayRequestWebJobCompletedEvent(JsonEntryD event) {
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                JSONObject jsonObject = event.getJson();

                paymentRequestFromLayout.setVisibility(View.VISIBLE);

                if (jsonObject.has("amount") && !jsonObject.isNull("amount")) {
                    requestAmount = jsonObject.getDouble("amount");
                    amount = "" + jsonObject.getDouble("amount");
                }

                if (jsonObject.has("accountNumber") && !jsonObject.isNull("accountNumber")) {
                    accountNumberInput.getEditText().setText(jsonObject.getString("accountNumber"));
                }

                if (jsonObject.has("displayName") && !jsonObject.isNull("displayName")) {
                    String displayName = jsonObject.getString("displayName");
                    displayNameText.setText(displayName);
                    nameInput.getEditText().setText(displayName);
                }

                if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                    requestersNoteInput.getEditText().setHint("");
                    requestersNoteInput.getEditText().setText(jsonObject.getString("description"));
                    requestersNoteInput.getEditText().setEnabled(false);
                    requestersNoteInput.getEditText().setAlpha(0.5f);
                    noteInput.getEditText().setText(jsonObject.getString("description"));
                } else {
                    requestersNoteInput.getEditText().setHint("");
                }

                requestersNoteLayout.setVisibility(View.VISIBLE);

                if (jsonObject.has("user") && !jsonObject.isNull("user")) {
                    JSONObject userJson = jsonObject.getJSONObject("user");

                    if (userJson.has("username") && !userJson.isNull("username")) {
                        mobileNumberInput.getEditText().setText(userJson.getString("username"));
                    }


                }

                if (jsonObject.has("bankCode") && !jsonObject.isNull("bankCode")) {
                    selectBankByCode(jsonObject.getInt("bankCode"));
                }

                if (jsonObject.has("user") && !jsonObject.isNull("user")) {
                    JSONObject userJson = jsonObject.getJSONObject("user");
                    if (userJson.has("imageUrl") && !userJson.isNull("imageUrl")) {
                        // The image URL joins the base URL, the profile-image path and the
                        // returned imageUrl. Glide sends the stored access token under the
                        // authorization header and shows a spinning drawable while the image
                        // loads.
                        String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + userJson.getString("imageUrl");
                        GlideUrl request = new GlideUrl(imageUrl,
                                new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                        circularProgressDrawable.setStrokeWidth(8f);
                        circularProgressDrawable.setCenterRadius(10f);
                        circularProgressDrawable.start();
                        Glide.with(this)
                                .load(request)
                                .apply(new RequestOptions()
                                        .placeholder(circularProgressDrawable))
                                .into(profileImage);
                    } else {
                        profileImage.setImageDrawable(getDrawable(R.drawable.profile));
                    }
                }
                // Runs after all the fills above so Next reflects the fields as they now stand.
                updateNextButtonState();
            } catch (Exception ex) {

            }

        }


    }


}

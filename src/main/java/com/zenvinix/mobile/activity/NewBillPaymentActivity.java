/*
 * Runs the bill payment screen: the user picks a biller package, enters an account or policy
 * number and an amount, and is sent to TopUpAndBillPaymentActivity with those values as intent
 * extras. The package list comes from two cached preference strings or, when they are empty, from
 * background jobs whose results arrive as EventBus events handled on the main thread. Each loading
 * path appends a synthetic postpaid-mobile package and then tries to prefill the form from a
 * favourite. The selected package is the shared state that drives the input filters, labels,
 * validation and the extras sent on payment. A favourites list can prefill the form or, through a
 * confirm panel, delete an entry and reload the list.
 */
package com.zenvinix.mobile.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FavouriteAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.events.GalleryHolder;
import app.events.NamedJsonArray;
import app.events.TextValue;
import app.events.TypedRef;
import app.jobs.BillCategoriesJob;
import app.jobs.DeleteFavoritesJob;
import app.jobs.GetAllFavouritesJob;
import app.jobs.UtilFeesJob;
import app.model.AccountInfo;
import app.model.FavouriteSelection;
import app.model.Product;
import app.model.ProfileUpdate;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Locale;

import app.listeners.FavoriteActionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.DialogCallback;

import app.text.SpacingTextWatcher;

/**
 * Implements the drawer, tab and keyboard callbacks from BaseActivity; the keyboard callback
 * re-evaluates the pay button each time the keyboard shows or hides.
 */
public class NewBillPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {
    public static final String TAG = NewBillPaymentActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private RelativeLayout packagesLayout;
    private CustomFontTextView billTypeText;
    private CustomFontTextView companyText;
    private AppCompatImageView billImage;
    private CustomFontButton payButton;

    private TextInputLayout accountInputLayout;
    private TextInputLayout amountInputLayout;
    private LinearLayout accountErrorLayout;
    private LinearLayout amountErrorLayout;

    private TextWatcher accountTextWatcher;
    private TextWatcher waterTextWatcher;
    /**
     * Last water-account text that was posted to messageHandler, so afterTextChanged does not post
     * the same text twice.
     */
    private StringBuffer lastInput = new StringBuffer();
    /**
     * Length of the account text, spaces removed, after the previous edit; the water watcher posts
     * a formatting message only when the new length exceeds it, so deleting characters never
     * re-inserts a separator.
     */
    private int accountLength;
    /**
     * Set true by messageHandler while it rewrites the account field, so the afterTextChanged
     * fired by that setText does not post another message.
     */
    private boolean ignoreTextChange;
    private ScrollView scrollView;
    private LinearLayout favView;
    private CustomFontTextView emptyFavMessage;
    private CustomFontTextView accountNumberTitle;
    private LinearLayout searchClicker;

    private RecyclerView favRecyclerView;
    private LinearLayoutManager layoutManager;
    private FavouriteAdapter favAdapter;


    private boolean fromSplash;
    /**
     * Currently chosen package; null until the user picks one or a favourite prefill matches one,
     * and account validation treats null as invalid.
     */
    private Product selectedPackage;
    /**
     * Page index passed to GetAllFavouritesJob; set back to 0 whenever the favourites list is
     * cleared.
     */
    private int favPage = 0;
    private boolean firstLoad = true;
    private boolean hasMoreFavourites = false;
    /**
     * Favourite JSON with productType, productId and accountNumber that prefillFromIntent applies;
     * set from the launch intent's DATA string or from a chosen favourite.
     */
    private JSONObject prefillData = null;
    /**
     * Favourite marked for deletion; its id is read when the confirm button is pressed.
     */
    private JSONObject selectedItemData = null;

    /**
     * Static, so one dialog reference is shared by every instance of this activity and replaced
     * each time onCreate runs.
     */
    private static ProgressDialog progressDialog;

    private RelativeLayout removeFavoritesLayout;
    private CustomFontButton cancelButton;
    private CustomFontButton confirmButton;
    /**
     * Packages shown by SelectBillPackageActivity and searched by autoSelectBillType; each loading
     * path appends the synthetic postpaid item with record id -99 at its end.
     */
    private ArrayList<Product> packages = new ArrayList<>();
    private boolean goBackToDashboard = false;
    private boolean itemSelected = false;

    /**
     * Cached JSON string from preferences; empty means fees have not been fetched, which makes
     * loadBillCategories queue UtilFeesJob first.
     */
    private String utilFeeArray = "";
    /**
     * Cached JSON array of package objects; when non-empty it is parsed locally instead of running
     * BillCategoriesJob.
     */
    private String utilTypesArray ="";
    private ShimmerFrameLayout favouritesShimmer;
    private CustomFontTextView favTitle;

    /**
     * Listens on the local broadcast registered in onCreate; a ProfileUpdate extra shows its
     * address and an AccountInfo extra shows its account name, as an inline banner anchored to the
     * amount field and tinted blue. Extras of any other type are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate)intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(amountInputLayout, NewBillPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo)intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(amountInputLayout, NewBillPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };
    /**
     * The chosen package comes back through onPackageSelected.
     */
    ActivityResultLauncher<Intent> packagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPackageSelected(result)
    );
    /**
     * Launches the payment screen; its result goes to onIgnoredResult, which does nothing with it.
     */
    ActivityResultLauncher<Intent> billPayLauncher= registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onIgnoredResult(result)
    );

    /**
     * Launches SelectFavouriteActivity; the result goes to onBillPayResult, which reads a
     * FavouriteSelection from its DATA extra.
     */
    ActivityResultLauncher<Intent> favouritePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onBillPayResult(result)
    );


    /**
     * Reads launch flags and cached JSON, binds views and wires click handlers, then configures
     * the inputs, starts loading packages and requests the first favourites page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bill_payment);
        // When true, leaving the screen opens DashboardActivity instead of returning a result to
        // the caller.
        fromSplash = getIntent().getBooleanExtra("fromSplash", false);

        utilFeeArray = preferences.getString("UTIL_FEE_ARRAY","");
        utilTypesArray = preferences.getString("UTIL_TYPES_ARRAY","");
        ignoreTextChange = false;
        accountLength = 0;

        favouritesShimmer = this.findViewById(R.id.shimmerFavourites);

        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        searchClicker = findViewById(R.id.llSearchClicker);
        searchClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewBillPaymentActivity.this, SelectFavouriteActivity.class);
                // TYPE 2 is passed to the favourites picker; fetchFavourites sends the same 2 as
                // the second GetAllFavouritesJob argument.
                i.putExtra("TYPE", 2);
                favouritePickerLauncher.launch(i);
                CryptoUtils.hideKeyboard(NewBillPaymentActivity.this);
            }
        });
        accountNumberTitle = findViewById(R.id.tvAccountNumberTitle);
        scrollView = findViewById(R.id.scrollView);
        favView = findViewById(R.id.favView);
        billImage = findViewById(R.id.ivBillImage);
        billTypeText = findViewById(R.id.tvBillType);
        companyText = findViewById(R.id.tvCompany);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        payButton = findViewById(R.id.btnPay);
        packagesLayout = findViewById(R.id.rlPackages);
        removeFavoritesLayout = findViewById(R.id.rlRemoveFavorites);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyFavMessage = findViewById(R.id.tvEmptyFavMessage);
        accountInputLayout = findViewById(R.id.tilEtAccountNumber);
        amountInputLayout = findViewById(R.id.tilEtAmount);
        accountErrorLayout = findViewById(R.id.llError1);
        amountErrorLayout = findViewById(R.id.llError2);

        // Built once with a space separator and the arguments 3 and 6; configureInputFilters
        // always removes it first and re-adds it only for package type 7, so it is never attached
        // twice.
        accountTextWatcher = new SpacingTextWatcher(
                accountInputLayout.getEditText(),
                " ",
                3,
                6
        );
        favTitle = findViewById(R.id.favTv);

        // Installs the drawer menu fragment in container_view and keeps a reference to it.
        replaceFragment(drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false), R.id.container_view, false, "drawer_menu_fragment");
        // Unregistered in onDestroy, matching this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Cancel only hides the delete-confirmation panel and shows the list again;
        // selectedItemData keeps its value.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavourites(false);
            }
        });

        // Confirm hides the panel and deletes the favourite held in selectedItemData by its id; a
        // missing id key is only printed and nothing is queued.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavourites(false);
                try {
                    fetchBillDetails(selectedItemData.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Read only when the extra is present; otherwise the field keeps its default of false.
        if(getIntent().hasExtra("goBackToDashboard")){
            goBackToDashboard = getIntent().getBooleanExtra("goBackToDashboard", false);
        }

        // Sends the full package list and the current choice to the picker; the chosen package
        // returns through onPackageSelected.
        packagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewBillPaymentActivity.this, SelectBillPackageActivity.class);
                i.putExtra("DATA", packages);
                i.putExtra("SELECTED_PACKAGE", selectedPackage);
                packagePickerLauncher.launch(i);
            }
        });

        // The button is enabled only after validateInputs succeeds, and account validation fails
        // whenever no package is selected.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!validateInputs()) {
                    updatePayButton();
                    return;
                }
                Intent i = new Intent(NewBillPaymentActivity.this, TopUpAndBillPaymentActivity.class);
                // The amount is reformatted with two decimals in English locale, so text 250.6 is
                // sent as 250.60 and 250 as 250.00; the amount filters keep the text numeric for
                // parseDouble and allow at most two decimals, so nothing is rounded.
                i.putExtra("AMOUNT", String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountInputLayout.getEditText().getText().toString())));
                i.putExtra("ACCOUNT_NUMBER", accountInputLayout.getEditText().getText().toString());
                // PRODUCT_TYPE is the package type as a string, e.g. "7" for the postpaid item.
                i.putExtra("PRODUCT_TYPE", "" + selectedPackage.getType());
                i.putExtra("SELECTED_BILL_TYPE", selectedPackage);
                // Non-postpaid packages send their own product and transaction type; type 7
                // instead derives the product id from the typed number.
                if (selectedPackage != null && selectedPackage.getType() != 7) {
                    i.putExtra("PRODUCT_ID", selectedPackage.getProductId());
                    i.putExtra("PAYMENT_TYPE", "" + selectedPackage.getTransactionType());
                    // Maps the package type and product id to a favourites category code, e.g.
                    // type 3 with product 12 gives 2; unmatched pairs give 0.
                    int favoritesProductType = getProductType(selectedPackage.getProductId());
                    i.putExtra("favoritesProductType", favoritesProductType);
                    Log.d(TAG, "favoritesProductType1: " + favoritesProductType);
                } else {
                    // Derived from the typed number by getTelcoProductId; 0 when the telco name is
                    // not recognised.
                    int productId = getTelcoProductId();
                    int transactionType;
                    // Product 18 uses DIALOG_TRANSACTION_TYPE; every other id, including 0, uses
                    // DEFAULT_TRANSACTION_TYPE.
                    if (productId == 18)
                        transactionType = AppConstants.DIALOG_TRANSACTION_TYPE;
                    else
                        transactionType = AppConstants.DEFAULT_TRANSACTION_TYPE;

                    i.putExtra("PRODUCT_ID", productId);
                    i.putExtra("PAYMENT_TYPE", "" + transactionType);
                    // Slashes and spaces are stripped before the number is classified, so "123 456
                    // 789" is read as "123456789".
                    int favoritesProductType = CryptoUtils.getAccountProductType(accountInputLayout.getEditText().getText().toString().replace("/", "").replace(" ", ""), preferences);
                    i.putExtra("favoritesProductType", favoritesProductType);
                    Log.d(TAG, "productId: " + productId);
                    Log.d(TAG, "transactionType: " + transactionType);
                    Log.d(TAG, "productType: " + selectedPackage.getType());
                    Log.d(TAG, "favoritesProductType2: " + favoritesProductType);
                }
                billPayLauncher.launch(i);
            }
        });
        updatePayButton();
        // Must run before loadBillCategories, because a cached package list leads synchronously to
        // prefillFromIntent and updateBillTypeUi, which clears favAdapter.
        setupFavouritesList();
        showFavourites(false);
        configureInputFilters();
        setupListeners();
        // Registers this activity for keyboard show and hide callbacks, which call
        // updatePayButton.
        setKeyboardVisibilityListener(this);
        showFavourites(false);
        loadBillCategories();
        // Builds a new adapter and layout manager, replacing the ones made above, and resets
        // favPage to 0 before the first fetch below.
        setupFavouritesList();
        updatePayButton();
        // Requests page 0 with the shimmer shown; the page arrives in
        // onGetAllFavouritesToLandingActivityWebJobCompletedEvent.
        fetchFavourites(favPage, true);
    }


    /**
     * Chooses among three sources: with no cached fees it queues UtilFeesJob and continues in
     * onRetrieveUtilFeesWebJobCompletedEvent; with fees but no cached types it queues
     * BillCategoriesJob; with both cached it parses the types here, appends the postpaid item and
     * prefills. When requiresNetwork is false and fees are missing it only shows a snackbar,
     * leaving packages empty.
     */
    private void loadBillCategories() {
        if (utilFeeArray.length() == 0) {
            if (requiresNetwork()) {
                showLoading();
                jobManager.addJobInBackground(new UtilFeesJob());
            } else {
                showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
            }
        } else {
            Log.d(TAG, "utilTypes 1: "+utilTypesArray);
           if (utilTypesArray.length() == 0) {
               showLoading();
               // fetchBillCategories hides the loading indicator itself when no job can be queued.
               fetchBillCategories();
           } else {
               try {
                   // A parse failure at any element leaves packages partly filled and skips the
                   // postpaid item and the prefill, because the catch below is empty.
                   JSONArray dataArray = new JSONArray(utilTypesArray);
                   Log.d(TAG, "dataArray 1: "+utilTypesArray);

                   for (int i = 0; i < dataArray.length(); i++) {
                       packages.add(new Product().fromJson(dataArray.getJSONObject(i)));
                   }
                   // Synthetic postpaid-mobile entry: record id -99 lets autoSelectBillType find
                   // it, type 7 switches the form to phone input, and product id 0 makes payment
                   // look up the telco instead.
                   Product rawGood = new Product();
                   rawGood.setRecordId(-99);
                   rawGood.setNameEn(getString(R.string.util_postpaid_mobile));
                   rawGood.setNameSi(getString(R.string.util_postpaid_mobile));
                   rawGood.setNameTa(getString(R.string.util_postpaid_mobile));
                   rawGood.setProductId(0);
                   rawGood.setType(7);
                   rawGood.setTransactionType(0);
                   packages.add(rawGood);
                    // Prefill runs only after packages is complete, because autoSelectBillType
                    // searches it.
                    prefillFromIntent();
               } catch (Exception e) {

               }
           }
        }
    }

    /**
     * Handles UtilFeesJob completion on the main thread. A non-success label shows an error dialog
     * whose Ok closes the screen, opening the dashboard first when launched from splash; the
     * category loading below runs whether or not the label was a success. utilTypesArray still
     * holds the value read in onCreate, so this makes the same cache choice as loadBillCategories.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(TypedRef data) {
        if (!data.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showErrorDialog(NewBillPaymentActivity.this, null, getString(R.string.default_error_message), "Ok", null, new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    if (fromSplash) {
                        Intent intent = new Intent(NewBillPaymentActivity.this, DashboardActivity.class);
                        startActivity(intent);
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }

                @Override
                public void onNegativeClick() {

                }
            }, false, 0, false, 0, false);
        }
        if (utilTypesArray.length() == 0) {
            fetchBillCategories();
        } else {
            // Same parsing as loadBillCategories: a failure at any element leaves packages partly
            // filled and skips the postpaid item and prefill.
            try {
                JSONArray dataArray = new JSONArray(utilTypesArray);
                for (int i = 0; i < dataArray.length(); i++) {
                    packages.add(new Product().fromJson(dataArray.getJSONObject(i)));
                }
                Product rawGood = new Product();
                rawGood.setRecordId(-99);
                rawGood.setNameEn(getString(R.string.util_postpaid_mobile));
                rawGood.setNameSi(getString(R.string.util_postpaid_mobile));
                rawGood.setNameTa(getString(R.string.util_postpaid_mobile));
                rawGood.setProductId(0);
                rawGood.setType(7);
                rawGood.setTransactionType(0);
                packages.add(rawGood);
                prefillFromIntent();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Replaces packages with the job's list, dropping anything added earlier, then appends the
     * postpaid item and prefills the form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBillCategoriesWebJobCompletedEvent(GalleryHolder data) {
        // Pairs with the showLoading issued in loadBillCategories before the job was queued.
        hideLoading();
        packages = data.getGallery();

        Product rawGood = new Product();
        rawGood.setRecordId(-99);
        rawGood.setNameEn(getString(R.string.util_postpaid_mobile));
        rawGood.setNameSi(getString(R.string.util_postpaid_mobile));
        rawGood.setNameTa(getString(R.string.util_postpaid_mobile));
        rawGood.setProductId(0);
        // This copy of the postpaid item also sets utility type 7, so a favourite whose
        // productType is 7 matches it in autoSelectBillType's utility-type search.
        rawGood.setUtilityType(7);
        rawGood.setType(7);
        rawGood.setTransactionType(0);
        packages.add(rawGood);
        prefillFromIntent();
    }

    /**
     * Replaces the container's fragment and commits; the transaction is added to the back
     * stack, named by TAG, only when addToBackStack is true. Exceptions from
     * the transaction, such as committing after state is saved, are only printed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String TAG) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerId, fragment);
            if (addToBackStack)
                ft.addToBackStack(TAG);
            ft.commit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs full validation, which also refreshes the error rows of both fields, then enables the
     * button with the active background or disables it with the inactive one.
     */
    private void updatePayButton() {
        if (validateInputs()) {
            payButton.setEnabled(true);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            payButton.setEnabled(false);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Replaces the amount field's filters with one that allows digits and a decimal point, signs
     * off and decimals on, and caps the fractional part at two digits; only type 2 packages get
     * this filter.
     */
    private void setAmountFilter(EditText editText) {

        editText.setFilters(new InputFilter[]
                { new DigitsKeyListener(false, true)
                {
                    // maximum length without a decimal point, maximum decimal digits
                    int maxLength = 100;
                    int maxDecimals = 2;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                    {
                        // The candidate is the current text with the new text placed at the edit
                        // position; e.g. "12.3" plus "4" gives "12.34" and is accepted,
                        // while "12.34" plus "5" gives "12.345" and is rejected.
                        String etText = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

                        // A lone "." typed into an empty field is replaced by "0.".
                        if (etText.equals("."))
                        {
                            return "0.";
                        }

                        // Without a dot only the 100-character limit applies; with one, only the
                        // number of characters after the first dot is checked.
                        if (etText.indexOf(".") == -1) {    // no dot yet
                            if (etText.length() > maxLength) {  // check if total length exceeded
                                return "";
                            }
                        } else {    // already has dot
                            if (etText.substring(etText.indexOf(".") + 1).length() > maxDecimals) {
                                return "";
                            }
                        }
                        // Defers to DigitsKeyListener, which drops characters that are not digits
                        // or a decimal point.
                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                } });


    }

    /**
     * Receives the payment screen's result and takes no action on it.
     */
    private static void onIgnoredResult(ActivityResult result) {
    }

    /**
     * On RESULT_OK takes the chosen Product from the DATA extra, clears both fields so text typed
     * for the previous package's format is not carried over, then rebuilds the filters, labels and
     * button state. Any other result code leaves the current package in place.
     */
    private void onPackageSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            selectedPackage = (Product) data.getSerializableExtra("DATA");

            Log.d(TAG, "selectedPackage: " +selectedPackage.getNameEn());
            accountInputLayout.getEditText().setText("");
            amountInputLayout.getEditText().setText("");

            configureInputFilters();
            updateBillTypeUi();
            updatePayButton();
        }
    }

    /**
     * Queues BillCategoriesJob with argument 0; its list arrives in
     * onGetAllBillCategoriesWebJobCompletedEvent. When requiresNetwork is false it hides the
     * loading indicator a caller may have shown and shows a snackbar.
     */
    private void fetchBillCategories() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new BillCategoriesJob(0));
        } else {
            hideLoading();
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sets the icon, type label, localized company name, field title and hint for the package
     * type; types 1 and 2 keep the current hint, type 8 switches the wording to policy number, and
     * an unlisted type changes only the icon. Afterwards it reattaches the field listeners and
     * resets favourites paging, so favAdapter must already exist.
     */
    private void updateBillTypeUi() {
        if (selectedPackage != null) {
            Log.d(TAG, "productTypeCheckFor selectedBillType: " + selectedPackage.getType());
            billImage.setImageDrawable(CryptoUtils.getBillTypeIcon(selectedPackage.getType(), this));
            if (selectedPackage.getType() == 1) {
                billTypeText.setText(getString(R.string.electricity));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
            } else if (selectedPackage.getType() == 2) {
                billTypeText.setText(getString(R.string.water));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
            } else if (selectedPackage.getType() == 3) {
                billTypeText.setText(getString(R.string.telephone));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
                accountInputLayout.getEditText().setHint(R.string.enter_account_number);
            } else if (selectedPackage.getType() == 4) {
                billTypeText.setText(getString(R.string.broadband));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
                accountInputLayout.getEditText().setHint(R.string.enter_account_number);
            } else if (selectedPackage.getType() == 5) {
                billTypeText.setText(getString(R.string.tv));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
                accountInputLayout.getEditText().setHint(R.string.enter_account_number);
            }  else if (selectedPackage.getType() == 7) {
                billTypeText.setText(getString(R.string.postpaid));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
                accountInputLayout.getEditText().setHint(R.string.enter_account_number);
            } else if (selectedPackage.getType() == 6) {
                billTypeText.setText(getString(R.string.rider));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.account_number_default));
                accountInputLayout.getEditText().setHint(R.string.enter_account_number);
            } else if (selectedPackage.getType() == 8) {
                billTypeText.setText(getString(R.string.insurance));
                companyText.setText(selectedPackage.getLocalizedName(preferences));

                accountNumberTitle.setText(getString(R.string.policy_number));
                accountInputLayout.getEditText().setHint(R.string.enter_policy_number);
            }
        }
        setupListeners();
        // Reads selectedPackage without a null check, so a package must be selected before this
        // line is reached.
        getPackageProductType();
        // Paging restarts so the next favourites fetch begins at the first page.
        favPage = 0;
        hasMoreFavourites = false;
        favAdapter.clearAccounts();
        if (!firstLoad) {
            fetchFavourites(favPage, true);
        }
    }


    private boolean validateInputs() {
        // both fields are validated so that each shows its own error state
        boolean accountValid = validateField(accountInputLayout);
        boolean amountValid = validateField(amountInputLayout);
        return accountValid && amountValid;
    }

    /**
     * Validates one field and updates its error row through CryptoUtils.showFieldError, passing
     * null when no message should show. For the account field the rule depends on the package:
     * type 7 needs a valid number after spaces are removed, type 6 needs a valid number except
     * product 39, which accepts any text, and other types accept any text unless the product is 40
     * or 41. Any other layout passed in counts as valid.
     */
    private boolean validateField(TextInputLayout textView) {
        Log.d(TAG, "validateDataFields1: " + (selectedPackage != null ? selectedPackage.getType() : 0));
        Log.d(TAG, "validateDataFields2: " + (selectedPackage != null ? selectedPackage.getProductId() : 0));
        if (textView == accountInputLayout) {
            if(selectedPackage == null){
                CryptoUtils.showFieldError(textView, null, accountErrorLayout, this);
                return false;
            }
            // Example: type 4, product 20 with text "12" meets the last clause and is valid; type
            // 3, product 41 with text "12" meets none, and being non-empty it shows
            // invalid_account_number.
            if((selectedPackage.getType() == 7 && CryptoUtils.isValidNumber(textView.getEditText().getText().toString().replace(" ","")))
                    || (selectedPackage.getType() == 6 && selectedPackage != null && selectedPackage.getProductId() != 39 && CryptoUtils.isValidNumber(textView.getEditText().getText().toString()))
                    || (selectedPackage.getType() == 6 && selectedPackage != null && selectedPackage.getProductId() == 39 && textView.getEditText().getText().length()  > 0)
                    || (selectedPackage.getType() != 7 && selectedPackage.getType() != 6 && selectedPackage != null && selectedPackage.getProductId() != 40 && selectedPackage != null && selectedPackage.getProductId() != 41 && textView.getEditText().getText().length() > 0)){
                CryptoUtils.showFieldError(textView, null, accountErrorLayout, this);
                return true;
            }else{
                // Empty text is invalid but shows no message, so an untouched field shows no error
                // text.
                if( textView.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textView, null, accountErrorLayout, this);
                    return false;
                }else {
                    CryptoUtils.showFieldError(textView, getString(R.string.invalid_account_number), accountErrorLayout, this);
                    return false;
                }
            }
        }else if(textView == amountInputLayout) {
            // Empty text counts as 0; the filters keep the text numeric, so parseDouble sees
            // digits or, for type 2, a decimal.
            double amount = !(amountInputLayout.getEditText().getText().toString().equalsIgnoreCase(""))?Double.parseDouble(amountInputLayout.getEditText().getText().toString()):0;
            if (textView.getEditText().getText().length() > 0) {
                // Amounts below 50 are rejected: 49 shows the minimum-amount message and 50
                // passes.
                if (amount < 50) {
                    CryptoUtils.showFieldError(textView, getString(R.string.min_allowed_is_100), amountErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(textView, null, amountErrorLayout, this);
                    return true;
                }
            } else {
                CryptoUtils.showFieldError(textView, null, amountErrorLayout, this);
                return false;
            }
        }
        return true;
    }

    /**
     * Resets both fields to numeric input, then sets package-specific rules on the account field:
     * type 2 allows digits and "/" with automatic separators and a two-decimal amount, type 7 uses
     * phone input capped at 12 characters with spacing, type 6 goes to configureRiderInput, type 8
     * accepts free text, and anything else, including no package, allows letters, digits and
     * spaces.
     */
    private void configureInputFilters() {
        // Removed first so the spacing watcher is attached only while type 7 is selected.
        accountInputLayout.getEditText().removeTextChangedListener(accountTextWatcher);
        accountInputLayout.getEditText().removeTextChangedListener(waterTextWatcher);
        accountInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        accountInputLayout.getEditText().setFilters(new InputFilter[] {CryptoUtils.DIGITS_FILTER});

        amountInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // Default amount filter: whole digits only, so decimals are possible only where
        // setAmountFilter replaces it.
        amountInputLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if (source.equals("")) {
                    //backspace clicked so no need to validate
                    return source;
                }
                if (source.toString().matches("[0-9]+")) {
                    return source;
                }
                return "";
            }

        }});

        if (selectedPackage != null && selectedPackage.getType() == 2) {

            accountInputLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    if (source.equals("")) {
                        //backspace clicked so no need to validate
                        return source;
                    }
                    // The class [0-9//] holds digits and "/", so pasted "12/34" is kept whole,
                    // while a chunk containing any other character is dropped entirely.
                    if (source.toString().matches("[0-9//]+")) {
                        return source;
                    }
                    return "";
                }

            }});

            accountInputLayout.getEditText().addTextChangedListener(waterTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Posts a formatting request only when the text differs from the last posted
                    // text, no handler rewrite is running and the length grew; e.g. going from "1"
                    // to "12" posts "12", which the handler turns into "12/".
                    if(!lastInput.toString().equals(editable.toString())){
                        if (!ignoreTextChange) {
                            if(accountInputLayout.getEditText().getText().toString().replace(" ", "").length() > accountLength){
                                Message message = new Message();
                                message.obj = editable.toString();
                                messageHandler.sendMessage(message);
                                lastInput = new StringBuffer(editable.toString());
                            }
                        }
                    }

                    // Updated on every change, including the handler's own rewrite; only spaces
                    // are removed, so "/" separators count, and "12/" stores 3, so deleting back
                    // to "12" posts nothing.
                    accountLength = accountInputLayout.getEditText().getText().toString().replace(" ", "").length();
                }
            });

            // Water amounts may carry up to two decimals, replacing the digits-only filter set
            // above.
            setAmountFilter(amountInputLayout.getEditText());

        } else if (selectedPackage != null && selectedPackage.getType() == 7) {
            // Attaches the spacing watcher, which the first line of this method removes again on
            // the next call.
            accountInputLayout.getEditText().addTextChangedListener(accountTextWatcher);
            accountInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
            // The 12-character cap counts every character, separator spaces included.
            accountInputLayout.getEditText().setFilters(new InputFilter[] {CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        } else if (selectedPackage != null && selectedPackage.getType() == 6) {
            configureRiderInput();
        } else if (selectedPackage != null && selectedPackage.getType() == 8) {
            accountInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            // An empty filter array removes every restriction, so policy numbers may contain any
            // characters.
            accountInputLayout.getEditText().setFilters(new InputFilter[] {});
        } else {
            accountInputLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) {
                        //backspace clicked so no need to validate
                        return source;
                    }
                    // Letters, digits and spaces are kept; a chunk with any other character is
                    // dropped whole.
                    if (source.toString().matches("[0-9a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }

            }});

            accountInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        }

    }

    /**
     * For type 6 packages sets digits-only filtering, capped at 10 characters except for product
     * 39, which has no length limit. The watcher added here has empty callbacks.
     */
    private void configureRiderInput() {
        if (selectedPackage != null && selectedPackage.getType() == 6) {
            if (selectedPackage.getProductId() == 39) {
                accountInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
            } else {
                accountInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(10)});
            }

            accountInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        }
    }

    /**
     * Revalidates the account field whenever it gains or loses focus and refreshes the pay button
     * when the keyboard's Done action is pressed. Both setters replace any earlier listener, so
     * calling this on every package change does not stack them.
     */
    private void setupListeners() {

        accountInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateField(accountInputLayout);
            }
        });


        amountInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updatePayButton();
                }
                // Returning false leaves the Done action unconsumed, so the default Done handling
                // still runs.
                return false;
            }
        });
    }

    // Appends a "/" separator to the water account number after 2, 4, 7 and 10 digits.
    private final Handler messageHandler = new Handler() {
        // Created with the no-argument constructor while the activity is built on the main thread,
        // so messages run on the UI thread after afterTextChanged returns rather than inside it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Counts digits by removing "/", so "12/34" counts 4 and becomes "12/34/"; counts of
            // 3, 5, 6, 8 and 9 leave the text unchanged, and counts above 10 write the same text
            // back.
            final String inputText = (String) msg.obj;
            // Raised around the rewrite so the watcher ignores the afterTextChanged that setText
            // triggers here.
            ignoreTextChange = true;
            if(inputText.replace("/","").length() == 2){
                accountInputLayout.getEditText().setText(inputText + "/");
            }else if(inputText.replace("/","").length() == 4){
                accountInputLayout.getEditText().setText(inputText + "/");
            }else if(inputText.replace("/","").length() == 7){
                accountInputLayout.getEditText().setText(inputText + "/");
            }else if(inputText.replace("/","").length() == 10 ){
                accountInputLayout.getEditText().setText(inputText + "/");
            }else if(inputText.replace("/","").length() > 10){
                accountInputLayout.getEditText().setText(inputText);
            }
            // Moves the cursor to the end after any rewrite, so typing continues after the
            // inserted separator.
            accountInputLayout.getEditText().setSelection(accountInputLayout.getEditText().length());
            ignoreTextChange = false;
        }
    };

    /**
     * No tab behaviour on this screen.
     */
    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Closes the right-hand drawer; the null check covers calls made before the layout is bound.
     */
    public void closeDrawer() {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.RIGHT);
    }
    /**
     * Closes the drawer whenever a result is delivered through the classic result callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        closeDrawer();
    }
    /**
     * Maps the selected package's type and the given product id to the favourites category code
     * sent as favoritesProductType. Type 2 always gives 5 and type 6 always 19, while types 1, 3,
     * 4 and 5 depend on the id; e.g. type 5 with id 22 gives 17 and type 4 with id 12 gives 0. No
     * package, or any unlisted pair, gives 0.
     */
    private int getProductType(int productId) {
        if (selectedPackage != null) {
            if (selectedPackage.getType() == 3) {

                if (productId == 11) {
                    return 1;
                } else if (productId == 12) {
                    return 2;
                } else if (productId == 13) {
                    return 3;
                } else if (productId == 23) {
                    return 4;
                }

            } else if (selectedPackage.getType() == 2) {
                return 5;
            } else if (selectedPackage.getType() == 1) {
                if (productId == 6) {
                    return 6;
                } else if (productId == 7) {
                    return 7;
                }
            } else if (selectedPackage.getType() == 4) {
                if (productId == 20) {
                    return 13;
                } else if (productId == 13) {
                    return 14;
                }
                else if (productId == 11) {
                    return 15;
                }

            } else if (selectedPackage.getType() == 5) {
                if (productId == 19) {
                    return 16;
                } else if (productId == 11) {
                    return 18;
                }
                else if (productId == 22) {
                    return 17;
                }

            } else if (selectedPackage.getType() == 6) {
                return 19;
            }

        }
        return 0;
    }

    /**
     * Same mapping as getProductType but read from selectedPackage's own product id, and type 6
     * splits by product: 41 gives 19, 40 gives 20 and 39 gives 21. Any other pair gives 0.
     */
    private int getPackageProductType() {
        if (selectedPackage.getType() == 3) {
            if (selectedPackage.getProductId() == 11) {
                return 1;
            } else if (selectedPackage.getProductId() == 12) {
                return 2;
            } else if (selectedPackage.getProductId() == 13) {
                return 3;
            } else if (selectedPackage.getProductId() == 23) {
                return 4;
            }

        } else if (selectedPackage.getType() == 2) {
            return 5;
        } else if (selectedPackage.getType() == 1) {
            if (selectedPackage.getProductId() == 6) {
                return 6;
            } else if (selectedPackage.getProductId() == 7) {
                return 7;
            }
        } else if (selectedPackage.getType() == 4) {
            if (selectedPackage.getProductId() == 20) {
                return 13;
            } else if (selectedPackage.getProductId() == 13) {
                return 14;
            }
            else if (selectedPackage.getProductId() == 11) {
                return 15;
            }

        } else if (selectedPackage.getType() == 5) {
            if (selectedPackage.getProductId() == 19) {
                return 16;
            } else if (selectedPackage.getProductId() == 11) {
                return 18;
            }
            else if (selectedPackage.getProductId() == 22) {
                return 17;
            }

        } else if (selectedPackage.getType() == 6) {
            if (selectedPackage.getProductId() == 41) {
                return 19;
            } else if (selectedPackage.getProductId() == 40) {
                return 20;
            }
            else if (selectedPackage.getProductId() == 39) {
                return 21;
            }

        }
        return 0;
    }

    /**
     * Classifies the typed number, spaces removed, into a telco name via CryptoUtils.getTelcoName
     * and maps the five recognised names, compared case-insensitively, to ids 14 to 18; any other
     * name gives 0.
     */
    public int getTelcoProductId() {
        String telcoName = CryptoUtils.getTelcoName(accountInputLayout.getEditText().getText().toString().replace(" ", ""), preferences);
        if (telcoName.equalsIgnoreCase("Mobitel")) {
            return 14;
        } else if (telcoName.equalsIgnoreCase("Hutch")) {
            return 15;
        } else if (telcoName.equalsIgnoreCase("Airtel")) {
            return 16;
        } else if (telcoName.equalsIgnoreCase("Etisalat")) {
            return 17;
        } else if (telcoName.equalsIgnoreCase("Dialog")) {
            return 18;
        }
        return 0;
    }

    /**
     * Revalidates whenever the keyboard opens or closes, so the pay button also updates when the
     * user dismisses the keyboard without pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isShown) {
        updatePayButton();
    }

    /**
     * Queues GetAllFavouritesJob for the given page with the other arguments fixed; refresh starts
     * the shimmer placeholder, which the completion handler hides. When requiresNetwork is false
     * nothing is queued and no shimmer is shown.
     */
    private void fetchFavourites(int page, boolean refresh) {
        if (requiresNetwork()) {
            if (refresh) {
                favouritesShimmer.setVisibility(View.VISIBLE);
                favouritesShimmer.startShimmer();
            }
            jobManager.addJobInBackground(new GetAllFavouritesJob(page, 2, "", false, 3));
        }
    }

    /**
     * Handles a favourites page on the main thread. A page of exactly 10 replaces the adapter's
     * list, a shorter page is appended to it, so 4 results are added to what is already shown; the
     * empty message then shows only if the adapter holds no items. A failed or null result shows
     * the empty message, and the shimmer is hidden in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray jsonArrayHolder) {
        firstLoad = false;
        if (jsonArrayHolder.getName().equalsIgnoreCase(AppConstants.SUCCESS) && jsonArrayHolder.getArray() != null) {
            if (jsonArrayHolder.getArray().length() == 10) {
                hasMoreFavourites = false;
                int itemCount = favPage;
                favAdapter.setAccounts(jsonArrayHolder.getArray());
                favAdapter.notifyDataSetChanged();
            } else {
                int arrayLength = jsonArrayHolder.getArray().length();
                hasMoreFavourites = true;
                if (arrayLength < 10) {
                    favAdapter.appendAccounts(jsonArrayHolder.getArray());
                    favAdapter.notifyDataSetChanged();
                }
            }
            if (favAdapter.getItemCount() > 0) {
                emptyFavMessage.setVisibility(View.GONE);
            }else {
                emptyFavMessage.setVisibility(View.VISIBLE);
            }
        } else {
            emptyFavMessage.setVisibility(View.VISIBLE);
        }
        favouritesShimmer.setVisibility(View.GONE);
        favouritesShimmer.stopShimmer();

    }

    /**
     * Builds a vertical list with a new FavouriteAdapter and resets paging state; taps on an entry
     * go through handleFavouriteResult, the same path as picks from SelectFavouriteActivity.
     */
    private void setupFavouritesList() {
        favRecyclerView = findViewById(R.id.favRv);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        favPage = 0;
        firstLoad = true;

        favRecyclerView.setLayoutManager(layoutManager);
        favAdapter = new FavouriteAdapter(this);
        favAdapter.setListener(new FavoriteActionListener() {
            @Override
            public void onFavouriteAction(FavouriteSelection selection) {
                handleFavouriteResult(selection);
            }
        });
        favRecyclerView.setAdapter(favAdapter);
    }

    /**
     * On RESULT_OK reads the FavouriteSelection from the DATA extra and handles it exactly like a
     * tap in the list.
     */
    private void onBillPayResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            FavouriteSelection selection = (FavouriteSelection) data.getSerializableExtra("DATA");
            handleFavouriteResult(selection);
        }
    }

    /**
     * Tag 1 fills the form: the selection's JSON becomes prefillData and is applied. Any other tag
     * stores the JSON as the deletion candidate and shows the confirm panel. A null selection or
     * unparsable JSON is caught by the empty catch and changes nothing.
     */
    private void handleFavouriteResult(FavouriteSelection selection) {
        try {
            if (selection.getTag() == 1) {
                if (selection.getObject() != null) {
                    prefillData = new JSONObject(selection.getObject());
                    Log.d(TAG, "itemSelected: " + prefillData);
                    prefillFromIntent();
                    itemSelected = true;
                }
            } else {
                selectedItemData = new JSONObject(selection.getObject());
                showFavourites(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the form from a favourite: a non-empty DATA string on the launch intent replaces
     * prefillData, then productType, productId and accountNumber are read, the account text is set
     * and the matching package chosen before labels and the button are refreshed. With no
     * prefillData nothing in the form changes.
     */
    private void prefillFromIntent() {
        if (getIntent().getExtras() != null) {
            if (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase(""))
                try {
                    prefillData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                } catch (Exception ex) {

                }
        }
        try {
            if (prefillData != null) {
                Log.d(TAG, "favoritesData1: " + prefillData);
                // A missing key throws JSONException, which is logged below; when productType is
                // absent the form is left untouched.
                int productType = prefillData.getInt("productType");
                int productId = prefillData.getInt("productId");
                String accountNumber = prefillData.getString("accountNumber");

                accountInputLayout.getEditText().setText(accountNumber);
                autoSelectBillType(productId, productType);
                // Besides labels, this clears the favourites adapter and resets paging.
                updateBillTypeUi();
                updatePayButton();
            }
        } catch (Exception ex) {
            Log.d(TAG, "favouritesAutoPickException: " + ex.getMessage());
        }

        // DATA is removed so later calls, after packages reload or a favourite is picked, use
        // prefillData instead of reapplying the launch data.
        if (getIntent().hasExtra("DATA")) {
            getIntent().removeExtra("DATA");
        }
    }

    /**
     * Handles DeleteFavoritesJob completion: hides the indicator that fetchBillDetails showed,
     * then on success clears the list and reloads page 0 with the shimmer; any other text shows
     * the default error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue data) {
        hideLoading();
        if (data.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favAdapter.clearAccounts();
            favPage = 0;
            hasMoreFavourites = false;
            fetchFavourites(0, true);
        } else {
            showSnackbar(amountInputLayout, getString(R.string.default_error_message));
        }
    }
    /**
     * Picks selectedPackage from packages: productType 6 matches by product id, productTypes 8 to
     * 12 take the synthetic item with record id -99, and any other productType takes the item
     * whose utility type equals it. The first match wins and no match leaves the previous
     * selection; e.g. productType 10 selects the -99 entry whatever productId holds.
     */
    private void autoSelectBillType(int productId, int productType) {
        Log.d(TAG, "autoSelectSubCatTypeForId1: " + productId);
        Log.d(TAG, "autoSelectSubCatTypeForId2: " + productType);
        Log.d(TAG, "autoSelectSubCatTypeForId3: " + packages.size());

        if (productType == 6) {
            for (Product item : packages) {
                if (item.getProductId() == productId) {
                    selectedPackage = item;
                    break;
                }
            }
        } else {
            for (Product item : packages) {
                if (productType == 8 || productType == 9 || productType == 11 || productType == 10 || productType == 12) {
                    if(item.getRecordId() == -99) {
                        selectedPackage = item;
                        break;
                    }
                } else {
                    if(productType == item.getUtilityType()) {
                        selectedPackage = item;
                        break;
                    }
                }
            }
        }
        // Called for its side effect of refreshing both error rows; the result is not used.
        validateInputs();
        // Installs the filters for the newly chosen package; the account text was already set by
        // prefillFromIntent.
        configureInputFilters();
    }


    /**
     * True swaps the list for the delete-confirmation panel after 170 ms; false swaps back at
     * once. A false call made inside those 170 ms is undone when the delayed runnable fires.
     */
    private void showFavourites(boolean show){
        if(show){
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    favRecyclerView.setVisibility(View.GONE);
                    removeFavoritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        }else
        {
            favRecyclerView.setVisibility(View.VISIBLE);
            removeFavoritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Queues DeleteFavoritesJob for the favourite id with the loading indicator shown; completion
     * arrives in onRemoveBillFavouriteWebJobCompletedEvent, which hides it. When requiresNetwork
     * is false only a snackbar appears.
     */
    private void fetchBillDetails(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteFavoritesJob(id));
        } else {
            showSnackbar(amountInputLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onDrawerClicked() {
        // Opens from the right, the same side closeDrawer uses.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        preferences.getString("in_app_notifications", "");
    }

    /**
     * Leaves the screen: when launched from splash it opens DashboardActivity, otherwise it
     * returns RESULT_OK to the caller; either way the activity finishes.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        if (fromSplash) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Registers for job events while visible; the catch absorbs the exception EventBus throws when
     * the same subscriber is registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try{
            EventBus.getDefault().register(this);
        }catch (Throwable t){}
    }

    @Override
    public void onStop() {
        // Unregisters so events posted while stopped are not delivered here; a job finishing in
        // that window has its result missed.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Same exit rule as onBackPressed: dashboard when launched from splash, otherwise RESULT_OK,
     * then finish.
     */
    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        if (fromSplash) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

}

/*
 * Runs the mobile top-up screen: it builds a package catalog from cached products, lets the user
 * pick a number, a package and saved favourites, and then starts payment. onCreate wires the views
 * and starts two jobs: a PackagesJob, whose result arrives in onGetAllProductsWebJobCompletedEvent
 * and triggers loadPackages, and a GetAllFavouritesJob, whose result fills the favourites adapter.
 * loadPackages reads the "ALL_PRODUCTS" preference into packageCatalog and tries to preselect the
 * latest reload. The number field's watcher, favourite selection and package selection all feed
 * the shared selectedPackage field. updatePayButtonState enables Pay only when both the number and
 * selectedPackage are valid.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetAllFavouritesJob;
import app.jobs.PackagesJob;
import app.jobs.RemoveFavouriteReloadJob;
import app.jobs.WalletBalanceJob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ReloadFavouriteAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.CustomValueReloadDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.events.CouponHolder;
import app.events.CountedJsonArray;
import app.events.NamedJsonArray;
import app.events.StringWrapper;
import app.listeners.FavoriteActionListener;
import app.model.AccountInfo;
import app.model.CategoryList;
import app.model.FavouriteSelection;
import app.model.ItemInfo;
import app.model.ProfileUpdate;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.text.SpacingTextWatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewTopUpActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener, CustomValueReloadDialog.ReloadListener {

    private static final String TAG = NewTopUpActivity.class.getSimpleName();

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    /**
     * The result of SelectPackageActivity is handled by onPackageSelected, which replaces
     * selectedPackage when the result is RESULT_OK.
     */
    ActivityResultLauncher<Intent> packageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPackageSelected(result));

    /**
     * The payment screen's result is handed to a static no-op, so returning from
     * TopUpAndBillPaymentActivity changes no state here.
     */
    ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPackageResultIgnored(result));

    /**
     * SelectFavouriteActivity returns a FavouriteSelection, which onFavouriteSelected stores in
     * selectedFavourite before applying it; while that field is non-null, the number watcher skips
     * its package reload.
     */
    ActivityResultLauncher<Intent> favouriteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onFavouriteSelected(result));

    private CustomFontButton payButton;
    private ProgressBar progressBar;
    private TextInputLayout mobileNumberLayout;
    private LinearLayout errorLayout;
    /**
     * This stays null until a loadPackages run completes without an exception. Its items hold the
     * data packages and its selected items hold the voice packages.
     */
    private CategoryList packageCatalog ;
    /**
     * The package that Pay will charge for. Its key is the amount in hundredths, so "50000" is
     * shown as 500. An order of -1 marks a custom-value package built in autoSelectLatestReload.
     */
    private ItemInfo selectedPackage = null;
    private AppCompatImageView arrowImage;
    private RelativeLayout packagesLayout;
    private CustomFontTextView amountText, typeText, emptyFavouritesText;
    private LinearLayout searchClicker;
    /**
     * It is non-null only between onFavouriteSelected and the end of applySavedFavourite. The
     * number text watcher checks it to avoid reloading packages while a favourite's number is
     * written into the field.
     */
    private FavouriteSelection selectedFavourite;
    private CustomFontEditText searchInput;
    private RecyclerView favouritesRecyclerView;
    private ShimmerFrameLayout favouritesShimmer;
    private RelativeLayout removeFavoritesLayout;
    private ReloadFavouriteAdapter favouritesAdapter;
    private LinearLayoutManager layoutManager;
    private List<ItemInfo> packageList = new ArrayList<>();
    /**
     * This is the page passed to GetAllFavouritesJob. It is reset to 0 on create and after a
     * favourite is removed.
     */
    private int pageIndex = 0;
    private boolean favouritesLoading = true;
    /**
     * The favourites result handler sets this to true when a page does not hold exactly 10
     * entries.
     */
    private boolean hasMoreFavourites = false;
    private CustomFontButton accountAlertCancelButton, accountAlertConfirmButton;
    /**
     * A type-2 favourite's JSON is stored here so the confirm button can read its "id" and remove
     * it.
     */
    private JSONObject savedFavourite = null;
    /**
     * Only applySavedFavourite sets this, to true, when a saved top-up is applied. It is reported
     * as "isFavorite" in both add-to-cart analytics events.
     */
    private boolean isFavourite = false;
    private String pendingMobileNumber = "";
    /**
     * This is read from the "fromSplash" intent extra. When true, going back opens
     * DashboardActivity instead of setting a result.
     */
    private boolean fromSplash = false;
    /**
     * Holds the package id read from a type-1 favourite's "lastReloadedPackageId"; -1 leaves no
     * package picked.
     */
    private int lastReloadedPackageId;
    /**
     * Receives push intents. A media dialog may be shown first. Then a blue banner is anchored to
     * the mobile number field, with a ProfileUpdate's address or an AccountInfo's account name as
     * its text.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPushMediaDialog(intent);

            // The "push_intent_data" extra may hold either model type; any other type, or no
            // extra, shows no banner.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(mobileNumberLayout.getEditText(), NewTopUpActivity.this, NotificationHelper.TYPE_DEFAULT, update.getAddress(), NotificationHelper.TYPE_DEFAULT);


                    // The banner's colour is set after NotificationHelper.make, and show is called last, so
                    // the message and the colour are both in place before it appears.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(mobileNumberLayout.getEditText(), NewTopUpActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);


                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_topup);

        Log.d(TAG, "onCreate");
        // The extra is read only when present, so fromSplash keeps its default of false otherwise.
        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        searchInput = findViewById(R.id.etSearch);
        favouritesShimmer = findViewById(R.id.shimmerFavourites);
        searchClicker = findViewById(R.id.llSearchClicker);
        searchClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE 1 is passed to the favourite picker, whose FavouriteSelection comes back
                // through favouriteLauncher.
                Intent intent = new Intent(NewTopUpActivity.this, SelectFavouriteActivity.class);
                intent.putExtra("TYPE", 1);
                favouriteLauncher.launch(intent);
                CryptoUtils.hideKeyboard(NewTopUpActivity.this);
            }
        });

        progressBar = findViewById(R.id.pbBankAccount);
        arrowImage = findViewById(R.id.ivArrow);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer menu fragment is put in container_view without a back-stack entry, and then
        // the drawer views are set up.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        packagesLayout = findViewById(R.id.rlPackages);
        packagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTopUpActivity.this, SelectPackageActivity.class);
                // VOICE gets the catalog's selected items (voice packages) and DATA gets its items
                // (data packages), matching how loadPackages fills them. The current
                // selectedPackage is sent so the picker can see it.
                if (packageCatalog == null) {
                    return;
                }
                intent.putExtra("VOICE", packageCatalog.getSelectedItems());
                intent.putExtra("DATA", packageCatalog.getItems());
                intent.putExtra("PACKAGE", selectedPackage);
                packageLauncher.launch(intent);
                CryptoUtils.hideKeyboard(NewTopUpActivity.this);
            }
        });

        typeText = findViewById(R.id.tvType);
        amountText = findViewById(R.id.tvAmount);

        payButton = findViewById(R.id.btnPay);
        mobileNumberLayout = findViewById(R.id.tilEtMobileNumber);
        errorLayout = findViewById(R.id.llError1);

        favouritesRecyclerView = findViewById(R.id.favRv);
        emptyFavouritesText = findViewById(R.id.tvEmptyFavMessage);
        emptyFavouritesText.setVisibility(View.GONE);
        removeFavoritesLayout = findViewById(R.id.rlRemoveFavorites);


        accountAlertCancelButton = findViewById(R.id.btnAccountAlertCancel);
        accountAlertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        // With no item animator, list refreshes after clear and appendItems happen without
        // change animations.
        favouritesRecyclerView.setItemAnimator(null);

        // Cancel hides the removal prompt and shows the favourites list again without removing
        // anything.
        accountAlertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavouritesVisible(false);
            }
        });

        // Confirm restores the list first, then removes the favourite whose id was stored in
        // savedFavourite by a type-2 selection. A missing "id" is only printed.
        accountAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavouritesVisible(false);

                try {
                    removeFavourite(savedFavourite.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);


        // Pay checks the number again at click time, independent of the button's enabled state,
        // before it builds the payment intent.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Spaces inserted by the spacing watcher are stripped, so "077 123 4567" is
                // checked as "0771234567".
                String mobileNumber = mobileNumberLayout.getEditText().getText().toString().replace(" ", "");

                if (!CryptoUtils.isValidMobileNumber(mobileNumber)) {
                    mobileNumberLayout.getEditText().setError(getString(R.string.invalid_mobile_number));
                } else {
                    // With a valid number but no package, the click does nothing and shows no
                    // message.
                    if (selectedPackage == null) {
                        return;
                    }

                    Intent intent = new Intent(NewTopUpActivity.this, TopUpAndBillPaymentActivity.class);
                    // The key is in hundredths and is formatted with no decimals: key "50000"
                    // gives 50000/100 = 500.0, sent as "500".
                    intent.putExtra("AMOUNT", String.format(Locale.ENGLISH, "%.0f", Double.parseDouble(selectedPackage.getKey()) / 100));
                    intent.putExtra("ACCOUNT_NUMBER", mobileNumber);
                    intent.putExtra("PRODUCT_ID", selectedPackage.getOrder());
                    intent.putExtra("PRODUCT_TYPE", "1");
                    intent.putExtra("PAYMENT_TYPE", "1");
                    paymentLauncher.launch(intent);

                    // The analytics event is built after the payment screen is launched, and any
                    // exception from it is swallowed, so tracking failures never block the payment
                    // flow.
                    try {
                        new AnalyticsEvent("BRANCH_STANDARD_EVENT.ADD_TO_CART")
                                .addProperty("Telco", CryptoUtils.getTelcoName(mobileNumber, preferences))
                                .addProperty("Value", String.format(Locale.ENGLISH, "%.0f", Double.parseDouble(selectedPackage.getKey()) / 100))
                                .addProperty("isCustomValue", CryptoUtils.toYesNo(false))
                                .addProperty("isFavorite", CryptoUtils.toYesNo(isFavourite))
                                .logEvent(NewTopUpActivity.this);
                    } catch (Exception ignored) {
                    }
                }

            }
        });


        // Paging state is reset before the first favourites request so that request asks for page
        // 0.
        pageIndex = 0;
        favouritesLoading = true;
        favouritesRecyclerView.setLayoutManager(layoutManager);
        favouritesAdapter = new ReloadFavouriteAdapter(this);

        // Tapping a favourite in the list applies it directly. selectedFavourite is not set on
        // this path, so number changes made while applying it run the watcher's package reload.
        favouritesAdapter.setActionListener(new FavoriteActionListener() {

            @Override
            public void onFavouriteAction(FavouriteSelection sel) {
                applySavedFavourite(sel);
            }
        });

        favouritesRecyclerView.setAdapter(favouritesAdapter);
        // Every keyboard show or hide runs updatePayButtonState through
        // onKeyboardVisibilityChanged.
        setKeyboardVisibilityListener(NewTopUpActivity.this);

        // The number input is set up before the packages load. A number prefilled here fires the
        // watcher, which runs loadPackages from whatever products are already cached, before the
        // PackagesJob result arrives.
        setupMobileNumberInput();
        setFavouritesVisible(false);
        loadAllPackages();
        loadFavourites(pageIndex);
        updatePayButtonState();

    }


    /**
     * Only queues a WalletBalanceJob; onActivityResult calls it after every result delivered
     * there.
     */
    private void fetchUnreadCount() {
        jobManager.addJobInBackground(new WalletBalanceJob());
    }

    /**
     * Configures the number field: phone keyboard, a character filter plus a 12-character cap, a
     * spacing watcher with " " at positions 3 and 6, and a second watcher that refreshes packages
     * and Pay. It then prefills the number.
     */
    private void setupMobileNumberInput() {
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));

        mobileNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.d(TAG, "onTextChanged1: " + mobileNumberLayout.getEditText().getText());
                // The watcher runs only when no favourite is being applied from
                // onFavouriteSelected, so its loadPackages call cannot clear the package that the
                // favourite is about to pick.
                if (selectedFavourite == null) {
                    onNumberChanged();
                    updatePayButtonState();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        String countryCode = preferences.getString(AppConstants.COUNTRY_CODE, "");

        // An ACCOUNT_NUMBER extra wins over the stored user number. The stored number is used only
        // when the saved country code is "+94"; otherwise the field is left as it is.
        if (!(getIntent().hasExtra("ACCOUNT_NUMBER"))) {
            if (countryCode.equalsIgnoreCase("+94"))

                mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(mobileNumber));
        } else {
            mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(getIntent().getStringExtra("ACCOUNT_NUMBER")));
            // The extra is removed after use, so later reads of this intent fall back to the
            // stored number.
            getIntent().removeExtra("ACCOUNT_NUMBER");
        }

        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Validation runs on both gaining and losing focus, so the error display updates
                // whenever the field is entered or left.
                validateMobileNumber(mobileNumberLayout);
            }
        });

        // Returning false lets the keyboard go on handling the action after Pay is refreshed.
        mobileNumberLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updatePayButtonState();
            }
            return false;
        });

    }


    /**
     * The argument maps inversely to the list. true hides the favourites list and shows the
     * removal prompt after a 170 ms delay on the main looper. false shows the list and hides the
     * prompt right away.
     */
    private void setFavouritesVisible(boolean visible) {

        if (visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    favouritesRecyclerView.setVisibility(View.GONE);
                    removeFavoritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            favouritesRecyclerView.setVisibility(View.VISIBLE);
            removeFavoritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This pair swaps the arrow and the progress bar in the package row. Loading shows the
     * progress bar and the idle state shows the arrow.
     */
    private void showProductsLoading() {
        arrowImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showArrowHideProgress() {
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * It uses the raw field text, spaces included, so three typed digits are enough. Below that,
     * the package is cleared and the package row is disabled. At three or more, packages are
     * rebuilt for the number. The labels are always refreshed afterwards.
     */
    private void onNumberChanged() {

        if (mobileNumberLayout.getEditText().getText().toString().length() >= 3) {

            loadPackages();
            arrowImage.setVisibility(View.VISIBLE);
            packagesLayout.setEnabled(true);
        } else {
            selectedPackage = null;
            arrowImage.setVisibility(View.GONE);
            packagesLayout.setEnabled(false);
        }
        updateSelectedPackageLabels();
    }


    /**
     * The amount label uses integer division of the key, so "50050" shows 500. Order -1 is
     * labelled as a custom value, note "2" as voice, and any other note as data.
     */
    private void updateSelectedPackageLabels() {
        if (selectedPackage != null) {
            Log.d(TAG, "updateSelectedPackageData1: " + selectedPackage.getKey());
            amountText.setText(getString(R.string.lkr) + " " + (Integer.parseInt(selectedPackage.getKey()) / 100));

            if (selectedPackage.getOrder() == -1) {
                typeText.setText(getString(R.string.custom_value));
            } else {
                typeText.setText(getString(selectedPackage.getNote().equalsIgnoreCase("2") ? R.string.voice : R.string.data));
            }
        } else {
            // This branch logs the null selection and restores the placeholder texts.
            Log.d(TAG, "updateSelectedPackageData2: " + selectedPackage);
            amountText.setText(getString(R.string.select_package));
            typeText.setText(getString(R.string.data_or_voice));
        }
    }

    /**
     * It swaps the background drawable as well as the enabled flag, so the Pay button looks active
     * only when isFormValid passes.
     */
    private void updatePayButtonState() {

        if (isFormValid()) {
            payButton.setEnabled(true);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            payButton.setEnabled(false);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));

        }
    }

    /**
     * Both a valid number and a chosen package are needed. The number check also updates the
     * on-screen error as a side effect.
     */
    private boolean isFormValid() {

        if (!validateMobileNumber(mobileNumberLayout)) return false;
        if (selectedPackage == null) return false;
        return true;
    }

    /**
     * Only the mobile number layout is checked; any other input returns true. An empty field
     * clears the error message but still returns false, so an empty field disables Pay without
     * showing an error.
     */
    private boolean validateMobileNumber(TextInputLayout input) {

        if (input == mobileNumberLayout) {

            if (!CryptoUtils.isValidMobileNumber(input.getEditText().getText().toString())) {

                if (input.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(input, null, errorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(input, getString(R.string.invalid_mobile_number), errorLayout, NewTopUpActivity.this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(input, null, errorLayout, NewTopUpActivity.this);
            }
        }

        return true;
    }

    /**
     * On RESULT_OK the returned "DATA" item becomes the selection, and then the labels and Pay are
     * refreshed. Any other result leaves the previous package in place.
     */
    private void onPackageSelected(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            selectedPackage = (ItemInfo) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectedPackage: " + selectedPackage.getKey());
            updateSelectedPackageLabels();
            updatePayButtonState();
        }
    }

    private static void onPackageResultIgnored(ActivityResult result) {
    }

    /**
     * Setting selectedFavourite before applying the favourite keeps the number watcher from
     * reloading packages while the number is written. applySavedFavourite clears it afterwards.
     */
    private void onFavouriteSelected(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            selectedFavourite = (FavouriteSelection) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectedEvent: " + selectedFavourite.getObject());
            applySavedFavourite(selectedFavourite);
        }

    }

    /**
     * A type-1 selection fills in a saved top-up: it sets the number and picks its last package. A
     * type-2 selection stores the favourite and shows the removal prompt. selectedFavourite is
     * cleared at the end either way, even on a JSON error.
     */
    private void applySavedFavourite(FavouriteSelection sel) {
        Log.d(TAG, "processSelectedFavourite: " + sel.getTag());

        if (sel.getObject() != null) {

            try {

                if (sel.getTag() == 1) {

                    JSONObject savedTopup = new JSONObject(sel.getObject());
                    // Both "lastReloadedPackageId" and "mobileNumber" are required. If either is
                    // missing, the JSONException skips the rest of this branch.
                    lastReloadedPackageId = savedTopup.getInt("lastReloadedPackageId");
                    final String mobileNumber = savedTopup.getString("mobileNumber");

                    Log.d(TAG, "savedTopup lastReloadedPackageId: " + lastReloadedPackageId);
                    Log.d(TAG, "savedTopup mobileNumber: " + mobileNumber);
                    Log.d(TAG, "savedTopup object: " + savedTopup);


                    isFavourite = true;

                    // The operator is compared only when the stripped number has more than three
                    // digits. Shorter numbers are just written to the field and the packages are
                    // rebuilt.
                    if (mobileNumber.replace(" ", "").length() > 3) {

                        Log.d(TAG, "savedTopup2: " + savedTopup);

                        final String oldOperator = CryptoUtils.getTelcoName(mobileNumberLayout.getEditText().getText().toString().replace(" ", ""), preferences);
                        // The saved package is picked when the operator of the number currently
                        // entered equals the operator of the saved number, or is one of the three listed
                        // names. Otherwise the packages are rebuilt for the number and no saved
                        // package is picked.
                        if (oldOperator.equalsIgnoreCase(CryptoUtils.getTelcoName(mobileNumber, preferences))
                                || oldOperator.equalsIgnoreCase("DialogTV")
                                || oldOperator.equalsIgnoreCase("MobitelCustomOnly")
                                || oldOperator.equalsIgnoreCase("DialogCustomOnly")) {

                            Log.d(TAG, "savedTopup3: " + savedTopup);

                            // setText comes before autoPickPackageForId. Any reload the watcher
                            // triggers from setText then runs first, and the saved package picked
                            // afterwards is not cleared by it.
                            mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(mobileNumber));

                            autoPickPackageForId(lastReloadedPackageId);
                            updateSelectedPackageLabels();
                            updatePayButtonState();
                        } else {
                            mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(mobileNumber));
                            loadPackages();
                        }
                    } else {
                        mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(mobileNumber));
                        loadPackages();
                    }

                    validateMobileNumber(mobileNumberLayout);
                    // The favourites list scrolls so the chosen entry is centred, using the
                    // position carried in the selection.
                    scrollFavouritesTo(layoutManager, favouritesRecyclerView, sel.getPosition());

                } else if (sel.getTag() == 2) {
                    savedFavourite = new JSONObject(sel.getObject());
                    setFavouritesVisible(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        selectedFavourite = null;
    }

    /**
     * Nothing scrolls when createSmoothScroller returns null. Otherwise the target position is
     * given to the custom scroller and the scroll is started through the layout manager.
     */
    public void scrollFavouritesTo(LinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {

        RecyclerView.SmoothScroller smoothScroller = createSmoothScroller(recyclerView, layoutManager);

        if (smoothScroller != null) {
            smoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Returns null unless the layout manager implements ScrollVectorProvider, which
     * LinearLayoutManager does. The returned scroller centres the target instead of stopping at an
     * edge.
     */
    private LinearSmoothScroller createSmoothScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                // When the target view is laid out, its offsets from centre become the remaining
                // scroll. The action is updated only when the duration computed from the larger of
                // |dx| and |dy| is positive, so a target already centred gets no update.
                int[] snapDistances = calculateSnapOffsets(layoutManager, targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Scroll speed scales with screen density. At 480 dpi this gives 120/480 = 0.25 ms
                // per pixel, so a 400 px move takes about 100 ms.
                return 120f / displayMetrics.densityDpi;
            }
        };
    }

    /**
     * Returns {dx, dy}. Each entry stays 0 unless the matching check on the layout manager passes,
     * so only the axes that pass get an offset.
     */
    private int[] calculateSnapOffsets(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = calculateDistanceToCenter(layoutManager, targetView, OrientationHelper.createHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = calculateDistanceToCenter(layoutManager, targetView, OrientationHelper.createVerticalHelper(layoutManager));
        }
        return out;
    }

    /**
     * The result is the child's start plus half its size, minus the container value. For example,
     * start 100, size 60 and container value 200 give 100 + 30 - 200 = -70, which scrolls 70 px
     * the other way. The container value comes from one of two helper formulas, chosen by a check
     * on the layout manager.
     */
    private int calculateDistanceToCenter(RecyclerView.LayoutManager layoutManager, View child, OrientationHelper helper) {
        int childStart = helper.getDecoratedStart(child);
        int childMeasure = helper.getDecoratedMeasurement(child);
        int container;
        if (layoutManager.getClipToPadding()) {
            container = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            container = helper.getEnd() / 2;
        }
        return childStart + (childMeasure / 2) - container;
    }

    /**
     * The removal runs only online. The loading indicator stays up until
     * onRemoveFavouriteReloadWebJobCompletedEvent hides it. Offline, a snackbar is shown and
     * nothing is queued.
     */
    private void removeFavourite(int id) {

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveFavouriteReloadJob(id));
        } else {
            showSnackbar(mobileNumberLayout, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Any exception while building or committing the transaction is printed and swallowed, so a
     * failed drawer fragment swap does not stop onCreate.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String fragmentTag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(fragmentTag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Offline calls do nothing at all, not even showing the shimmer. Online, the current search
     * text is sent with the page, and the shimmer runs until the favourites result handler stops
     * it.
     */
    private void loadFavourites(int pageIndex) {

        if (requiresNetwork()) {
            favouritesShimmer.setVisibility(View.VISIBLE);
            favouritesShimmer.startShimmer();
            jobManager.addJobInBackground(new GetAllFavouritesJob(pageIndex, 1, searchInput.getText().toString(), false, 3));
        }
    }

    /**
     * Requests all packages, or shows an error dialog when offline.
     */
    public void loadAllPackages() {
        Log.d(TAG, "getAllPackages: ");
        if (requiresNetwork()) {
            showProductsLoading();
            jobManager.addJobInBackground(new PackagesJob(0, 0));
        } else {
            // The arrow is restored here because no job will arrive later to swap the progress bar
            // back.
            showArrowHideProgress();
            showErrorDialog(NewTopUpActivity.this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updatePayButtonState();
    }

    /**
     * Back goes to DashboardActivity when the screen was opened from the splash screen. Otherwise
     * it returns RESULT_OK to the caller. The activity finishes in both cases; onBackClicked
     * repeats the same logic.
     */
    @Override
    public void onBackPressed() {
        if (fromSplash) {
            Intent i = new Intent(this, DashboardActivity.class);
            startActivity(i);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    public void onSearchDismissed() {
    }

    /**
     * Rebuilds packageCatalog from the cached "ALL_PRODUCTS" JSON, filtered by the current number.
     * If the cache is empty, new JSONArray("") throws, the catch only prints it, and the old
     * catalog stays. hideLoading runs at the end in every case.
     */
    public void loadPackages() {

        String mobileNumber = mobileNumberLayout.getEditText().getText().toString().replace(" ", "");
        // The stripped number is normalised, and the catalog filter below compares company names
        // against that normalised value.
        mobileNumber = CryptoUtils.getTelcoName(mobileNumber, preferences);

        try {
            String jsonData = preferences.getString("ALL_PRODUCTS", "");
            JSONArray jsonArray = new JSONArray(jsonData);
            ArrayList<ItemInfo> dataPackageCatalogItems = new ArrayList<>();
            ArrayList<ItemInfo> voicePackageCatalogItems = new ArrayList<>();

            // The selection is cleared only for a non-empty number. autoSelectLatestReload may
            // then set it again.
            if (!(mobileNumber.equalsIgnoreCase(""))) {
                selectedPackage = null;
            }

            CategoryList packageCatalog = new CategoryList();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                String title = jsonObject.getString("productName");
                String subtitle = jsonObject.getString("productName");
                String hint = jsonObject.getString("productName");
                String amount = jsonObject.getString("amountInPoints");
                String type = jsonObject.getString("productType");
                String bgImage = "";

                if (jsonObject.has("backgroundImage")) {
                    // A background image that is an empty string or the literal text "null" is
                    // stored as "" instead.
                    if (jsonObject.getString("backgroundImage").length() > 0 && !jsonObject.getString("backgroundImage").equals("null")) {
                        bgImage = jsonObject.getString("backgroundImage");
                    }
                }

                // Products of type "3" are left out of both lists entirely.
                if (!type.equals("3")) {

                    JSONObject companyObject = null;
                    // The company is read only when the key exists and is not JSON null, so
                    // entries without a company keep a null company name.
                    if (!jsonObject.isNull("company"))
                        if (jsonObject.has("company"))
                            companyObject = jsonObject.getJSONObject("company");

                    ItemInfo packageCatalogItem = new ItemInfo();
                    packageCatalogItem.setOrder(id);
                    packageCatalogItem.setTitle(title);
                    packageCatalogItem.setSubtitle(subtitle);
                    packageCatalogItem.setHint(hint);
                    packageCatalogItem.setKey(amount);
                    packageCatalogItem.setNote(type);
                    packageCatalogItem.setValue(bgImage);

                    if (companyObject != null) {
                        packageCatalogItem.setCode(companyObject.getString("companyName"));
                        packageCatalogItem.setCode(companyObject.getString("companyName"));
                    }


                    // Type "1" goes to the data list and every other kept type goes to the voice
                    // list. In both cases an item is kept only when it has no company name or its
                    // company name equals the normalised number, ignoring case.
                    if (packageCatalogItem.getNote().equalsIgnoreCase("1")) {
                        if ((packageCatalogItem.getCode() == null) || packageCatalogItem.getCode().equalsIgnoreCase(mobileNumber))
                            dataPackageCatalogItems.add(packageCatalogItem);
                    } else {
                        if ((packageCatalogItem.getCode() == null) || packageCatalogItem.getCode().equalsIgnoreCase(mobileNumber))
                            voicePackageCatalogItems.add(packageCatalogItem);
                    }

                }
            }

            packageCatalog.setItems(dataPackageCatalogItems);
            packageCatalog.setSelectedItems(voicePackageCatalogItems);
            packageCatalog.setPageIndex(1);
            packageCatalog.setPageSize(1);

            // The catalog is published only after the loop finishes, so an exception part-way
            // leaves the previous catalog in place.
            this.packageCatalog = packageCatalog;

            autoSelectLatestReload();

            updateSelectedPackageLabels(); // force UI refresh

        } catch (Exception e) {
            e.printStackTrace();
        }

        hideLoading();
    }


    /**
     * Selects the package of the latest reload stored in preferences, if one exists. Any exception, such
     * as a missing "productId", is only logged, and selectedPackage stays as it was.
     */
    private void autoSelectLatestReload() {
        try {
            Log.d(TAG, "latestReload0: ");
            JSONObject latestReload = CryptoUtils.getLatestReload(preferences);
            Log.d(TAG, "latestReload01: " + latestReload);

            if (latestReload == null) return;
            Log.d(TAG, "latestReload1: " + latestReload);

            int productId = latestReload.getInt("productId");

            if (productId != -1) {
                // Search dataset
                for (ItemInfo item : packageCatalog.getItems()) {

                    if (productId == item.getOrder()) {
                        selectedPackage = item;
                        break;
                    }
                }

                for (ItemInfo item : packageCatalog.getSelectedItemList()) {

                    if (productId == item.getOrder()) {
                        selectedPackage = item;
                        return;
                    }
                }
            } else {
                Log.d(TAG, "latestReload2: " + latestReload);
                // Custom package
                ItemInfo custom = new ItemInfo();
                // A product id of -1 rebuilds the custom package with order -1, the value that
                // updateSelectedPackageLabels shows as a custom value.
                custom.setOrder(-1); // custom product id
                custom.setTitle(getString(R.string.custom_value));

                custom.setSubtitle(getString(R.string.custom_value));

                custom.setHint(getString(R.string.custom_value)
                );

                // amount stored in reload = 500 (means 500.00)
                custom.setKey(latestReload.getString("amount") + "00");
                // Note "2" makes updateSelectedPackageLabels treat the custom package as voice
                // when it shows the type.
                custom.setNote("2");

                selectedPackage = custom;
            }

        } catch (Exception e) {
            Log.d(TAG, "autoSelectLatestReload exception: " + e.getMessage());
        }
    }

    /**
     * Picks the package with the given id from the current catalog. The selection is cleared
     * first, so -1 or an unknown id leaves no package. Data items are searched before voice items,
     * and the first match wins. packageCatalog must already be built, since it is read without a
     * null check.
     */
    private void autoPickPackageForId(int productId) {

        Log.d(TAG, "autoPickPackageForId1: " + productId);
        Log.d(TAG, "autoPickPackageForId2: " + packageCatalog.getItems().size());
        Log.d(TAG, "autoPickPackageForId3: " + packageCatalog.getSelectedItems().size());

        selectedPackage = null;

        if (productId == -1) return;

        // Search in main data list
        for (ItemInfo item : packageCatalog.getItems()) {
            if (productId == item.getOrder()) {
                selectedPackage = item;
                return;
            }
        }

        for (ItemInfo item : packageCatalog.getSelectedItemList()) {
            if (productId == item.getOrder()) {
                selectedPackage = item;
                return;
            }
        }
    }


    @Override
    protected void onPause() {
        // The guarded calls on the default event bus are paired with those in onResume, so the
        // subscriber methods below handle job results only while the screen is in the foreground.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);

        // The event bus call is repeated here without a guard, after the push receiver is
        // unregistered.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any result delivered here queues a WalletBalanceJob, including the one for request code 651
     * started by submitCustomValue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fetchUnreadCount();
    }

    @Override
    public void onBackClicked() {

        if (fromSplash) {
            Intent i = new Intent(this, DashboardActivity.class);
            startActivity(i);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts notifications by splitting the stored text on "\n \n", so "a\n \nb" gives 2. An empty
     * string is checked first and gives 0, because splitting an empty string would give one
     * element. The count is passed into a new DrawerNotificationItem for the drawer view at
     * NOTIFICATION_DRAWER_POSITION.
     */
    @Override
    public void onNotificationsUpdated() {

        String data = preferences.getString("in_app_notifications", "");

        int notificationCount = 0;

        if (data.length() > 0) {
            String[] notificationArray = data.split("\n \n");
            notificationCount = notificationArray.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    /**
     * Only action 8 shows the media dialog, whose push data is an AccountInfo; action 7 carries a
     * ProfileUpdate, which the receiver shows as its banner.
     * IllegalStateException from showing the dialog, as when state is already saved, is only
     * printed.
     */
    private void showPushMediaDialog(Intent intent) {

        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }

        if (action == 8) {

            try {
                FragmentManager fm = getSupportFragmentManager();
                InAppNotificationDialog dialog = InAppNotificationDialog.newInstance((AccountInfo) intent.getSerializableExtra("push_intent_data"));
                dialog.show(fm, "fragment_in_app_media");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * hideLoading always runs first, ending the indicator started by removeFavourite. On success
     * the list is cleared and page 0 is fetched again with paging reset. Any other status shows
     * the default error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFavouriteReloadWebJobCompletedEvent(StringWrapper stringHolder) {
        hideLoading();

        if (stringHolder.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouritesAdapter.clear();
            pageIndex = 0;
            hasMoreFavourites = false;
            loadFavourites(pageIndex);
        } else
            showSnackbar(mobileNumberLayout, getString(R.string.default_error_message));
    }

    /**
     * The arrow is restored whatever the status. On success the catalog is rebuilt from the cache,
     * the labels are updated again and Pay is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllProductsWebJobCompletedEvent(CountedJsonArray arrayInfo) {

        Log.d(TAG, "onGetAllProductsWebJobCompletedEvent1: " + arrayInfo.getArray());
        showArrowHideProgress();

        if (arrayInfo.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadPackages();
            updateSelectedPackageLabels();
            updatePayButtonState();
        } else {
            showSnackbar(mobileNumberLayout.getEditText(), getString(R.string.default_error_message));
        }
    }

    /**
     * A successful page replaces the adapter's items rather than adding to them. hasMoreFavourites
     * becomes true when the page size is not exactly 10, so 10 entries give false and 7 give true.
     * The shimmer is stopped and the empty message is updated even when the job fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray arrayInfo) {
        favouritesLoading = false;
        if (arrayInfo.getName().equalsIgnoreCase(AppConstants.SUCCESS) && arrayInfo.getArray() != null) {

            favouritesAdapter.clear();
            favouritesAdapter.appendItems(arrayInfo.getArray());
            favouritesAdapter.notifyDataSetChanged();
            hasMoreFavourites = arrayInfo.getArray().length() != 10;
        }

        favouritesShimmer.setVisibility(View.GONE);
        favouritesShimmer.stopShimmer();

        updateEmptyFavouritesVisibility();
    }

    /**
     * The empty-favourites message is shown only when the adapter holds no items.
     */
    private void updateEmptyFavouritesVisibility() {
        emptyFavouritesText.setVisibility(favouritesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Used by the custom-value dialog. The entered amount is made absolute and scaled to
     * hundredths on the current selectedPackage, so "-250" becomes key "25000". Then payment
     * starts with request code 651. An invalid number sets an error on the field instead.
     */
    public void submitCustomValue(String amount) {

        String mobileNumber = mobileNumberLayout.getEditText().getText().toString().replace(" ", "");

        if (CryptoUtils.isValidMobileNumber(mobileNumber)) {
            int amountInNumber = Math.abs(Integer.parseInt(amount)) * 100;
            selectedPackage.setKey(amountInNumber + "");

            // commit writes the flag synchronously, so it is saved before PaymentMethodsActivity
            // starts.
            preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", true);
            preferencesEditor.commit();

            Intent intent = new Intent(this, PaymentMethodsActivity.class);
            intent.putExtra("jsonResult", preferences.getString(AppConstants.USER_CARD_DETAILS, null));
            intent.putExtra(AppConstants.PRODUCT_ID, selectedPackage.getOrder());
            intent.putExtra(AppConstants.PAYMENT_TYPE, "1");
            intent.putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, mobileNumber);
            if (selectedPackage != null) {
                intent.putExtra("PRODUCT", selectedPackage);
            }
            startActivityForResult(intent, 651);

            try {
                // This mirrors the Pay button's event but with isCustomValue true. The value is
                // the scaled key divided back by 100, so "25000" is reported as "250". Failures
                // are swallowed.
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.ADD_TO_CART")
                        .addProperty("Telco", CryptoUtils.getTelcoName(mobileNumber, preferences))
                        .addProperty("Value", String.format(Locale.ENGLISH, "%.0f", Double.parseDouble(selectedPackage.getKey()) / 100))
                        .addProperty("isCustomValue", CryptoUtils.toYesNo(true))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(isFavourite))
                        .logEvent(NewTopUpActivity.this);
            } catch (Exception ignored) {
            }

        } else {
            mobileNumberLayout.getEditText().setError(getString(R.string.invalid_mobile_number));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(CouponHolder couponHolder) {
    }

    /**
     * Forwards the dialog's amount string unchanged to submitCustomValue.
     */
    @Override
    public void onAmountEntered(String amount) {
        submitCustomValue(amount);
    }

    /**
     * Cancelling the custom-value dialog calls onSearchDismissed, which does nothing, so no state
     * changes.
     */
    @Override
    public void onReloadCancelled() {
        onSearchDismissed();
    }


}

/*
 * Lets the user choose a mobile number and a reload package, then hands that choice to
 * PaymentMethodsActivity. Products arrive through a PackagesJob whose completion event triggers
 * loadProducts. loadProducts parses the cached product JSON, keeps the products that match the
 * telco category of the typed number, and splits them into two tab lists that each start with a
 * custom-amount entry. Tab clicks, package taps and selectPackage then move the shared
 * selectedIndex, selectedProduct and amount fields together. Saved favourites are fetched page by
 * page through SavedPrepaidNumbersJob and reloaded from page 0 after a removal or after returning
 * from payment.
 */
package com.zenvinix.mobile.activity;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.ReloadAdapter;
import app.adapters.ReloadFavouriteAdapter;
import analytics.AnalyticsEvent;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CustomValueReloadDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.callback.DrawerNotificationItem;
import app.events.CountedJsonArray;
import app.events.CouponHolder;
import app.events.JsonArrayEntryB;
import app.events.StringWrapper;
import app.text.SpacingTextWatcher;
import app.jobs.PackagesJob;
import app.jobs.RemoveFavouriteReloadJob;
import app.jobs.SavedPrepaidNumbersJob;
import app.jobs.WalletBalanceJob;
import app.listeners.AccountListener;
import app.model.AccountInfo;
import app.model.CategoryList;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer, account-action, keyboard-visibility and custom-value callbacks, so the
 * drawer fragment, the package adapter and CustomValueReloadDialog all call back into the same
 * selection state held in these fields.
 */
public class TopUpActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, AccountListener, BaseActivity.KeyboardVisibilityListener, CustomValueReloadDialog.ReloadListener {

    private static final String TAG = TopUpActivity.class.getSimpleName();

    private CustomFontButton payButton, cancelButton, confirmButton;
    private LinearLayout dataButton;
    private LinearLayout voiceButton;
    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private LinearLayout dataDeselectedView;
    private LinearLayout voiceDeselectedView;
    private RelativeLayout dataUnderline;
    private RelativeLayout voiceRl;
    private CustomFontTextView voiceTextView;
    private CustomFontTextView dataTextView;
    private RelativeLayout packagesContainer;
    private CustomFontTextView contactNameTextView;
    private TextInputLayout mobileInputLayout;
    private LinearLayout errorLayout;
    private RecyclerView reloadPackageRecycler;
    private RecyclerView favRecycler;
    private LinearLayoutManager packageLayoutManager;
    private LinearLayoutManager favLayoutManager;
    private RelativeLayout noProductsLayout;
    private RelativeLayout removeFavoritesLayout;
    private CustomFontTextView emptyFavMessage;
    private ReloadAdapter packageAdapter;
    private ReloadFavouriteAdapter favAdapter;
    private LinearLayout editLayout;
    /**
     * Amount string sent as the "amount" extra. The tab handlers and selectPackage divide the
     * product amount by 100 as a double ("15000" gives "150.0"). loadProducts uses integer
     * division ("15050" gives "150"). A custom value is kept exactly as typed.
     */
    private String amount;
    /**
     * Product handed to payment; while null the pay click is ignored and canPay fails.
     * loadProducts resets it to null when it adds the custom entries, and it may point at the
     * shared custom entry, whose key submitCustomValue overwrites.
     */
    private ItemInfo selectedProduct = null;
    /**
     * 1 selects the list of productType "1" items and 2 the list of all other listed types;
     * selectPackage(0) and loadProducts read it to pick which list to show.
     */
    private int selectedTab = 1;
    private List<ItemInfo> productItems = new ArrayList<>();
    /**
     * selectedIndex indexes the current tab list, where index 0 is the custom entry whenever one
     * was added, so the default index 1 is the first real package.
     */
    private int selectedIndex, pendingIndex;
    private CategoryList productList;
    /**
     * When set, loadProducts asks selectPackage for pendingIndex instead of the selected product's
     * order; selectPackage clears both on entry.
     */
    private boolean pendingFlag;
    /**
     * Page number of the next favourites request; reset to 0 before every full reload.
     */
    private int favPosition = 0;
    /**
     * Starts true and is cleared by each favourites response; while true the scroll listener
     * requests no further page.
     */
    private boolean favLoaded = true;
    /**
     * Set once a page returns fewer than 10 entries, marking the last page so scrolling stops
     * asking for more; cleared before a full reload.
     */
    private boolean prepaidNumbersLong = false;
    /**
     * Favourite JSON whose integer "id" the remove-confirm button sends; it must be set before
     * that button is pressed.
     */
    private JSONObject selectedFavorite = null;
    private boolean isFavorite = false;
    private String productIdKey = "";

    /**
     * Handles local push broadcasts. It first lets showPushMediaDialog react to the "action"
     * extra. Then, for a ProfileUpdate or AccountInfo payload, it shows that object's message as a
     * notification anchored to the mobile input, with a blue background.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Show the in-app media dialog when the push asks for it
            showPushMediaDialog(intent);

            // Broadcasts without extras, or without a push_intent_data payload, stop here once the
            // media dialog check has run.
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }

            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                NotificationHelper
                        .getInstance()
                        .make(
                                mobileInputLayout.getEditText(),
                                TopUpActivity.this,
                                NotificationHelper.TYPE_DEFAULT,
                                profileUpdate.getMessage(),
                                NotificationHelper.TYPE_DEFAULT);
                // The background colour is set on the helper's view after showInputNotification
                // and before show, so the notification appears already in blue.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo internetAccountUpdate = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper
                        .getInstance()
                        .make(
                                mobileInputLayout.getEditText(),
                                TopUpActivity.this,
                                NotificationHelper.TYPE_DEFAULT,
                                internetAccountUpdate.getMessage(),
                                NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Only action 8 opens the in-app media dialog; action 7 (a ProfileUpdate) is shown as the
     * receiver's banner, and a missing action extra counts as 0 and does nothing. The payload of
     * action 8 is an AccountInfo.
     */
    private void showPushMediaDialog(Intent intent) {
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }

        switch (action) {
            case 8:
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    InAppNotificationDialog fragment =
                            InAppNotificationDialog.newInstance(
                                    (AccountInfo) intent.getSerializableExtra("push_intent_data"));
                    fragment.show(fm, "fragment_in_app_media");
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screen in this order: drawer, view lookups and click handlers, both recyclers
     * with their adapters, the number field, and then the product and favourites requests.
     * setupMobileInput must run after packageAdapter exists, because filling in the number fires a
     * text watcher that writes to the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Puts the drawer menu fragment into container_view; replaceFragment adds no
        // back stack entry because addStack is false.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        payButton = findViewById(R.id.btnPay);
        dataButton = findViewById(R.id.data_btn);
        voiceButton = findViewById(R.id.voice_btn);
        dataDeselectedView = findViewById(R.id.data_deselected_view);
        voiceDeselectedView = findViewById(R.id.voice_deselected_view);
        dataUnderline = findViewById(R.id.dataUnderline);
        voiceRl = findViewById(R.id.voice_Rl);
        voiceTextView = findViewById(R.id.voice_tv);
        dataTextView = findViewById(R.id.data_tv);
        packagesContainer = findViewById(R.id.packages_container_rl);
        noProductsLayout = findViewById(R.id.no_products_rl);
        contactNameTextView = findViewById(R.id.tvContactName);
        mobileInputLayout = findViewById(R.id.tilEtMobileNumber);
        errorLayout = findViewById(R.id.llError1);
        reloadPackageRecycler = findViewById(R.id.reloadPackageRv);
        favRecycler = findViewById(R.id.favRv);
        emptyFavMessage = findViewById(R.id.tvEmptyFavMessage);
        removeFavoritesLayout = findViewById(R.id.rlRemoveFavorites);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        // With no item animator, clearing and refilling the favourites list redraws it without
        // change animations.
        favRecycler.setItemAnimator(null);
        editLayout = findViewById(R.id.llEdit);
        // Tapping the edit row focuses the number field and opens the soft keyboard on it.
        editLayout.setOnClickListener(view -> {
            mobileInputLayout.getEditText().requestFocus();
            showSoftKeyboard(this, mobileInputLayout.getEditText());
        });
        cancelButton.setOnClickListener(view -> setFavouriteLayoutVisible(false));
        // Hides the confirmation, then asks to remove the favourite by its "id". A favourite
        // without an integer "id" only logs the JSONException and sends nothing.
        confirmButton.setOnClickListener(view -> {
            setFavouriteLayoutVisible(false);
            try {
                requestRemoveFavourite(selectedFavorite.getInt("id"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        });

        // Switches to tab 1 and shows its underline and highlight. If products are loaded and the
        // tab holds more than the custom entry, it shows that list with the tab's stored default
        // index selected.
        dataButton.setOnClickListener(view -> {
            selectedTab = 1;
            dataDeselectedView.setVisibility(View.GONE);
            dataUnderline.setVisibility(View.VISIBLE);
            voiceRl.setVisibility(View.GONE);
            voiceDeselectedView.setVisibility(View.VISIBLE);
            dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            voiceTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));

            // size() <= 1 means at most the custom entry exists, so there is no package to
            // preselect; the tab styling has already changed regardless.
            if (productList == null || productList.getItems().size() <= 1) {
                return;
            }

            selectedIndex = productList.getPageIndex();
            productItems = productList.getItems();
            packageAdapter.setItems(productItems);
            packageAdapter.setSelectedPosition(selectedIndex);
            packageAdapter.notifyDataSetChanged();

            // For the excluded category strings, and for a number with no known category (empty
            // result), the list shows the default highlight. selectedProduct and amount then keep
            // their previous values and no scroll happens.
            String telcoCategory = CryptoUtils.
                    getTelcoName(this.mobileInputLayout.getEditText().getText().toString().
                            replace(" ", ""), preferences);
            if (!telcoCategory.equalsIgnoreCase("") && !telcoCategory.equalsIgnoreCase("DialogTV") &&
                    !telcoCategory.equalsIgnoreCase("MobitelCustomOnly") &&
                    !telcoCategory.equalsIgnoreCase("DialogCustomOnly")) {
                selectedProduct = productList.getItems().get(selectedIndex);
                // Amounts are held in hundredths: "15000" parses to 15000.0 and is stored as
                // "150.0".
                amount = "" + (Double.parseDouble(productList.getItems().get(selectedIndex).getKey()) / 100);
                scrollToPackage(packageLayoutManager, reloadPackageRecycler, selectedIndex);
            }
        });

        // Same steps as the tab 1 handler, applied to the voice list, except that it also clears
        // the IS_CUSTOM_VALUE_RELOAD preference first.
        voiceButton.setOnClickListener(view -> {
            selectedTab = 2;
            // commit writes the preference synchronously, so the cleared flag is already stored
            // before anything further on this tab runs.
            preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
            preferencesEditor.commit();
            dataUnderline.setVisibility(View.GONE);
            dataDeselectedView.setVisibility(View.VISIBLE);
            voiceDeselectedView.setVisibility(View.GONE);
            voiceRl.setVisibility(View.VISIBLE);
            dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
            voiceTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));

            if (productList == null || productList.getSelectedItems().size() <= 1) {
                return;
            }

            selectedIndex = productList.getPageSize();
            productItems = productList.getSelectedItems();
            packageAdapter.setItems(productItems);
            packageAdapter.setSelectedPosition(selectedIndex);
            packageAdapter.notifyDataSetChanged();

            String telcoCategory = CryptoUtils.
                    getTelcoName(this.mobileInputLayout.getEditText().getText().toString().
                            replace(" ", ""), preferences);
            if (!telcoCategory.equalsIgnoreCase("") && !telcoCategory.equalsIgnoreCase("DialogTV") &&
                    !telcoCategory.equalsIgnoreCase("DialogCustomOnly") &&
                    !telcoCategory.equalsIgnoreCase("MobitelCustomOnly")) {
                selectedProduct = productList.getSelectedItems().get(selectedIndex);
                amount = "" + (Double.parseDouble(productList.getSelectedItems().get(selectedIndex)
                        .getKey()) / 100);

                scrollToPackage(packageLayoutManager, reloadPackageRecycler, selectedIndex);
            }
        });

        // Both lists scroll horizontally; packageLayoutManager is the manager every
        // scrollToPackage call drives.
        packageLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        favLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        payButton.setOnClickListener(view -> {
            // Spaces are stripped, so a number typed in the hint's grouped form is validated and
            // sent as digits only.
            final String mobile = mobileInputLayout.getEditText().getText().toString().replace(" ", "");
            if (!CryptoUtils.isValidMobileNumber(mobile)) {
                mobileInputLayout.getEditText().setError(getString(R.string.invalid_mobile_number));
                return;
            }

            // With no selected product the tap is ignored silently, without any error shown.
            if (selectedProduct == null) {
                return;
            }

            // The custom-value path uses the same request code 651; onActivityResult checks
            // neither code nor result and reloads favourites after any return.
            Intent paymentMethodsIntent = new Intent(TopUpActivity.this, PaymentMethodsActivity.class);
            paymentMethodsIntent.putExtra("amount", this.amount);
            paymentMethodsIntent.putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, mobile);
            paymentMethodsIntent.putExtra(AppConstants.SHOW_ONLY_CREDIT_CARDS, true);
            paymentMethodsIntent.putExtra("PRODUCT", selectedProduct);
            startActivityForResult(paymentMethodsIntent, 651);

            // Analytics tracking for payments
            try {
                // Analytics errors are swallowed after the payment screen has already been
                // started, so tracking cannot stop the payment flow.
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.ADD_TO_CART")
                        .addProperty("Telco", CryptoUtils.getTelcoName(mobile, preferences))
                        .addProperty("Value", amount)
                        .addProperty("isCustomValue", CryptoUtils.toYesNo(false))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(isFavorite))
                        .logEvent(TopUpActivity.this);
            } catch (Exception ex) {
                // No operation, ignore
            }
        });

        reloadPackageRecycler.setLayoutManager(packageLayoutManager);
        // The activity is set as the adapter's listener; onAccountAction handles the
        // item_background taps it reports.
        packageAdapter = new ReloadAdapter(TopUpActivity.this, -1);
        reloadPackageRecycler.setAdapter(packageAdapter);
        packageAdapter.setListener(this);
        // favLoaded starts true so the scroll listener cannot request a page before the first
        // response clears it.
        favPosition = 0;
        favLoaded = true;

        favRecycler.setLayoutManager(favLayoutManager);
        favRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Requests the next page when the list cannot scroll further right, the last page
                // has not been reached, a response has arrived and the network is up (offline no
                // job would clear favLoaded again). Example with 23 favourites:
                // pages 0 and 1 return 10 each and page 2 returns 3, which sets prepaidNumbersLong
                // and stops further requests.
                if (!favRecycler.canScrollHorizontally(1) && !prepaidNumbersLong && !favLoaded && requiresNetwork()) {
                    favLoaded = true;
                    favPosition++;
                    requestFavorites(favPosition);
                }
            }
        });

        favAdapter = new ReloadFavouriteAdapter(TopUpActivity.this);
        favRecycler.setAdapter(favAdapter);

        // LinearSnapHelper settles a flung package list with one item at the centre, matching the
        // centring that scrollToPackage applies to programmatic selections.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(reloadPackageRecycler);
        reloadPackageRecycler.setOnFlingListener(snapHelper);

        setKeyboardVisibilityListener(this);

        // Because the text watchers are attached before the number is filled in, setting it
        // already runs loadProducts on whatever ALL_PRODUCTS holds, before fetchProducts is
        // called.
        setupMobileInput();
        // Starts with the favourites list shown and the removal confirmation hidden.
        setFavouriteLayoutVisible(false);
        fetchProducts(0, 0);

        requestFavorites(favPosition);
    }

    /**
     * Sets up the number field for phone input and fills it from the launching intent or from the
     * stored number. It also adds the text, focus and IME listeners that keep the package list and
     * the pay button in step with the number.
     */
    private void setupMobileInput() {
        mobileInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInputLayout.getEditText().setHint("xxx xxx xxxx");
        // Only digits pass the digit filter. Twelve characters fit ten digits plus the two spaces
        // of the "xxx xxx xxxx" hint.
        mobileInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        mobileInputLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileInputLayout.getEditText(), " ", 3, 6));
        mobileInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length is counted with spaces. From three characters on, every edit rebuilds the
                // package list from cached products through loadProducts, which also filters by
                // the number's telco category.
                if (mobileInputLayout.getEditText().getText().toString().length() >= 3) {
                    String prefix = mobileInputLayout.getEditText().getText().toString().replace(" ", "").substring(0, 3);
                    loadProducts(0, 0);
                } else if (mobileInputLayout.getEditText().getText().toString().length() < 3) {
                    packageAdapter.setItems(new ArrayList<>());
                    packageAdapter.notifyDataSetChanged();
                    selectedProduct = null;
                    selectedIndex = 0;
                    amount = "0";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String mobileFromPreferences = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        String countryCode = preferences.getString(AppConstants.COUNTRY_CODE, "");
        // An ACCOUNT_NUMBER extra wins over the stored number and is removed after use, so later
        // reads of this intent see no extra. Otherwise the stored user number is filled in only
        // when the stored country code is "+94".
        if (getIntent().hasExtra("ACCOUNT_NUMBER")) {
            String mobile = CryptoUtils.formatMobileNumber(getIntent().getStringExtra("ACCOUNT_NUMBER"));
            mobileInputLayout.getEditText().setText(mobile);
            getIntent().removeExtra("ACCOUNT_NUMBER");
        } else if (countryCode.equalsIgnoreCase("+94")) {
            String mobile = CryptoUtils.formatMobileNumber(mobileFromPreferences);
            mobileInputLayout.getEditText().setText(mobile);
        }

        mobileInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!validateMobile(mobileInputLayout)) {
                    return;
                }
            }
        });

        // On the keyboard's done action the pay button state is recomputed; returning false leaves
        // the default IME handling in place.
        mobileInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Update pay button state
                    updatePayButton();
                }

                return false;
            }
        });
    }

    /**
     * Checks only the mobile input; any other layout returns true. An empty field is invalid, but
     * its error is cleared rather than showing the invalid-number message, so the pay button
     * disables without an error on an empty field.
     */
    private boolean validateMobile(TextInputLayout textInputLayout) {
        if (textInputLayout == mobileInputLayout) {
            if (!CryptoUtils.isValidMobileNumber
                    (textInputLayout.getEditText().getText().toString())) {

                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_mobile_number), errorLayout, this);
                }
                return false;
            }
            CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
        }
        return true;
    }

    /**
     * Selects a package by its order, which loadProducts takes from the product's JSON "id". pkg 0
     * reselects the current tab's stored default index. Any other value is searched in the tab 1
     * list first, then tab 2. The first match switches to that tab, shows its list, selects and
     * centres the match, and sets selectedProduct and amount. With no match only the pending flag
     * and index are cleared.
     */
    public void selectPackage(int pkg) {
        pendingFlag = false;
        pendingIndex = 0;
        if (pkg == 0) {
            preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
            preferencesEditor.commit();
            // Relies on productList being loaded; both stored default indices are 1 whenever
            // loadProducts built the lists.
            selectedIndex = selectedTab == 1 ? productList.getPageIndex() : productList.getPageSize();
            packageAdapter.setSelectedPosition(selectedIndex);
            packageAdapter.notifyDataSetChanged();
            List<ItemInfo> items = selectedTab == 1 ? productList.getItems() : productList.getSelectedItems();
            ItemInfo item = items.get(selectedIndex);
            selectedProduct = item;
            // For example, an amount of "5000" becomes "50.0".
            amount = "" + (Double.parseDouble(item.getKey()) / 100);
            scrollToPackage(packageLayoutManager, reloadPackageRecycler, selectedIndex);
            return;
        }

        // Tab 1 is searched first, so an order present in both lists resolves to tab 1.
        List<ItemInfo> items = this.productList.getItems();
        ItemInfo item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.getOrder() == pkg) {
                selectedIndex = i;
                packageAdapter.setItems(items);
                packageAdapter.setSelectedPosition(selectedIndex);
                packageAdapter.notifyDataSetChanged();
                preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                preferencesEditor.commit();
                selectedTab = 1;
                dataDeselectedView.setVisibility(View.GONE);
                dataUnderline.setVisibility(View.VISIBLE);
                voiceRl.setVisibility(View.GONE);
                voiceDeselectedView.setVisibility(View.VISIBLE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                voiceTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                productItems = items;
                selectedProduct = productList.getItems().get(selectedIndex);
                amount = "" + (Double.parseDouble(productList.getItems().get(selectedIndex)
                        .getKey()) / 100);

                scrollToPackage(packageLayoutManager, reloadPackageRecycler, selectedIndex);
                return;
            }
        }

        // Reached only when no tab 1 item has this order; a match here switches the screen to tab
        // 2.
        items = this.productList.getSelectedItems();
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.getOrder() == pkg) {
                this.selectedIndex = i;
                packageAdapter.setItems(items);
                packageAdapter.setSelectedPosition(this.selectedIndex);
                packageAdapter.notifyDataSetChanged();
                preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", false);
                preferencesEditor.commit();
                selectedTab = 2;
                dataDeselectedView.setVisibility(View.VISIBLE);
                dataUnderline.setVisibility(View.GONE);
                voiceRl.setVisibility(View.VISIBLE);
                voiceDeselectedView.setVisibility(View.GONE);
                dataTextView.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                voiceTextView.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                productItems = items;
                selectedProduct = productList.getSelectedItems().get(selectedIndex);
                amount = "" + (Double.parseDouble(productList.getSelectedItems().get(selectedIndex)
                        .getKey()) / 100);
                scrollToPackage(packageLayoutManager, reloadPackageRecycler, selectedIndex);
                return;
            }
        }
    }

    /**
     * Replaces the content of container id with fragment in one transaction. Only with addStack
     * true is the entry put on the back stack, under the tag. Any exception while building
     * or committing is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int id, boolean addStack, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(id, fragment);
            if (addStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the drawer menu fragment; acts on the drawer's right-hand side (Gravity.RIGHT).
     */
    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Finishes directly without the default back handling, so no fragment back stack entry is
     * popped first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both are released here rather than in onStop, so EventBus events keep arriving while the
        // activity is stopped but not destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sticky subscription: the last posted CountedJsonArray is delivered as soon as onStart
     * registers, so a product result that finished earlier still fills the list. A success name
     * triggers loadProducts with the event's cols and rows; anything else shows the default error.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetAllProductsWebJobCompletedEvent(final CountedJsonArray event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    loadProducts(event.getCols(), event.getRows());
                } else {
                    showSnackbar(mobileInputLayout.getEditText(), getString(R.string.default_error_message));
                }
            }
        });
    }

    /**
     * Animates recyclerView so the item at position ends centred rather than merely visible; when
     * no scroller can be built, nothing happens.
     */
    public void scrollToPackage(LinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {
        LinearSmoothScroller smoothScroller = this.createSmoothScroller(recyclerView, layoutManager);
        if (smoothScroller != null) {
            smoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Returns the {x, y} offsets that would centre targetView; each slot stays 0 unless the layout
     * manager check for that axis passes.
     */
    private int[] calculateScrollOffsets(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(layoutManager, targetView, OrientationHelper.createHorizontalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));
        }

        return out;
    }

    // Distance between the centre of the target view and the centre of the container
    private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        // Child centre and container centre are measured along the same orientation helper, so
        // their difference is the scroll needed on that axis.
        final int childCenter = helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;
        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        // The result is signed. For example, a child centred at 700 in a container centred at 540
        // gives 160, a positive scroll that brings it back to the middle.
        return childCenter - containerCenter;
    }

    // Smooth scroller that brings the target package to the centre
    private LinearSmoothScroller createSmoothScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        // LinearLayoutManager implements ScrollVectorProvider, so both managers in this screen get
        // a scroller; any other manager gets null and scrollToPackage skips the scroll.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        LinearSmoothScroller scroller = new LinearSmoothScroller
                (recyclerView.getContext()) {
            // Once the target is laid out, this replaces the default motion with one that centres
            // the target, timed by the larger of the two axis distances. A time of zero leaves the
            // action unchanged.
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state,
                                         RecyclerView.SmoothScroller.Action action) {
                int[] scrollDistances = calculateScrollOffsets(layoutManager, targetView);
                final int dx = scrollDistances[0];
                final int dy = scrollDistances[1];
                // Uses the larger absolute offset, so a move of (-300, 40) is timed as 300 pixels.
                final int distance = Math.max(Math.abs(dx), Math.abs(dy));
                final int time = calculateTimeForDeceleration(distance);
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Sets the pace at 120 ms per inch divided by screen density; at 480 dpi each
                // pixel takes 0.25 ms.
                final float MILLISECONDS_PER_INCH = 120f;
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        return scroller;
    }

    /**
     * Only hides the loading indicator when a CouponHolder event arrives; the event content is not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(CouponHolder

                                                                    couponHolder) {
        hideLoading();
    }

    /**
     * Handles the result of a favourite removal. On success it clears the favourites adapter and
     * reloads from page 0 with paging re-enabled; any other result shows the default error
     * anchored to the mobile input.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFavouriteReloadWebJobCompletedEvent(StringWrapper

                                                                    responseObject) {
        hideLoading();
        if (responseObject.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favAdapter.clear();
            favPosition = 0;
            prepaidNumbersLong = false;
            requestFavorites(favPosition);
        } else {
            showSnackbar(mobileInputLayout, getString(R.string.default_error_message));
        }
    }

    /**
     * Receives one page of favourites. A full page of 10 keeps paging open, while a shorter page,
     * including an empty one, marks the end. favLoaded is cleared on every response, which enables
     * scroll paging.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveSavedPrepaidNumbersWebJobCompletedEvent(JsonArrayEntryB
                                                                          savedPrepaidNumbersWebJobCompletedEvent) {
        favLoaded = false;
        if (savedPrepaidNumbersWebJobCompletedEvent.getName().equalsIgnoreCase
                (AppConstants.SUCCESS) && savedPrepaidNumbersWebJobCompletedEvent.getArray() != null) {
            // If there're more prepaid numbers
            if (savedPrepaidNumbersWebJobCompletedEvent.getArray().length() == 10) {
                prepaidNumbersLong = false;
                favAdapter.appendItems(savedPrepaidNumbersWebJobCompletedEvent.getArray());
                favAdapter.notifyDataSetChanged();
            } else {
                int listLength = savedPrepaidNumbersWebJobCompletedEvent.getArray().length();
                prepaidNumbersLong = true;

                if (listLength > 0) {
                    favAdapter.appendItems(savedPrepaidNumbersWebJobCompletedEvent.getArray());
                    favAdapter.notifyDataSetChanged();
                }
            }
            // If there are favourite reloads
            if (favAdapter.getItemCount() > 0) {
                emptyFavMessage.setVisibility(View.GONE);
                favRecycler.setVisibility(View.VISIBLE);
                return;
            }
        }
        // If error or no favourite reloads
        emptyFavMessage.setVisibility(View.VISIBLE);
        favRecycler.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard matters because onStart runs again after each stop while the earlier
        // registration is still active, and EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Update view depending on visibility state
     *
     * @param visible Returns true if soft keyboard is visible for the view
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Keyboard show and hide, together with the done key, are the points where the pay button
        // state is recomputed; ordinary edits do not recompute it.
        updatePayButton();
    }

    /**
     * Enables the button with the active drawable only when canPay holds; otherwise it disables
     * the button and shows the inactive drawable.
     */
    private void updatePayButton() {
        if (canPay()) {
            payButton.setEnabled(true);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            payButton.setEnabled(false);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private boolean canPay() {
        // validateMobile also refreshes the input's error display, so computing this state updates
        // the error shown under the field.
        return validateMobile(mobileInputLayout)
                && selectedProduct != null;
    }

    /**
     * Counts in-app notifications stored as one string whose entries are separated by "\n \n", so
     * "a\n \nb" gives 2. The length check matters because splitting an empty string yields one
     * empty element, which would count as 1.
     */
    @Override
    public void onNotificationsUpdated() {

        String inAppNotifications = preferences.getString("in_app_notifications", "");
        final String[] inAppItems;
        int notificationCount = 0;
        if (inAppNotifications.length() > 0) {
            inAppItems = inAppNotifications.split("\n \n");
            notificationCount = inAppItems.length;
        }

        // The drawer entry is rebuilt with the new count under NOTIFICATION_ITEM_ID only when the
        // drawer view exists.
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,
                    8, this, notificationCount));
        }
    }

    /**
     * Runs for any request and result code, including a cancelled payment. Favourites reload from
     * page 0, and a WalletBalanceJob is submitted with the loading indicator shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        favPosition = 0;
        prepaidNumbersLong = false;
        favAdapter.clear();
        requestFavorites(favPosition);
        requestSavedNumbers();
    }

    /**
     * Called when the custom-value dialog is cancelled. It clears IS_CUSTOM_VALUE_RELOAD and, when
     * the list holds more than the custom entry, takes the adapter's highlighted item back as
     * selectedProduct, undoing the custom entry chosen in onAccountAction.
     */
    public void restoreSelectedProduct() {
        // Reset the selected product if required
        preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
        preferencesEditor.commit();
        if (packageAdapter.getItemCount() >= 2) {
            selectedProduct = packageAdapter.getSelectedItem();
        }
    }

    @Override
    public void onReloadCancelled() {
        restoreSelectedProduct();
    }

    /**
     * Handles package taps from the adapter; taps are ignored until the number has at least three
     * digits.
     */
    @Override
    public void onItemClicked(FavoriteAction action) {
        if (mobileInputLayout.getEditText().getText().toString().replace(" ", "").length() < 3)
            return;

        // Only taps on item_background that carry an object act; other views of the item are
        // ignored.
        if (action.getView() == R.id.item_background && action.getObject() != null) {
            ItemInfo item = (ItemInfo) action.getObject();
            selectedProduct = item;
            // Order -1 marks the custom entry built by loadProducts; any other order is a real
            // package.
            if (item.getOrder() != -1) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                packageAdapter.setSelectedPosition(action.getPosition());
                packageAdapter.notifyDataSetChanged();
                // The amount comes from the action exactly as supplied, not from the hundredths
                // conversion used elsewhere.
                amount = action.getAmount();
                scrollToPackage(packageLayoutManager, reloadPackageRecycler, action.getPosition());
            } else {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                FragmentManager fm = getSupportFragmentManager();
                CustomValueReloadDialog d = CustomValueReloadDialog
                        .newInstance(mobileInputLayout.getEditText().getText().toString().
                                replace(" ", ""), productList);
                d.show(fm, "fragment_custom_value_reload");
            }
        }
    }

    @Override
    public void onItemLongClicked(FavoriteAction
                                               action) {

    }

    /**
     * Shows the loading indicator, then passes a new WalletBalanceJob to jobManager.
     */
    private void requestSavedNumbers() {
        showLoading();
        jobManager.addJobInBackground(new WalletBalanceJob());
    }

    /**
     * Runs on the UI thread. With network available it shows loading and submits PackagesJob(cols,
     * rows), whose result arrives as a CountedJsonArray event. Otherwise it shows a no-connection
     * dialog and leaves the list as it is.
     */
    public void fetchProducts(final int cols, final int rows) {
        runOnUiThread(new

                              Runnable() {
                                  @Override
                                  public void run() {
                                      if (requiresNetwork()) {
                                          showLoading();
                                          jobManager.addJobInBackground(new PackagesJob(cols, rows));
                                      } else {
                                          showErrorDialog(TopUpActivity.this,
                                                  "Error", getString(R.string.no_internet_connetion),
                                                  "Ok", null, null, false, 0, false, 0L, false);
                                      }
                                  }
                              }

        );
    }

    /**
     * Rebuilds both tab lists from the ALL_PRODUCTS JSON array in preferences. A known telco
     * category for the typed number puts a custom-amount entry (order -1, key "0") first in each
     * list and clears selectedProduct. Products of type "1" go to tab 1 and all other types except
     * "3" go to tab 2. Each is kept only when it has no company or its companyName matches the
     * category, ignoring case.
     */
    public void loadProducts(int cols, int rows) {
        String telcoCategory = CryptoUtils.getTelcoName(
                mobileInputLayout.getEditText().getText().toString()
                        .replace(" ", ""), preferences);
        String dataReloadDetails = getLatestDataReloadAmount();
        String voiceReloadDetails = getLatestVoiceReloadAmount();
        // Retrieve latest mobile account reload data
        int latestDataReloadOrder = -1;
        int latestVoiceReloadOrder = -1;

        // The latest reload details are read as JSON objects; getIntFromJson gives -1 when the key
        // is missing or the text is not JSON.
        if (dataReloadDetails != null && dataReloadDetails.length() > 0) {
            latestDataReloadOrder = getIntFromJson(productIdKey, dataReloadDetails);
        }

        if (voiceReloadDetails != null && voiceReloadDetails.length() > 0) {
            latestVoiceReloadOrder = getIntFromJson(productIdKey, voiceReloadDetails);
        }
        CategoryList category;
        try {
            String allProductsJson = preferences.getString("ALL_PRODUCTS", "");
            // An empty or malformed ALL_PRODUCTS string throws here and the method returns,
            // leaving productList and the adapter unchanged.
            JSONArray jsonArray = new JSONArray(allProductsJson);

            final ArrayList<ItemInfo> tab1Packages = new ArrayList<>();
            final ArrayList<ItemInfo> tab2Packages = new ArrayList<>();

            // Without a known category neither custom entry is added, so index 0 is then a real
            // package.
            if (!telcoCategory.equalsIgnoreCase("")) {
                ItemInfo customAmountPackage = new ItemInfo();
                customAmountPackage.setOrder(-1);
                customAmountPackage.setHint("Custom");
                customAmountPackage.setSubtitle("Custom");
                customAmountPackage.setTitle("Custom");
                customAmountPackage.setKey("0");
                customAmountPackage.setNote("1");
                tab1Packages.add(customAmountPackage);

                ItemInfo customAmountPackage2 = new ItemInfo();
                customAmountPackage2.setOrder(-1);
                customAmountPackage2.setHint("Custom");
                customAmountPackage2.setSubtitle("Custom");
                customAmountPackage2.setTitle("Custom");
                customAmountPackage2.setKey("0");
                customAmountPackage2.setNote("2");
                tab2Packages.add(customAmountPackage2);

                selectedProduct = null;
            }

            ItemInfo item;
            category = new CategoryList();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject packageObject = jsonArray.getJSONObject(i);

                int id = packageObject.getInt("id");
                String longDescription = packageObject.getString("productName");
                String shortDescription = packageObject.getString("productName");
                String productName = packageObject.getString("productName");
                String amountInPoints = packageObject.getString("amountInPoints");
                String productType = packageObject.getString("productType");
                String background_image = "";
                // backgroundImage is kept only when present, non-empty and not the literal text
                // "null"; otherwise the item gets an empty string.
                if (packageObject.has("backgroundImage") && packageObject.getString("backgroundImage").length() > 0 && !packageObject.getString("backgroundImage").equals("null")) {
                    background_image = packageObject.getString("backgroundImage");
                }
                // Products of type 3 are not listed here
                if (productType.equals("3")) {
                    continue;
                }

                JSONObject companyJsonObject = null;
                // company may be absent or JSON null; either way the item gets no companyName and
                // so passes the telco filter.
                if (!packageObject.isNull("company") && packageObject.has("company")) {
                    companyJsonObject = packageObject.getJSONObject("company");
                }

                item = new ItemInfo();
                // The JSON id becomes the item's order, which selectPackage and onAccountAction
                // compare against; amountInPoints becomes the key.
                item.setOrder(id);
                item.setHint(longDescription);
                item.setSubtitle(shortDescription);
                item.setTitle(productName);
                item.setKey(amountInPoints);
                item.setNote(productType);
                item.setValue(background_image);

                if (companyJsonObject != null) {
                    String telco = companyJsonObject.getString("companyName");
                    item.setCode(telco);
                    String singleTelco = companyJsonObject.getString("companyName");

                    item.setCode(singleTelco);
                }

                // Any productType other than "1" lands in tab 2, since type "3" was already
                // skipped above.
                if (item.getNote().equalsIgnoreCase("1")) {
                    // Tab 1 telco product range
                    if (item.getCode() == null || item.getCode().equalsIgnoreCase(telcoCategory)) {
                        tab1Packages.add(item);
                    }
                    if (id == latestDataReloadOrder && tab1Packages.size() > 0) {
                        tab1Packages.size();
                    }
                } else {
                    // Tab 2 telco product range
                    if (item.getCode() == null || item.getCode().equalsIgnoreCase(telcoCategory)) {
                        tab2Packages.add(item);
                    }
                    if (id == latestVoiceReloadOrder && tab2Packages.size() > 0) {
                        tab2Packages.size();
                    }
                }

            }

            category.setItems(tab1Packages);
            category.setSelectedItems(tab2Packages);
            category.setPageIndex(1);
            category.setPageSize(1);
        } catch (Exception ex) {
            return;
        }

        try {
            productList = category;
            // Tab 1's default index is applied to whichever tab is showing; both are 1, so the
            // first entry after the custom one is highlighted.
            final int pp = productList.getPageIndex();
            List<ItemInfo> items = selectedTab == 1 ? productList.getItems() : productList.getSelectedItems();

            if (items != null) {
                packageAdapter.setItems(items);
                packageAdapter.setSelectedPosition(pp);
                packageAdapter.notifyDataSetChanged();
            }

            // When the list holds more than one entry, the item at index 1 becomes selected. Its
            // amount uses integer division, so "15050" gives "150".
            if (items.size() > 1) {
                selectedProduct = items.get(pp);
                amount = "" + Integer.parseInt(selectedProduct.getKey()) /
                        100;
            }

            showPackagesContainer();
            hideLoading();

            // Reapplies the selection by order, which also switches to the tab holding that
            // product; a flagged pending index takes precedence. Exceptions here are printed and
            // swallowed.
            selectPackage(pendingFlag ? pendingIndex : selectedProduct.getOrder());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showPackagesContainer() {
        noProductsLayout.setVisibility(View.GONE);
        packagesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Requests page pn of saved favourites only when requiresNetwork() allows it; otherwise
     * nothing is requested and no message is shown.
     */
    private void requestFavorites(int pn) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new SavedPrepaidNumbersJob(pn));
        }
    }

    /**
     * Removes the favourite with id rl behind the loading indicator, or shows a no-connection
     * snackbar.
     */
    private void requestRemoveFavourite(int rl) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveFavouriteReloadJob(rl));
        } else {
            showSnackbar(mobileInputLayout, getString(R.string.no_internet_connetion));
        }
    }

    // get the amount and order of the latest mobile account reload
    private String getLatestDataReloadAmount() {
        // Read under the literal key text shown; an absent value gives an empty string, which
        // loadProducts treats as no latest reload.
        String data = preferences.getString("Constant.LATEST_DATA_RELOAD_AMOUNT", "");
        return data;
    }

    private String getLatestVoiceReloadAmount() {
        String data = preferences.getString("Constant.LATEST_VOICE_RELOAD_AMOUNT", "");
        return data;
    }

    /**
     * Returns -1 when jsonStr is not a JSON object or lacks name; a present but non-integer value
     * also ends in -1 after the JSONException is printed.
     */
    private int getIntFromJson(String name, String jsonStr) {
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has(name)) {
                result = jsonObject.getInt(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void setFavouriteLayoutVisible(boolean isVisible) {
        if (isVisible) {
            // Showing the confirmation is posted to the main looper after a delay, while hiding is
            // immediate. A hide issued within that delay is reversed when the posted swap runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    favRecycler.setVisibility(View.GONE);
                    removeFavoritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);

        } else {
            favRecycler.setVisibility(View.VISIBLE);
            removeFavoritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the amount typed in CustomValueReloadDialog and forwards it to submitCustomValue.
     */
    @Override
    public void onAmountEntered(String amount) {
        submitCustomValue(amount);
    }

    /**
     * Sends a custom amount to payment. It expects selectedProduct to be the custom entry chosen
     * in onAccountAction and amount to be a whole-number string. "250" becomes key "25000" on that
     * entry, while "250" itself is the amount extra. The product id extra is the entry's order, -1
     * for the custom entry.
     */
    public void submitCustomValue(String amount) {
        final String mobile = mobileInputLayout.getEditText().getText().toString().replace(" ", "");
        if (!CryptoUtils.isValidMobileNumber(mobile)) {
            mobileInputLayout.getEditText().setError(getString(R.string.invalid_mobile_number));
            return;
        }
        // Math.abs drops a sign, so "-250" also gives 25000. Integer.parseInt throws
        // NumberFormatException on non-digit text, which this method does not catch.
        int itemAmount = Math.abs(Integer.parseInt(amount)) * 100;
        this.amount = amount;
        selectedProduct.setKey("" + itemAmount);

        // The flag is stored true before launch; a tab switch to tab 2, a package tap, or
        // restoreSelectedProduct clears it again.
        preferencesEditor.putBoolean("IS_CUSTOM_VALUE_RELOAD", true);
        preferencesEditor.commit();

        Intent paymentMethodsIntent = new Intent(this, PaymentMethodsActivity.class);
        // Stored card details go along as "jsonResult"; when none are stored the extra is null.
        String cardsDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
        paymentMethodsIntent.putExtra("amount", this.amount);
        paymentMethodsIntent.putExtra("jsonResult", cardsDetails);
        paymentMethodsIntent.putExtra(AppConstants.PRODUCT_ID, selectedProduct.getOrder());
        paymentMethodsIntent.putExtra(AppConstants.PAYMENT_TYPE,
                "1");
        paymentMethodsIntent.putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, mobile);
        if (selectedProduct != null) {
            paymentMethodsIntent.putExtra("PRODUCT", selectedProduct);
        }
        startActivityForResult(paymentMethodsIntent, 651);

        // Analytics tracking for custom value
        try {
            // Tracks the same event as the pay button, but with isCustomValue true; failures are
            // ignored after the payment screen has started.
            new AnalyticsEvent("BRANCH_STANDARD_EVENT.ADD_TO_CART")
                    .addProperty("Telco", CryptoUtils.getTelcoName(mobile, preferences))
                    .addProperty("Value", this.amount)
                    .addProperty("isCustomValue", CryptoUtils.toYesNo(true))
                    .addProperty("isFavorite", CryptoUtils.toYesNo(isFavorite))
                    .logEvent(this);
        } catch (Exception ex) {
            // No operation
        }
    }
}

/*
 * Runs a bill payment screen whose behaviour follows mainCategory from the MAIN_CAT extra: the
 * titles, the account input rules, which favourites are fetched and whether a grid of bill types
 * loads. Jobs queued on jobManager answer through EventBus handlers, which fill the grid, page the
 * horizontal favourites list or reload it after a delete. A favourite, from the list or the DATA
 * extra, is kept in dataJson and applied again once the types arrive, since only then can a
 * product match. Each edit runs checkField to show errors and toggle the PayButtonFragment next
 * button, and onCardConfirmed then passes the account, amount, product and card to that fragment.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BillCategoriesJob;
import app.jobs.DeleteFavoritesJob;
import app.jobs.FavoritesJob;

import android.app.Activity;
import android.app.FragmentManager;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.BillTypeAdapter;
import app.adapters.BillsFavoriteAdapter2;

import java.util.ArrayList;

import app.events.GalleryHolder;
import app.events.JsonArrayRecord;
import app.events.TextValue;

import app.dialog.DrawerMenuFragment;
import app.dialog.ElectricityBillGuideDialog;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PayButtonFragment;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import app.model.AccountInfo;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.Product;
import app.model.ProfileUpdate;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.listeners.AccountListener;
import analytics.AnalyticsEvent;
import notification.NotificationHelper;
import app.text.SpacingTextWatcher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of the pay button, payment methods, drawer menu and password dialog, so
 * those fragments call back into this activity. It registers itself as its own
 * KeyboardVisibilityListener in onCreate.
 */
public class BillPaymentsActivity extends BaseActivity implements PaymentMethodsFragment.Listener, PayButtonFragment.PaymentFragmentListener, DrawerMenuFragment.DrawerListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener {

    public static final String TAG = BillPaymentsActivity.class.getSimpleName();
    /**
     * Created in onCreate and bound to this instance.
     */
    private ProgressDialog progressDialog;
    /**
     * True only while messageHandler rewrites the account text. setText fires afterTextChanged
     * during the rewrite, and this flag stops that nested call from posting another formatting
     * message.
     */
    private boolean isFormatting;
    private DrawerMenuFragment drawerMenuFragment;
    private PayButtonFragment payFragment;
    /**
     * Length of the account text, spaces removed, after the last edit. A formatting message is
     * posted only when the text grows past this length, so deleting a character never adds a slash
     * back.
     */
    private int accountNumberLength;
    private TextInputLayout accountNumberLayout;
    private TextInputLayout amountLayout;
    private LinearLayout accountErrorLayout;
    private LinearLayout amountErrorLayout;
    private RecyclerView typesRecyclerView;
    private BillTypeAdapter billTypeAdapter;
    private RecyclerView favouritesRecyclerView;
    private BillsFavoriteAdapter2 favouritesAdapter;
    private RelativeLayout removeFavouritesLayout;
    /**
     * The favourite currently applied to the form. It is kept after loadIntentData so the same
     * favourite can be applied again once the product list arrives.
     */
    private JSONObject dataJson = null;
    private CustomFontTextView titleTextView;
    /**
     * The last account text handed to messageHandler. afterTextChanged skips text equal to it, so
     * the same value is not formatted twice.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    private LinearLayoutManager favouritesLayoutManager;
    /**
     * Paging state for the favourites list. currentPage is the last page requested, isLoading is
     * cleared when a page response arrives, and isLastPage is set once a page returns fewer than
     * 10 items.
     */
    private int currentPage = 0;
    private boolean isLoading = true;
    private boolean isLastPage = false;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontButton cancelRemoveButton;
    private CustomFontButton confirmRemoveButton;
    private CustomFontTextView emptyFavouritesMessage;
    private LinearLayout topLayout;
    private CustomFontTextView accountNumberTitle;
    private CustomFontTextView favouritesTitle;
    private LinearLayout guideLayout;
    private LinearLayout editLayout;
    private RelativeLayout amountBackgroundLayout;
    /**
     * The favourite picked for removal. Its id field is read when the confirm button is pressed.
     */
    private JSONObject removeFavouriteJson = null;
    /**
     * The chosen bill type. It is null until the type list arrives or a favourite matches. It
     * stays null for category 7, which never loads a type grid.
     */
    private Product selectedProduct = null;
    /**
     * Read from the MAIN_CAT extra in onCreate and 0 when absent. With 0, the title, favourites
     * and index-mapping branches all fall through.
     */
    private int mainCategory = 0;
    private ArrayList<Product> products = new ArrayList<>();
    private SpacingTextWatcher spacingTextWatcher;
    /**
     * Copied from the intent extra and handed to payFragment just before the payment starts.
     */
    private boolean goBackToDashboard = false;
    /**
     * Set once a favourite is applied from the list. It is only read when building the analytics
     * event.
     */
    private boolean isFavorite = false;
    /**
     * Shows a banner for push payloads broadcast under NOTIFICATED_RECIEVED. Only ProfileUpdate
     * and AccountInfo payloads are handled; any other payload, or an intent without extras, is
     * ignored. Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate notificationMessage = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        // The banner is anchored on amountLayout. Its colour is set after make and
                        // before show, so the blue background applies to the banner about to
                        // appear.
                        NotificationHelper.getInstance().make(amountLayout, BillPaymentsActivity.this, NotificationHelper.TYPE_DEFAULT, notificationMessage.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo notificationMessage = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(amountLayout, BillPaymentsActivity.this, NotificationHelper.TYPE_DEFAULT, notificationMessage.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };
    // Inserts "/" separators into the water account number
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the full account text posted by afterTextChanged. Slashes are stripped
            // only to count digits: at 2, 4, 7 and 10 digits a slash is appended, which builds the
            // xx/xx/xxx/xxx/xx pattern. For example, 12/34/56 has 6 digits and is left alone; one
            // more digit gives 12/34/567, whose 7 digits turn it into 12/34/567/.
            String value = (String) msg.obj;
            String val = value.replace("/", "");
            // Raised before any setText, because setText runs afterTextChanged at once; the flag
            // makes that nested call skip posting.
            isFormatting = true;
            if (val.length() == 2) {
                accountNumberLayout.getEditText().setText(value + "/");
            } else if (val.length() == 4) {
                accountNumberLayout.getEditText().setText(value + "/");
            } else if (val.length() == 7) {
                accountNumberLayout.getEditText().setText(value + "/");
            } else if (val.length() == 10) {
                accountNumberLayout.getEditText().setText(value + "/");
            } else {
                // Past 10 digits the text is set back unchanged, and the cursor is still moved to
                // the end below.
                if (val.length() > 10) {
                    accountNumberLayout.getEditText().setText(value);
                }
            }
            // setText resets the cursor, so it is moved to the end and typing continues after the
            // added slash.
            accountNumberLayout.getEditText().setSelection(accountNumberLayout.getEditText().length());
            isFormatting = false;
        }
    };

    @Override
    public void confirmPayment(PaymentCard paymentCard, String promoCode, double amount) {
        payFragment.surchargeAmount = amount;
        onCardConfirmed(paymentCard, promoCode, false);
    }

    @Override
    public void onCardConfirmed(PaymentCard paymentCard, String cvv, boolean isWallet) {
        // Nothing happens until validateInputs passes. That method marks only the first failing
        // field with an error.
        if (validateInputs()) {

            int productId;
            int transactionType;

            // The product id and transaction type come from the selected type. Category 7 has no
            // type, so its provider is worked out from the phone number. Any other case without a
            // selection sends zeros.
            if (selectedProduct != null) {
                productId = selectedProduct.getProductId();
                transactionType = selectedProduct.getTransactionType();
                // The index depends on mainCategory as well as the id. For example, category 4
                // with product 13 gives 14.
                int selectionIndex = toSelectionIndex(productId);
                payFragment.setFavoritesProductType(selectionIndex);
            } else if (mainCategory == 7) {
                productId = detectTelecomProvider();

                // Of the ids detectTelecomProvider returns, only 18 takes DIALOG_PROVIDER_ID. Ids
                // 14 to 17, and 0 for an unknown number, take DEFAULT_PROVIDER_ID.
                if (productId == 18) {
                    transactionType = AppConstants.DIALOG_TRANSACTION_TYPE;
                } else {
                    transactionType = AppConstants.DEFAULT_TRANSACTION_TYPE;
                }
            } else {
                productId = 0;
                transactionType = 0;
            }

            if (payFragment != null) {

                String mType = CryptoUtils.getCategoryName(mainCategory, this, false);
                String subType;
                // The analytics sub category is a product-based provider name for grid categories.
                // For category 7 it is the provider name derived from the phone number with spaces
                // removed.
                if (mainCategory != 7) {
                    subType = selectedProduct != null ? CryptoUtils.getProviderName(toRequestIndex(selectedProduct.getProductId()), selectedProduct.getProductId()) : "";
                } else {
                    subType = CryptoUtils.getTelcoName(accountNumberLayout.getEditText().getText().toString().replace(" ", ""), preferences);
                }
                String value = amountLayout.getEditText().getText().toString();
                new AnalyticsEvent("Bills Next Button Clicked")
                        .addProperty("Main Category", mType)
                        .addProperty("Sub Category", subType)
                        .addProperty("Amount", value)
                        .addProperty("isFavorite", CryptoUtils.toYesNo(isFavorite))
                        .logEvent(this);

                // The product code uses toRequestIndex, which differs from the selection index for
                // category 6: product 39 gives 21 here but 19 as its selection index. For category
                // 7 the code comes from the phone number with slashes and spaces removed. Other
                // categories with no product set no code.
                if (selectedProduct != null) {
                    payFragment.setPaymentTypeCode(toRequestIndex(selectedProduct.getProductId()));
                } else {
                    if (mainCategory == 7) {
                        payFragment.setPaymentTypeCode(CryptoUtils.getTelecomCode(accountNumberLayout.getEditText().getText().toString().replace("/", "").replace(" ", ""), preferences));
                    }
                }

                payFragment.setDoAnotherBillPayment(true);

                payFragment.setInitialTab(mainCategory);
                // Reached only after validateInputs has succeeded above, so the validated flag
                // reflects an actual check.
                payFragment.setShowSavedCards(true);

                payFragment.setGoBackToDashboard(goBackToDashboard);

                Log.d(TAG, "payFragCheck1: " + productId);
                Log.d(TAG, "payFragCheck2: " + transactionType);
                // The account number is sent with water slashes and phone spaces removed, e.g.
                // 12/34/567/890/12 becomes 123456789012. Both ids are sent as decimal strings and
                // the amount exactly as typed.
                payFragment.startPayment(amountLayout.getEditText().getText().toString(), "" + productId, "" + transactionType, accountNumberLayout.getEditText().getText().toString().replace("/", "").replace(" ", ""), paymentCard, cvv, isWallet, "5", 0.0, new ItemInfo(), "0");
            }
        }
    }

    /**
     * Maps the provider name that CryptoUtils derives from the phone number to a product id from
     * 14 to 18. As a side effect it sets the matching provider index on payFragment. An
     * unrecognised number returns 0 and leaves the provider index unchanged. Index order differs
     * from id order; for example, id 18 uses index 9.
     */
    public int detectTelecomProvider() {

        int i = 0;
        String telecomProvider = CryptoUtils.getTelcoName(accountNumberLayout.getEditText().getText().toString().replace(" ", ""), preferences);
        if (telecomProvider.equals("Mobitel")) {
            i = 14;
            payFragment.setFavoritesProductType(8);
        } else if (telecomProvider.equals("Hutch")) {
            i = 15;
            payFragment.setFavoritesProductType(10);
        } else if (telecomProvider.equals("Airtel")) {
            i = 16;
            payFragment.setFavoritesProductType(11);
        } else if (telecomProvider.equals("Etisalat")) {
            i = 17;
            payFragment.setFavoritesProductType(12);
        } else if (telecomProvider.equals("Dialog")) {
            i = 18;
            payFragment.setFavoritesProductType(9);
        }
        return i;
    }

    /**
     * Checks in order that the account text without spaces is non-empty, the amount is non-empty,
     * and the amount is at least 50. Only the first failing field gets an error, so an empty
     * account hides any amount problem. Unlike checkField, this does not check the account format.
     */
    private Boolean validateInputs() {
        if (accountNumberLayout.getEditText().getText().toString().replace(" ", "") != null
                && accountNumberLayout.getEditText().getText().toString().replace(" ", "").length() > 0) {
            if (amountLayout.getEditText().getText() != null && amountLayout.getEditText().getText().toString().length() > 0) {
                // The comparison is negated, so exactly 50 passes while 49.5 fails.
                if (!(Double.valueOf(amountLayout.getEditText().getText().toString()) < 50.0)) {
                    return Boolean.TRUE;
                }
                amountLayout.setError(getResources().getString(R.string.min_allowed_is_100));
            } else {
                amountLayout.setError(getResources().getString(R.string.enter_amount));
            }
        } else {
            accountNumberLayout.setError(getResources().getString(R.string.enter_valid_account_number));
        }
        return Boolean.FALSE;
    }

    /**
     * Called from onActivityResult before any result is handled; the null check covers a layout
     * without this view.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Re-validates whenever the keyboard opens or closes, so the next button matches the
        // current fields.
        updateNextButton();
    }

    @Override
    public void showAddCard() {
        // Opens the card screen only when isScreenLockSet allows it. The result comes back to
        // onActivityResult with request code 68.
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 68);
        }
    }

    @Override
    public void showAddAccount() {
        // The result comes back with request code 71, which onActivityResult treats like 68.
        Intent mIntent = new Intent(this, AddBankAccountCargillsActivity.class);
        mIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(mIntent, 71);
    }

    @Override
    public void onBackClicked() {
        // Hides the keyboard from the focused view, then closes the screen directly instead of
        // going through onBackPressed.
        hideKeyboardFromFocus(this);
        finish();
    }

    @Override
    public void onPaymentResultReturned() {

    }

    @Override
    public void onPasswordCancelled(Boolean flag) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean actionType) {
        // Passes the password and action flag from the dialog to the pay fragment unchanged.
        payFragment.submitWithPassword(password, actionType);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are one string whose entries are separated by newline, space,
        // newline. The length check keeps the count at 0, because splitting an empty string would
        // give one element. For example, two entries with one separator between them count as 2.
        String notifications = preferences.getString("in_app_notifications", "");
        int messageCount = 0;
        if (notifications.length() > 0) {
            messageCount = notifications.split("\n \n").length;
        }
        // The drawer entry for NOTIFICATION_ITEM_ID goes through N1, then K1 with a new
        // DrawerNotificationItem built from the count.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, messageCount));
        }
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        closeDrawer();

        // Codes 68 and 71 belong to the screens opened by showAddCard and showAddAccount. If the
        // pay fragment holds a payment methods list, that list is refreshed; otherwise
        // onCardConfirmed runs again with no card and the flag set to true.
        if (requestCode == 68 || requestCode == 71) {
            if (payFragment.paymentMethodsFragment != null) {
                payFragment.paymentMethodsFragment.loadPaymentOptions(true);
            } else {
                onCardConfirmed(null, "", true);
            }
        } else if (requestCode == 67 || requestCode == 79) {
            // These codes only trigger a network check, with a snackbar when offline.
            if (!requiresNetwork()) {
                showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
            }
        } else if (requestCode == AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY) {
            // A successful result clears the amount; the network check runs for every result.
            if (resultCode == Activity.RESULT_OK) {
                amountLayout.getEditText().setText("");
            }
            requiresNetwork();
        }
    }

    /**
     * Parameters follow loadIntentData's call: providerId is the favourite's productId and
     * productId is its productType. Category 6 matches providerId directly against product ids.
     * Other categories compare productId with each product's selection index; for example, in
     * category 1 a productType of 7 selects product 7. toSelectionIndex returns 0 while
     * selectedProduct is null, so outside category 6 matching relies on the type setupCategories
     * preselects. If nothing matches, validation, label and input setup still run.
     */
    private void selectProduct(int providerId, int productId) {
        if (mainCategory == 6) {
            for (Product product : products) {
                if (product.getProductId() == providerId) {
                    billTypeAdapter.setSelectedPosition(product.getProductId());
                    selectedProduct = product;
                    billTypeAdapter.notifyDataSetChanged();

                    // After a match, the same three steps run and the method returns, so they do
                    // not run twice.
                    isAllFieldsValid();
                    updateAccountLabel();
                    configureAccountInput();
                    return;
                }
            }
        } else {
            for (Product product : products) {
                if (productId == toSelectionIndex(product.getProductId())) {
                    billTypeAdapter.setSelectedPosition(product.getProductId());
                    selectedProduct = product;
                    billTypeAdapter.notifyDataSetChanged();

                    isAllFieldsValid();
                    updateAccountLabel();
                    configureAccountInput();
                    return;
                }
            }
        }

        isAllFieldsValid();
        updateAccountLabel();
        configureAccountInput();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before super runs, and finish is called again afterwards whatever
        // super did.
        hideKeyboardFromFocus(this);
        super.onBackPressed();
        finish();
    }

    /**
     * Does nothing until the pay fragment has created its next button. isAllFieldsValid also shows
     * or clears the inline errors, so each call refreshes those too.
     */
    private void updateNextButton() {
        if (payFragment.proceedButton != null) {
            if (isAllFieldsValid()) {
                payFragment.proceedButton.setEnabled(true);
                payFragment.proceedButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                payFragment.proceedButton.setEnabled(false);
                payFragment.proceedButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }
    }

    /**
     * Replaces the amount filters with one that allows digits and a single decimal point; only
     * category 2 uses it. Each check runs on the current text with the new input appended at the
     * end, wherever the cursor is.
     */
    private void setAmountFilter(EditText availableCashEt) {
        // The DigitsKeyListener arguments make the field unsigned and allow a decimal point.
        availableCashEt.setFilters(new InputFilter[]{new DigitsKeyListener(false, true) {
            final int maxLength = 100;
            final int maxDecimals = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String replacement = source.toString();
                String newVal =
                        availableCashEt.getText()
                                + replacement;
                // A point typed into an empty field is inserted as 0. instead.
                if (newVal.equals(".")) {
                    return "0.";
                }
                int dotPos = newVal.indexOf(".");
                // Without a decimal point only the length is limited
                if (dotPos == -1) {
                    // Whole amounts are capped at maxLength, 100 characters.
                    if (newVal.length() > maxLength) {
                        return "";
                    }
                } else {
                    String lastVal = newVal.substring(newVal.indexOf(".") + 1);
                    int decimalLength = lastVal.length();
                    // At most two digits may follow the point. With 12.34 present, typing 5 gives
                    // 12.345, which has three decimals and is rejected by returning an empty
                    // string.
                    if (decimalLength > maxDecimals) {
                        return "";
                    }
                }
                // Input within the limits still passes the DigitsKeyListener check, which drops
                // anything other than digits and the point.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});
    }

    /**
     * Shows the loading state and queues BillCategoriesJob for the current category; the
     * GalleryHolder handler hides the loading state and builds the grid. Offline, only a snackbar
     * appears and the grid stays empty.
     */
    private void fetchBillCategories() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BillCategoriesJob(mainCategory));
        } else {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payments);

        isFormatting = false;
        accountNumberLength = 0;

        // A spinner that cannot be dismissed by the user, kept in the progressDialog field.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        removeFavouritesLayout = findViewById(R.id.rlRemoveFavorites);
        cancelRemoveButton = findViewById(R.id.btnAccountAlertCancel);
        confirmRemoveButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyFavouritesMessage = findViewById(R.id.tvEmptyFavMessage);
        typesRecyclerView = findViewById(R.id.rvTypes);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        amountLayout = findViewById(R.id.tilEtAmount);
        accountErrorLayout = findViewById(R.id.llError1);
        amountErrorLayout = findViewById(R.id.llError2);
        topLayout = findViewById(R.id.llTop);
        favouritesTitle = findViewById(R.id.favTv);
        accountNumberTitle = findViewById(R.id.tvAccountNumberTitle);
        titleTextView = findViewById(R.id.tvTitle);
        amountBackgroundLayout = findViewById(R.id.rlAmountBackground);
        guideLayout = findViewById(R.id.llGuide);
        editLayout = findViewById(R.id.llEdit);


        // Tapping the edit area focuses the account field and opens the keyboard on it.
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                accountNumberLayout.getEditText().requestFocus();
                showSoftKeyboard(BillPaymentsActivity.this, accountNumberLayout.getEditText());
            }
        });

        // Both titles start blank. updateTitles and updateAccountLabel fill them later, and a
        // category they do not handle keeps them blank.
        accountNumberTitle.setText("");
        titleTextView.setText("");


        // The pay fragment is created before updateNextButton and the callbacks run, since all of
        // them dereference payFragment.
        payFragment = PayButtonFragment.newInstance(getString(R.string.next), 1);
        replaceFragment(payFragment, R.id.pay_fragment_container, false, "pay_fragment_container");

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        // Pairs with the unregistration in onDestroy.
        LocalBroadcastManager.getInstance(BillPaymentsActivity.this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));


        cancelRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavourites(false);
            }
        });

        // Hides the confirmation panel first, then deletes the favourite chosen earlier. A
        // favourite without an id field only prints the JSONException.
        confirmRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavourites(false);
                try {
                    removeFavouriteRequest(removeFavouriteJson.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // mainCategory must be read before the setup calls below, because every one of them
        // branches on it.
        if (getIntent().hasExtra("MAIN_CAT")) {
            mainCategory = getIntent().getIntExtra("MAIN_CAT", 0);
        }

        if (getIntent().hasExtra("goBackToDashboard")) {
            goBackToDashboard = getIntent().getBooleanExtra("goBackToDashboard", false);
        }

        updateNextButton();

        setupFavourites();
        // Applies the DATA extra now. With no product types loaded yet, only the account text can
        // be filled; for grid categories the favourite is applied again from the GalleryHolder
        // handler.
        loadIntentData();
        showFavourites(false);
        updateTitles();
        configureAccountInput();
        setListeners();
        this.setKeyboardVisibilityListener(this);

        // Category 7 has no type grid or guide, so no categories are fetched. Category 2 still
        // fetches types but hides the top layout.
        if (mainCategory == 7) {

            topLayout.setVisibility(View.GONE);
            guideLayout.setVisibility(View.GONE);
        } else {

            if (mainCategory == 2) {
                topLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
            }

            fetchBillCategories();
            guideLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Queues DeleteFavoritesJob for the favourite id; the TextValue handler reloads the list on
     * success. Offline, only a snackbar appears.
     */
    private void removeFavouriteRequest(int favouriteId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteFavoritesJob(favouriteId));
        } else {
            showSnackbar(typesRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Places fragment in containerId through a FragmentTransaction. addToBackStack chooses whether
     * the transaction is added to the back stack under backStateName. Any exception is printed and swallowed, so callers
     * carry on unaware of it.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String backStateName) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(backStateName);
            }
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on create and after every type change. It limits the amount to whole digits, then
     * applies the current category's account rules: slash formatting for 2, spaced phone numbers
     * for 7, product-dependent digits for 6, and letters, digits and spaces otherwise. setFilters
     * replaces the whole previous array on each call.
     */
    private void configureAccountInput() {

        amountLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        amountLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                // Deletions arrive as an empty source and are let through. An insert containing
                // any non-digit is dropped whole, so pasting 12a inserts nothing.
                if (src.equals("")) { // for backspace
                    return src;
                }
                if (src.toString().matches("[0-9]+")) {
                    return src;
                }
                return "";
            }
        }});
        if (mainCategory == 2) {//water

            accountNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

            accountNumberLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) { // for backspace
                        return src;
                    }
                    // The slash must be allowed, because filters also run on text set by
                    // messageHandler, such as 12/.
                    if (src.toString().matches("[0-9//]+")) {
                        return src;
                    }
                    return "";
                }
            }});


            accountNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {


                    // Posting through messageHandler puts off the slash insertion until after this
                    // callback returns.
                    if (!stringBuffer.toString().equals(editable.toString())) {
                        if (!isFormatting) {
                            // Only growth past the previous length triggers formatting.
                            // Backspacing from 12/ to 12 shortens the text, so the slash is not
                            // put straight back.
                            if (accountNumberLayout.getEditText().getText().toString().replace(" ", "").length() > accountNumberLength) {

                                Message msg = new Message();
                                msg.obj = editable.toString();
                                messageHandler.sendMessage(msg);


                                stringBuffer = new StringBuffer(editable.toString());
                            }
                        }

                    }

                    // Updated on every change, including the one caused by the handler's own
                    // setText.
                    accountNumberLength = accountNumberLayout.getEditText().getText().toString().replace(" ", "").length();

                }
            });

            // Category 2 swaps the digit-only amount filter for setAmountFilter, which allows two
            // decimal places.
            setAmountFilter(amountLayout.getEditText());

        } else if (mainCategory == 7) {
            // SpacingTextWatcher gets a space with positions 3 and 6, matching the xxx xxx xxxx
            // hint. The length cap of 12 is 10 digits plus the two spaces.
            if (spacingTextWatcher == null) {
                spacingTextWatcher = new SpacingTextWatcher(accountNumberLayout.getEditText(), " ", 3, 6);
                accountNumberLayout.getEditText().addTextChangedListener(spacingTextWatcher);
            }
            accountNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
            accountNumberLayout.getEditText().setHint("xxx xxx xxxx");
            accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        } else if (mainCategory == 6) {
            accountNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            // Category 6 rules depend on the selected product, so they are set in
            // setAccountHintAndFilters.
            setAccountHintAndFilters();
        } else {


            // Other categories accept letters, digits and spaces with no length limit.
            accountNumberLayout.getEditText().setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence src, int start,
                                           int end, Spanned dst, int dstart, int dend) {
                    if (src.equals("")) { // for backspace
                        return src;
                    }
                    if (src.toString().matches("[0-9a-zA-Z ]+")) {
                        return src;
                    }
                    return "";
                }
            }});

            accountNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }
    }

    /**
     * Acts only for category 6 with a product selected; otherwise the field is left as it is.
     * Product 39 gets a six-character hint and no length cap, and every other product a ten-digit
     * cap matching its hint. It runs from setupCategories and from configureAccountInput.
     */
    private void setAccountHintAndFilters() {
        if (selectedProduct != null) {

            if (mainCategory == 6) {


                if (selectedProduct.getProductId() == 39) {
                    accountNumberLayout.getEditText().setHint("xxxxxx");

                    accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
                } else {
                    accountNumberLayout.getEditText().setHint("xxx xxx xxxx");

                    accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(10)});
                }
                accountNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        }
    }

    private void setListeners() {
        // Gaining or losing focus both re-check the account field, so leaving it shows any error.
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                checkField(accountNumberLayout);
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action updates the button. Returning false keeps the keyboard's
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

    }

    /**
     * Builds the horizontal favourites list, its paging scroll listener and the item actions, then
     * asks for page 0. It uses mainCategory, so it must run after the MAIN_CAT extra is read.
     */
    private void setupFavourites() {

        favouritesRecyclerView = findViewById(R.id.favRv);

        favouritesLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        currentPage = 0;
        isLoading = true;
        favouritesRecyclerView.setLayoutManager(favouritesLayoutManager);
        // Load the next page when the list is scrolled to its end
        favouritesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollHorizontally(1) is false once the end of the list is in view. A new
                // page is requested only when the previous page was full and its response has
                // arrived. Pages count from 0, so the first scroll to the end asks for page 1.
                if (!favouritesRecyclerView.canScrollHorizontally(1)) {
                    if (!isLastPage) {
                        if (!isLoading) {
                            currentPage++;
                            fetchProducts(currentPage);
                        }
                    }
                }
            }
        });

        favouritesAdapter = new BillsFavoriteAdapter2(this);
        favouritesAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction account) {
                // Quick pay copies the favourite into dataJson and fills the form through
                // loadIntentData. isFavorite is set afterwards and only feeds the analytics event.
                if (account.getTag() == 1) { //On Quick Pay Clicked
                    if (account.getObject() != null) {
                        dataJson = (org.json.JSONObject) account.getObject();
                        loadIntentData();
                        isFavorite = true;
                    }
                } else { //On Remove Pay Clicked
                    // Any other tag is a removal: the favourite is kept for the confirm button,
                    // and the confirmation panel replaces the list.
                    removeFavouriteJson = (org.json.JSONObject) account.getObject();
                    showFavourites(true);
                }
            }


            @Override
            public void onItemLongClicked(FavoriteAction account) {

            }
        });

        favouritesRecyclerView.setAdapter(favouritesAdapter);
        fetchProducts(currentPage);


        showFavourites(false);
    }

    /**
     * Requests one page of saved favourites limited to the current category's product ids, for
     * example 6,7 for category 1. An unknown category sends an empty list. Offline, nothing is
     * queued, no message appears and isLoading keeps its value.
     */
    private void fetchProducts(int page) {
        if (requiresNetwork()) {
            String productIds = "";

            if (mainCategory == 1) {
                productIds = "6,7";
            } else if (mainCategory == 2) {
                productIds = "5";
            } else if (mainCategory == 3) {
                productIds = "2,3,1,4";
            } else if (mainCategory == 4) {
                productIds = "13,14,15";
            } else if (mainCategory == 5) {
                productIds = "16,17,18";
            } else if (mainCategory == 6) {
                productIds = "19";
            } else if (mainCategory == 7) {
                productIds = "8,9,11,10,12";
            }

            isLoading = true;
            jobManager.addJobInBackground(new FavoritesJob(page, productIds, false));
        }
    }

    /**
     * dataJson is filled either by parsing the DATA extra here or by a favourite set just before
     * the call. The JSON productType and productId go to selectProduct as productId and
     * providerId. All three fields are read before anything is filled, so a missing field or bad
     * JSON leaves the form untouched.
     */
    private void loadIntentData() {

        // Set data from favourite
        if (getIntent().getExtras() != null) {
            // An empty or absent DATA string is skipped. Invalid JSON leaves the previous dataJson
            // in place.
            if (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
                try {
                    dataJson = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                } catch (Exception ignored) {
                }
            }
        }

        try {
            if (dataJson != null) {
                int productId = dataJson.getInt("productType");
                int providerId = dataJson.getInt("productId");
                String accountNumberText = dataJson.getString("accountNumber");
                accountNumberLayout.getEditText().setText(accountNumberText);

                selectProduct(providerId, productId);
                updateNextButton();
            }
        } catch (Exception ignored) {
        }

        // The extra is removed from the same Intent object, so a later call reuses dataJson
        // instead of re-parsing the extra over a favourite picked from the list.
        if (getIntent().hasExtra("DATA")) {

            getIntent().removeExtra("DATA");
        }

    }


    /**
     * Builds a new two-column grid adapter on every call and preselects the first type. An empty
     * list leaves selectedProduct as it was. Only the category 6 hint and filters are refreshed
     * here, not the whole input setup.
     */
    private void setupCategories(ArrayList<Product> values) {
        typesRecyclerView.setLayoutManager(new GridLayoutManager(BillPaymentsActivity.this, 2));

        billTypeAdapter = new BillTypeAdapter(this);
        typesRecyclerView.setAdapter(billTypeAdapter);

        if (values.size() > 0) {
            selectedProduct = values.get(0);
            billTypeAdapter.setSelectedPosition(selectedProduct.getProductId());
        }

        billTypeAdapter.addItems(values);
        billTypeAdapter.notifyDataSetChanged();

        updateAccountLabel();
        setAccountHintAndFilters();


        billTypeAdapter.setListener(new BillTypeAdapter.OnBillTypeSelectedListener() {
            @Override
            public void onBillTypeSelected(Product product) {

                // Picking a type clears both fields, because category 6 account rules depend on
                // the product. It then re-runs validation, the label and the input setup.
                selectedProduct = product;
                billTypeAdapter.setSelectedPosition(product.getProductId());
                billTypeAdapter.notifyDataSetChanged();

                accountNumberLayout.getEditText().setText("");
                amountLayout.getEditText().setText("");
                isAllFieldsValid();
                updateAccountLabel();
                configureAccountInput();
            }
        });
    }


    /**
     * Showing the remove panel is delayed 170 ms on the main looper, while hiding is immediate. A
     * hide issued within that delay is therefore overridden when the delayed show runs.
     */
    private void showFavourites(boolean isShow) {
        if (isShow) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    favouritesRecyclerView.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);

        } else {
            favouritesRecyclerView.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the product name for the SELECTED_LANGUAGE preference, default 15: 16 uses getNameSi,
     * 17 uses getNameTa and any other value getNameEn. The name is formatted into
     * type_account_number. With no product selected the label is unchanged, so category 7 keeps
     * its mobile_number title.
     */
    private void updateAccountLabel() {
        if (selectedProduct != null) {
            int language = preferences.getInt("SELECTED_LANGUAGE", 15);
            if (language == 16) {
                accountNumberTitle.setText(String.format(getResources().getString(R.string.type_account_number), selectedProduct.getNameSi()));
            } else if (language == 17) {
                accountNumberTitle.setText(String.format(getResources().getString(R.string.type_account_number), selectedProduct.getNameTa()));
            } else {
                accountNumberTitle.setText(String.format(getResources().getString(R.string.type_account_number), selectedProduct.getNameEn()));
            }
        }
    }

    /**
     * Fills the heading, favourites title and empty message from one category string each.
     * Category 2 also sets the slash-pattern hint that messageHandler produces. Category 7 sets
     * the account title directly, since it has no product. Other values leave the texts blank.
     */
    private void updateTitles() {
        if (mainCategory == 3) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.telephone)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.telephone)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.telephone)));
        } else if (mainCategory == 2) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.water)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.water)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.water)));
            accountNumberLayout.setHint("xx/xx/xxx/xxx/xx");
        } else if (mainCategory == 1) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.electricity)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.electricity)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.electricity)));
        } else if (mainCategory == 4) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.broadband)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.broadband)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.broadband)));
        } else if (mainCategory == 5) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.tv)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.tv)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.tv)));
        } else if (mainCategory == 6) {
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.rider)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.rider)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.rider)));
        } else if (mainCategory == 7) {
            accountNumberTitle.setText(getResources().getString(R.string.mobile_number));
            titleTextView.setText(String.format(getResources().getString(R.string.choose_type_company), getResources().getString(R.string.postpaid)));
            favouritesTitle.setText(String.format(getResources().getString(R.string.favourites_title), getResources().getString(R.string.postpaid)));
            emptyFavouritesMessage.setText(String.format(getResources().getString(R.string.you_can_save_your_favourite_bill), getResources().getString(R.string.postpaid)));
        }

    }

    /**
     * Both checks run before their results are combined, so both fields refresh their errors even
     * when the account already fails.
     */
    private boolean isAllFieldsValid() {
        boolean isAccountValid = checkField(accountNumberLayout);
        boolean isAmountValid = checkField(amountLayout);
        if (isAccountValid && isAmountValid) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates one field and shows or clears its inline error. An empty field clears the error
     * yet counts as invalid, so a blank form shows no messages but keeps the next button off. Any
     * other layout passed in returns true.
     */
    private boolean checkField(TextInputLayout inputField) {
        if (inputField == accountNumberLayout) {
            // The account is valid in four cases: category 7 with a number, spaces removed, that
            // passes isValidNumber; category 6 with product 39 and any text; category 6 with
            // another product and a valid number; any other category with a selected product other
            // than 40 or 41 and any text. Outside category 7, with no product selected, only the
            // empty and error branches can be reached.
            if ((mainCategory == 7 && CryptoUtils.isValidNumber(accountNumberLayout.getEditText().getText().toString().replace(" ", "")))
                    || (mainCategory == 6 && selectedProduct != null && selectedProduct.getProductId() != 39 && CryptoUtils.isValidNumber(accountNumberLayout.getEditText().getText().toString()))
                    || (mainCategory == 6 && selectedProduct != null && selectedProduct.getProductId() == 39 && accountNumberLayout.getEditText().getText().length() > 0)
                    || (mainCategory != 7 && mainCategory != 6 && selectedProduct != null && selectedProduct.getProductId() != 40 && selectedProduct.getProductId() != 41 && accountNumberLayout.getEditText().getText().length() > 0)) {
                CryptoUtils.showFieldError(inputField, null, accountErrorLayout, this);
            } else if (accountNumberLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputField, null, accountErrorLayout, this);
                return false;

            } else {
                CryptoUtils.showFieldError(inputField, getString(R.string.invalid_account_number), accountErrorLayout, this);
                return false;

            }


        } else if (inputField == amountLayout) {
            // An empty amount clears the error and is invalid. Below 50 it shows
            // min_allowed_is_100 over the flag_transparent background. Otherwise the error clears
            // and the light blue background returns. For example, 49 fails and 50 passes.
            String amountValue = "0";
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amountValue = amountLayout.getEditText().getText().toString();
            }
            if (inputField.getEditText().getText().length() > 0) {
                if (Double.parseDouble(amountValue) < 50) {
                    CryptoUtils.showFieldError(inputField, getString(R.string.min_allowed_is_100), amountErrorLayout, this);
                    amountBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.flag_transparent));
                    return false;
                }
                CryptoUtils.showFieldError(inputField, null, amountErrorLayout, this);
                amountBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));

            } else {
                CryptoUtils.showFieldError(inputField, null, amountErrorLayout, this);
                amountBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));
                return false;

            }

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(BillPaymentsActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed so onStart always completes; the paired call
        // in onStop has no guard.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBillCategoriesWebJobCompletedEvent(GalleryHolder event) {
        // Runs on the main thread. It stores the loaded types, builds the grid with the first type
        // preselected and wires the guide button.
        hideLoading();
        products = event.getGallery();

        setupCategories(products);

        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();
                // selectedProduct is read when tapped, so the guide image follows the current
                // type.
                ElectricityBillGuideDialog billGuideDialog = ElectricityBillGuideDialog.newInstance(selectedProduct.getImageUrl());
                billGuideDialog.show(fm, "BillGuideImageFragment");
            }
        });

        // Runs last, because a favourite can only match a product once products is filled.
        loadIntentData();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsWebJobCompletedEvent(JsonArrayRecord event) {
        // Cleared first, so any response, even a failure, lets scrolling request again. A full
        // page of 10 means more may follow; fewer, including none, marks the last page. The list
        // or the empty message follows favouritesAdapter.getItemCount(), so earlier pages keep the
        // list visible when a later page is empty.
        isLoading = false;
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getArray() != null) {
                if (event.getArray().length() == 10) {
                    isLastPage = false;
                    favouritesAdapter.addItems(event.getArray());
                    favouritesAdapter.notifyDataSetChanged();
                } else {
                    if (event.getArray().length() > 0) {
                        favouritesAdapter.addItems(event.getArray());
                        favouritesAdapter.notifyDataSetChanged();
                    }
                    isLastPage = true;
                }
                if (favouritesAdapter.getItemCount() > 0) {
                    favouritesRecyclerView.setVisibility(View.VISIBLE);
                    emptyFavouritesMessage.setVisibility(View.GONE);
                } else {
                    favouritesRecyclerView.setVisibility(View.GONE);
                    emptyFavouritesMessage.setVisibility(View.VISIBLE);
                }
            } else {
                favouritesRecyclerView.setVisibility(View.GONE);
                emptyFavouritesMessage.setVisibility(View.VISIBLE);
            }
        } else {
            // A failed response hides the list even if earlier pages were showing.
            favouritesRecyclerView.setVisibility(View.GONE);
            emptyFavouritesMessage.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue event) {
        // On success the list is emptied and paging restarts at page 0 with isLastPage reset;
        // otherwise a generic error snackbar appears.
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            //need to refresh fav list
            favouritesAdapter.clearItems();
            currentPage = 0;
            isLastPage = false;
            fetchProducts(currentPage);
        } else {
            showSnackbar(typesRecyclerView, getString(R.string.default_error_message));
        }
    }

    /**
     * Maps a product id within the current category to the index used by
     * payFragment.setProviderIndex and by selectProduct. The same id maps differently per
     * category: 11 gives 1 in category 3, 15 in category 4 and 18 in category 5. Category 2 always
     * gives 5, and category 6 always 19. It returns 0 when no product is selected or the id is not
     * listed.
     */
    private int toSelectionIndex(int productId) {
        if (selectedProduct != null) {
            if (mainCategory == 3) {
                if (productId == 11) {
                    return 1;
                } else if (productId == 12) {
                    return 2;
                } else if (productId == 13) {
                    return 3;
                } else if (productId == 23) {
                    return 4;
                }
            } else if (mainCategory == 2) {// Water
                return 5;
            } else if (mainCategory == 1) {
                if (productId == 6) {
                    return 6;
                } else if (productId == 7) {
                    return 7;
                }
            } else if (mainCategory == 4) {// Broadband
                if (productId == 20) {
                    return 13;
                } else if (productId == 13) {
                    return 14;
                } else if (productId == 11) {
                    return 15;
                }
            } else if (mainCategory == 5) {// TV
                if (productId == 19) {
                    return 16;
                } else if (productId == 11) {
                    return 18;
                } else if (productId == 22) {
                    return 17;
                }
            } else if (mainCategory == 6) {
                return 19;
            }
        }
        return 0;
    }

    /**
     * Same table as toSelectionIndex except in category 6, where 39, 40 and 41 map to 21, 20 and
     * 19. It feeds the payment product code and the analytics provider name, and returns 0 with no
     * selected product or an unlisted id.
     */
    private int toRequestIndex(int productId) {
        if (selectedProduct != null) {
            if (mainCategory == 3) {
                if (productId == 11) {
                    return 1;
                } else if (productId == 12) {
                    return 2;
                } else if (productId == 13) {
                    return 3;
                } else if (productId == 23) {
                    return 4;
                }
            } else if (mainCategory == 2) {// Water
                return 5;
            } else if (mainCategory == 1) {
                if (productId == 6) {
                    return 6;
                } else if (productId == 7) {
                    return 7;
                }
            } else if (mainCategory == 4) {// Broadband
                if (productId == 20) {
                    return 13;
                } else if (productId == 13) {
                    return 14;
                } else if (productId == 11) {
                    return 15;
                }
            } else if (mainCategory == 5) {// TV
                if (productId == 19) {
                    return 16;
                } else if (productId == 11) {
                    return 18;
                } else if (productId == 22) {
                    return 17;
                }
            } else if (mainCategory == 6) {
                if (productId == 39) {
                    return 21;
                } else if (productId == 40) {
                    return 20;
                } else if (productId == 41) {
                    return 19;
                }
            }
        }
        return 0;
    }
}

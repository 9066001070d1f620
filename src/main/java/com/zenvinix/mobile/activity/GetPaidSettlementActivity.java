/*
 * Runs a screen that settles an amount to a mobile number or account. It starts from the balance
 * and option passed in the intent, so the amount is prefilled as balance minus fee. The user
 * confirms through an in-app password or the device lock, and only then is a PaidSettleJob queued.
 * The job's reply arrives on EventBus and opens PaymentResultActivity on success. Favorites load
 * page by page into a horizontal list, and tapping one fills the account field. Every input change
 * funnels through refreshFeeAndButton, which enables Next only when the account, amount, option
 * and balance checks all pass.
 */
package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.BillsFavoriteAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.events.ConnectionSettings;
import app.events.JsonArrayRecord;
import app.events.KeyLabelCount;
import app.events.SerializableStub;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FavoritesJob;
import app.jobs.PaidSettleJob;
import app.model.FavoriteAction;
import app.model.LoanLimit;
import app.model.Quota;

import app.listeners.AccountListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Of the listener interfaces it implements, only the drawer, back and password callbacks do any
 * work here; the tab, gallery, camera and password-cancel callbacks are left empty.
 */
public class GetPaidSettlementActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = "GetPaidSettlementActivity";
    private LinearLayout accountNumberLayout;
    private LinearLayout amountLayout;
    private RelativeLayout mobileArrowLayout;
    private CustomFontTextView feeText;
    private CustomFontTextView amountText;
    private CustomFontTextView accountNumberText;
    private CustomFontButton nextButton;
    /**
     * Password typed in the in-app dialog and passed to PaidSettleJob as is; when the device-lock
     * path confirms instead, it keeps whatever value it already held, initially empty.
     */
    private String confirmation = "";
    private LinearLayout typeLayout;
    /**
     * Kept as a string but parsed with Double.parseDouble by refreshFeeAndButton and
     * submitSettlement, so it must always hold a numeric string; the initial "0" keeps Next
     * disabled until a real amount arrives.
     */
    private String amountValue = "0";
    /**
     * Fee computed once in onCreate from the balance; refreshFeeAndButton adds it to the amount
     * for the button label and the balance check.
     */
    private double feeAmount = 0.0;
    private CustomFontTextView typeText;
    private CustomFontTextView mobileTitleText;
    String currencyCode = "LKR";
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceholder;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Chosen from a favorite's productId or returned by the picker under request code 32;
     * refreshSelectedType shows the arrow and enables the account row only while it is non-null.
     */
    private LoanLimit selectedType = null;
    private final String referenceId = "";
    private final Double defaultAmount = 0.00;
    private final int defaultPage = 1;
    private final String defaultNote = "";
    private final String defaultLabel = "";
    private final String defaultTitle = "";
    private final String defaultSubtitle = "";
    //To show the favorites on this page
    private Quota merchantOption;
    private LinearLayout favoritesLayout;
    private BillsFavoriteAdapter2 favoritesAdapter;
    private RecyclerView favoritesRecycler;
    private LinearLayoutManager layoutManager;
    /**
     * Page index sent to FavoritesJob, starting at 0 and raised by one each time scrolling reaches
     * the end.
     */
    private int currentPage = 0;
    /**
     * Set true once a favorites page comes back with fewer than 10 items, which stops the scroll
     * listener from asking for more pages.
     */
    private boolean favoriteIsBulk;
    /**
     * True while a favorites page is in flight; it starts true because setupFavorites requests
     * page 0 right away, and the EventBus reply clears it.
     */
    private boolean favoritesLoading = true;
    private final ConnectionSettings pendingRequest = null;
    /**
     * Favorite or intent payload whose "accountNumber" and "productId" keys populateFromData
     * copies onto the screen.
     */
    private JSONObject transferData = null;
    /**
     * Types searched by populateFromData for the one whose count equals the favorite's productId.
     */
    private ArrayList<LoanLimit> typeList = new ArrayList<>();
    private int selectedProductId = 0;
    /**
     * Balance from the "BALANCE" extra; amount plus fee may not exceed it.
     */
    private double availableBalance = 0.0;

    /**
     * Offline, nothing is queued and no reply will arrive, so the caller's favoritesLoading value
     * stays as it was.
     */
    private void requestFavorites(int pageNo) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new FavoritesJob(pageNo, "19", false));
        }
    }

    /**
     * The loading indicator stays up until
     * onPostGetPaidSettleWebJobCompletedEventWebJobCompletedEvent receives the job's KeyLabelCount
     * reply and hides it.
     */
    private void submitSettlement() {
        showLoading();
        // The max count is sent as a decimal string, for example 60 becomes "60".
        String maxCount = ""+ merchantOption.getMaxCount();
        jobManager.addJobInBackground(new PaidSettleJob(merchantOption.getCount(), maxCount, Double.parseDouble(amountValue), accountNumberText.getText().toString(), confirmation));
    }

    /**
     * The favorites row stays hidden until a reply adds at least one item to the adapter.
     */
    private void setupFavorites() {
        favoritesLayout = findViewById(R.id.favView);
        favoritesRecycler = findViewById(R.id.favRv);
        setFavoritesVisible(false);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        currentPage = 0;
        favoritesLoading = true;
        favoritesRecycler.setLayoutManager(layoutManager);
        favoritesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the end of the list is reached
                if (!favoritesRecycler.canScrollHorizontally(1)) {
                    if (!favoriteIsBulk && !favoritesLoading && requiresNetwork()) {
                        // favoritesLoading is set here so repeated scroll events at the end do not
                        // queue another page until a reply arrives. Offline no page is queued, so
                        // the flag is not set.
                        favoritesLoading = true;
                        currentPage++;
                        requestFavorites(currentPage);
                    }
                }
            }
        });
        favoritesAdapter = new BillsFavoriteAdapter2(this);
        favoritesAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                // Only items carrying a payload act on a tap; the payload is cast to JSONObject,
                // so any other type would throw here.
                if (favoriteAction.getObject() != null) {
                    transferData = (JSONObject) favoriteAction.getObject();
                    populateFromData();
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {
            }
        });
        favoritesRecycler.setAdapter(favoritesAdapter);
        requestFavorites(currentPage);
    }

    /**
     * Reads productType, accountNumber and productId before touching any view, so a missing key
     * throws JSONException early and the caught exception leaves the screen unchanged.
     */
    private void populateFromData() {
        try {
            if (transferData != null) {
                String accountText;

                transferData.getInt("productType");
                accountText = transferData.getString("accountNumber");
                selectedProductId = transferData.getInt("productId");

                accountNumberText.setText(accountText);

                // The loop does not break, so if several types share the same count the last one
                // wins both selectedType and the label.
                for (LoanLimit type : typeList) {
                    if (selectedProductId == type.getCount()) {
                        selectedType = type;
                        typeText.setText(type.getLabel());
                    }
                }
                // Runs after the account text is set so the length check sees the favorite's
                // number.
                refreshFeeAndButton();
            }
        } catch (Exception e) {
        }
    }

    private void setFavoritesVisible(boolean visible) {
        if (visible) {
            favoritesLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the empty row takes no space in the layout.
            favoritesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    /**
     * Packs the outcome for PaymentResultActivity; the transaction id extra is always empty and
     * the product id comes from the option's max count.
     */
    private void openResultScreen(boolean successful,
                                  String actionId,
                                  String mobileOrAccountNumber,
                                  String productType,
                                  boolean isSavedContact) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", successful);
        // the action id
        intent.putExtra("action", actionId);
        // The transaction ID
        intent.putExtra("transactionId", "");
        // The account or mobile number
        intent.putExtra("accountOrMobileNumber", mobileOrAccountNumber);
        // The product type
        intent.putExtra("productType", productType);
        // If its a saved contact
        intent.putExtra("shouldSaveContact", isSavedContact);
        // The product ID
        intent.putExtra("productId", merchantOption.getMaxCount());
        // If its a trial
        intent.putExtra("trialEnabled", false);

        // Sent as an extra, so the Quota must be serializable, which getSerializableExtra in
        // onCreate already assumes.
        intent.putExtra("MerchantOption", merchantOption);
        // Request code 65 matches no branch in onActivityResult, so returning from the result
        // screen only reaches the final refreshFeeAndButton call.
        startActivityForResult(intent, 65);
    }

    /**
     * Replaces the account-row listener set in onCreate. When the max count is 60 the field
     * expects a six-digit id and a value passing the mobile check is cleared; otherwise any value
     * failing that check is cleared. Both branches start the editor with request code 43 and
     * differ only in the REQUEST_CODE extra (50 or 43).
     */
    private void configureAccountInput() {
        if (merchantOption.getMaxCount() == 60) {
            accountNumberText.setHint("123456");
            mobileTitleText.setText(getText(R.string.rider_id));
            if (CryptoUtils.isValidMobileNumber(accountNumberText.getText().toString())) {
                accountNumberText.setText("");
            }
            accountNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                    intent.putExtra("VALUE", accountNumberText.getText().toString());
                    intent.putExtra("REQUEST_CODE", 50);
                    startActivityForResult(intent, 43);
                }
            });
        } else {
            if (!CryptoUtils.isValidMobileNumber(accountNumberText.getText().toString())) {
                accountNumberText.setText("");
            }
            accountNumberText.setHint("0771234567");
            mobileTitleText.setText(getText(R.string.mobile_number));
            accountNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                    intent.putExtra("VALUE", accountNumberText.getText().toString());
                    intent.putExtra("REQUEST_CODE", 43);
                    startActivityForResult(intent, 43);
                }
            });
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onPasswordCancelled(Boolean closeActivityOnCancel) {
    }

    @Override
    public void onDrawerClicked() {
        // Gravity.RIGHT opens the drawer docked on the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Submission starts straight from the dialog callback, without any trip through
     * onActivityResult.
     */
    @Override
    public void onPasswordEntered(String password, Boolean closeActivityOnCancel) {
        confirmation = password;
        submitSettlement();
    }

    /**
     * Counts notifications as the pieces between "\n \n" separators: "a\n \nb" gives 2, and an
     * empty preference gives 0 without splitting. The drawer item at the fixed position is removed
     * and rebuilt so its count refreshes.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationText = preferences.getString("in_app_notifications", "");
        int totalCount = 0;
        if (notificationText.length() > 0) {
            String[] notifications = notificationText.split("\n \n");
            totalCount = notifications.length;
        }
        if (drawerPlaceholder != null) {
            drawerPlaceholder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            DrawerNotificationItem drawerItem = new DrawerNotificationItem(this,
                    8, this, totalCount);
            drawerPlaceholder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, drawerItem);
        }
    }

    /**
     * Reached only from Next. Security option 1 shows the password dialog, which answers through
     * onPasswordEntered. Otherwise a secured device runs the system credential screen, whose OK
     * result submits in onActivityResult. A device with no secure lock is blocked with an error
     * and no settlement.
     */
    private void verifyDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = GetPaidSettlementActivity.this.getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false)
                    .show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager)
                    getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // On an unsecured device, saved payment methods are deleted only when this
                // preference flag is set.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(GetPaidSettlementActivity.this, "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok),
                        "", null, false,
                        0, false, 0, false);
            }
        }
    }

    /**
     * Dispatches on the request code used to start each child screen; whatever the branch or
     * result, the final line refreshes the Next button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                submitSettlement();
            }
        } else if (requestCode == 19) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("VALUE");
                amountValue = result;
                // The label gets a currency prefix, while amountValue keeps the raw returned
                // string that later parsing depends on.
                amountText.setText(getString(R.string.lkr) + " " + amountValue);
                refreshFeeAndButton();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                refreshFeeAndButton();
            }
        } else if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("VALUE");
            }
        } else if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("VALUE");
                // The picker returns a LoanLimit under "DATA". A count of 39 switches the account
                // field to the six-digit id form, mirroring configureAccountInput's max-count-60
                // branch.
                selectedType = (LoanLimit) data.getSerializableExtra("DATA");
                typeText.setText(selectedType.getLabel());

                if (selectedType.getCount() == 39) {
                    accountNumberText.setHint("123456");
                    mobileTitleText.setText(getText(R.string.rider_id));
                    if (CryptoUtils.isValidMobileNumber(accountNumberText.getText().toString())) {
                        accountNumberText.setText("");
                    }
                    accountNumberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                            intent.putExtra("VALUE", accountNumberText.getText().toString());
                            intent.putExtra("REQUEST_CODE", 50);
                            startActivityForResult(intent, 43);
                        }
                    });
                } else {
                    if (!CryptoUtils.isValidMobileNumber(accountNumberText.getText().toString())) {
                        accountNumberText.setText("");
                    }
                    accountNumberText.setHint("0771234567");
                    mobileTitleText.setText(getText(R.string.mobile_number));
                    accountNumberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                            intent.putExtra("VALUE", accountNumberText.getText().toString());
                            intent.putExtra("REQUEST_CODE", 43);
                            startActivityForResult(intent, 43);
                        }
                    });
                }

                // Runs after selectedType is assigned so the arrow and account row reflect the new
                // choice.
                refreshSelectedType();
                refreshFeeAndButton();
            }
        } else if ((requestCode == 43) || (requestCode == 50)) {
            if (resultCode == Activity.RESULT_OK) {
                String accountValue = data.getStringExtra("VALUE");
                accountNumberText.setText(accountValue);
            }
        } else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("DATA")) {
                    data.getStringExtra("DATA").equalsIgnoreCase("true");
                }
            }
        } else if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes RESULT_OK back to this screen's caller before closing.
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("VALUE");
                refreshFeeAndButton();
            }
        }
        // Also runs on cancelled or unmatched results, so the button state never lags behind a
        // returned value.
        refreshFeeAndButton();
    }

    private void refreshSelectedType() {
        if (selectedType != null) {
            mobileArrowLayout.setVisibility(View.VISIBLE);
            accountNumberLayout.setEnabled(true);
        } else {
            mobileArrowLayout.setVisibility(View.GONE);
            accountNumberLayout.setEnabled(false);
        }
    }

    /**
     * The label shows amount plus fee with no decimals: amount "975.0" and fee 25 give 1000. Next
     * is enabled only with a non-empty account, a positive amount, an option present and a balance
     * covering amount plus fee. With balance 1000 and fee 25, 975 passes since 1000 ≥ 1000, but
     * 980 fails since 1005 > 1000.
     */
    private void refreshFeeAndButton() {
        nextButton.setText(String.format(this.getString(R.string.settle_amount_fee) + " %.0f", Double.parseDouble(this.amountValue) + this.feeAmount));
        if ((accountNumberText.getText().toString().length() > 0)
                && (Double.parseDouble(amountValue) > 0) && (merchantOption != null)
                && (availableBalance >= (Double.parseDouble(amountValue) + feeAmount))
        ) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * A commit after the state is saved throws IllegalStateException; it is caught and printed, so
     * the drawer menu may then simply not appear.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Views are bound before the extras fill them, and configureAccountInput and
     * refreshFeeAndButton run last so they see the prefilled account and amount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_paid_settlement);

        accountNumberLayout = findViewById(R.id.llAccountNumber);
        amountLayout = findViewById(R.id.llAmount);
        mobileArrowLayout = findViewById(R.id.rlMobileNumberArrow);

        feeText = findViewById(R.id.etFee);
        amountText = findViewById(R.id.etAmount);
        accountNumberText = findViewById(R.id.etAccountNumber);
        nextButton = findViewById(R.id.btnNext);
        typeLayout = findViewById(R.id.llType);
        typeText = findViewById(R.id.etType);
        mobileTitleText = findViewById(R.id.tvMobileNumberTitle);

        drawerPlaceholder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment,
                R.id.container_view, false,
                "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceholder, drawerLayout);


        hideKeyboardFromFocus(this);

        if (getIntent().hasExtra("DATA")) {

            // Read as a serializable Quota; without this extra the option stays null and Next
            // stays disabled.
            merchantOption = (Quota) getIntent().getSerializableExtra("DATA");
            typeText.setText(merchantOption.getDescription());

            // The balance extra is read first so the fee is computed from the real balance;
            // moving these two lines changes the fee input.
            availableBalance = getIntent().getDoubleExtra("BALANCE", 0.0);
            // Only the first element of the returned fee array is used.
            feeAmount = CryptoUtils.calculateFees(this.availableBalance, merchantOption.getMaxCount(), preferences, null, 153, "", null)[0];
            feeText.setText(getString(R.string.lkr) + " " + String.format("%.0f", feeAmount));

            // Defaults the amount to the whole balance minus fee: balance 1000 and fee 25 give
            // "975.0", shown as 975. Amount plus fee then equals the balance exactly, which passes
            // the ≥ check.
            amountValue = "" + (availableBalance - feeAmount);
            amountText.setText(String.format(this.getString(R.string.lkr) + " %.0f", availableBalance - feeAmount));
        }

        // Tapping Next never submits directly; it runs the confirmation flow first.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyDeviceSecurity();
            }
        });

        // Temporary; configureAccountInput later in onCreate installs the listener that actually
        // stays in place.
        accountNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", accountNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 43);
                startActivityForResult(intent, 43);

            }
        });

        // The editor's answer under request code 19 replaces amountValue in onActivityResult.
        amountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GetPaidSettlementActivity.this, MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", amountValue);
                intent.putExtra("REQUEST_CODE", 19);
                startActivityForResult(intent, 19);
            }
        });

        setupFavorites();

        // Parses the extra as JSON only when it is a non-empty string, and a parse failure leaves
        // transferData null.
        if ((getIntent().getExtras() != null) && (getIntent().hasExtra("DATA")) && (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase(""))) {
            try {
                transferData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
            } catch (Exception e) {
            }
        }

        configureAccountInput();
        refreshFeeAndButton();
    }


    /**
     * Delivered on the main thread, so the adapter and views are touched directly. Any reply,
     * success or not, clears favoritesLoading first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsWebJob(JsonArrayRecord event) {
        favoritesLoading = false;
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS) && event.getArray() != null) {
            // A full page of 10 means more favorites may follow
            if (event.getArray().length() == 10) {
                favoriteIsBulk = false;
                favoritesAdapter.addItems(event.getArray());
                favoritesAdapter.notifyDataSetChanged();
            } else {
                int results = event.getArray().length();
                favoriteIsBulk = true;
                if (results > 0) {
                    favoritesAdapter.addItems(event.getArray());
                    favoritesAdapter.notifyDataSetChanged();
                }
            }
            // Shows the row as soon as the adapter holds anything, and the return skips the
            // fallback visibility call below.
            if (favoritesAdapter.getItemCount() > 0) {
                setFavoritesVisible(true);
                favoritesLayout.setVisibility(View.VISIBLE);
                return;
            }
            setFavoritesVisible(false);
        }
        // A failed or null response hides the favorites only when none were shown before;
        // favoritesLoading is already cleared, so scrolling can trigger a retry of the next page.
        setFavoritesVisible(favoritesAdapter.getItemCount() > 0);
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, so hiding the loader
     * is posted to the UI thread.
     */
    @Subscribe
    public void onGetRiderTypesWebJobCompletedEvent(SerializableStub event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }


    /**
     * Runs on the main thread. Success opens the result screen with the entered account and the
     * option's max count as product type. A failure shows the server label unless it is null,
     * empty or the text "null", falling back to the default message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostGetPaidSettleWebJobCompletedEventWebJobCompletedEvent(KeyLabelCount response) {
        hideLoading();
        if (response.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openResultScreen(true, "163", accountNumberText.getText().toString(), "" + merchantOption.getMaxCount(), false);
        } else {
            showErrorDialog(GetPaidSettlementActivity.this, "",
                    (response.getLabel() != null && (!response.getLabel().equalsIgnoreCase("") && !response.getLabel().equalsIgnoreCase("null")) ?
                            response.getLabel() : getString(R.string.default_error_message)),
                    getString(R.string.ok), null,
                    null, true, 0, false, 0, false);
        }
    }

    /**
     * EventBus throws if this instance is already registered, and that throw is swallowed here so
     * the activity still starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Pairs with onStart, so job replies posted while the screen is stopped are not delivered to
     * this instance.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

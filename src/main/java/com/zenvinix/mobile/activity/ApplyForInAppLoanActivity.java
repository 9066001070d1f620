/*
 * Collects an in-app credit application and hands it to InAppRequestSummaryActivity. The
 * application covers a loan amount, a tenure and an instalment plan, the applicant's name, email
 * and NIC, two NIC photos and a selfie. onCreate binds the views, registers the push receiver and
 * calls loadAmountsAndTenures; the job's reply arrives in
 * onGetAmountAndTenuresWebJobCompletedEvent, which picks default selections and fills the selector
 * rows. The three selector rows open a separate selector screen through amountLauncher, and its
 * reply replaces all three selections. Every input path (focus changes, IME done, keyboard
 * visibility, image results, selections) ends in updateNextButton, which enables Next only while
 * isFormValid holds.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import analytics.AnalyticsEvent;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.dialog.DrawerMenuFragment;
import app.events.TaggedList;
import app.jobs.InAppAmountsJob;
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.DisplayItem;
import app.model.LoanPlan;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import app.model.TierRate;

import notification.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ApplyForInAppLoanActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {

    /**
     * Option lists sent to the selector screen: amounts and tenures are replaced wholesale by the
     * job event, and instalments by the chosen tenure's own list in selectDefaultTenureValue.
     */
    ArrayList<TierRate> amounts = new ArrayList<>();
    ArrayList<DisplayItem> tenures = new ArrayList<>();
    ArrayList<LoanPlan> instalments = new ArrayList<>();
    /**
     * Both launchers are registered in the constructor because androidx requires result launchers
     * to be registered before the activity reaches the started state.
     */
    ActivityResultLauncher<Intent> amountLauncher, selfieLauncher;

    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout selectorsLayout;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontButton nextButton;
    private CustomFontTextView amountValueText, tenureValueText, instalmentValueText;
    private RelativeLayout amountLayout, tenureLayout, instalmentLayout;
    private TextInputLayout etNameLayout, etEmailLayout, etNicLayout;
    private LinearLayout nameErrorLayout, etEmailErrorLayout, etNicErrorLayout;
    private RelativeLayout nicFrontLayout, nicBackLayout, selfieLayout;
    private AppCompatImageView nicFrontImageView, nicBackImageView, selfieImageView;
    private Calendar calendar = Calendar.getInstance();
    /**
     * The current selection. All three stay null until the job event or a selector result sets
     * them, and refreshSelectionViews and the Next click dereference all three.
     */
    private TierRate selectedAmount;
    private DisplayItem selectedTenure;
    private LoanPlan selectedInstalment;
    /**
     * Set in updateNextButton as amount plus amount times the instalment rate; a rate of 10000
     * with an instalment rate of 0.05 gives 10000 + 500 = 10500.
     */
    private double totalPayable = 0;
    /**
     * Holds the result of updateDueDate in dd-MM-yyyy form; it stays empty until the job event
     * succeeds.
     */
    private String dueDate = "";
    private boolean isFromQRPay = false;
    /**
     * frontNicPath starts empty while the other two start null, but isFormValid rejects null and
     * empty alike, so all three count as missing until an image arrives.
     */
    private String frontNicPath = "", backNicPath, selfiePath;
    private LinearLayout bankAccountStatusLayout;
    private CustomFontTextView accountStatusMessage, accountStatusAction;
    private LinearLayout balanceLayout;
    private CustomFontTextView availableAmountText;
    private boolean bankAccountApproved = false;
    private DrawerMenuFragment drawerMenuFragment;

    public ApplyForInAppLoanActivity() {
        amountLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onAmountTenureResult);
        selfieLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onSelfieResult);
    }

    /**
     * Rebuilds the bank-account banner from the stored accounts. Each card rewrites the same
     * banner in turn, so the message left on screen comes from the last card that set it. After
     * the loop, visibility depends only on whether any card had status 2. Example: cards with
     * statuses 2 and then 1 leave the pending message set, but the banner ends hidden because one
     * card was approved.
     */
    private void refreshBankAccountStatus() {
        ArrayList<PaymentCard> customers = CryptoUtils.getSavedAccounts(preferences);
        // Reset on every call so that an approval recorded by an earlier call does not survive a
        // later refresh.
        bankAccountApproved = false;
        if (customers.size() > 0) {
            for (PaymentCard card : customers) {
                BankAccount account = card.getAccountDetails();
                // Statuses 3 and 0 share the upload prompt that links to
                // ManagePaymentMethodsActivity. Status 1 shows a message with no action. Status 2
                // marks the account approved, and any other value only hides the banner.
                if (account.getRecordStatus() == 3 || account.getRecordStatus() == 0) {
                    bankAccountStatusLayout.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.please_upload_and_verify_your_nic_bank_to_bank));
                    accountStatusAction.setText(getString(R.string.click_here_to_upload));
                    accountStatusAction.setVisibility(View.VISIBLE);
                    accountStatusAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent add = new Intent(ApplyForInAppLoanActivity.this, ManagePaymentMethodsActivity.class);
                            startActivity(add);
                        }
                    });
                } else if (account.getRecordStatus() == 1) {
                    bankAccountStatusLayout.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.nic_approval_pending));
                    accountStatusAction.setVisibility(View.GONE);
                } else if (account.getRecordStatus() == 2) {
                    bankAccountStatusLayout.setVisibility(View.GONE);
                    bankAccountApproved = true;
                } else {
                    bankAccountStatusLayout.setVisibility(View.GONE);
                }
            }
            // This final check overrides whatever visibility the individual cards set inside the
            // loop.
            if (bankAccountApproved) {
                bankAccountStatusLayout.setVisibility(View.GONE);
            } else {
                bankAccountStatusLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no stored accounts the banner asks the user to add one and links to the same
            // payment-methods screen.
            bankAccountStatusLayout.setVisibility(View.VISIBLE);
            accountStatusMessage.setText(getString(R.string.please_add_a_bank_account_and_verify_your_nic_to_do_money_transfers_bank_to_bank));
            accountStatusAction.setText(getString(R.string.click_here_to_add));
            accountStatusAction.setVisibility(View.VISIBLE);
            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent add = new Intent(ApplyForInAppLoanActivity.this, ManagePaymentMethodsActivity.class);
                    startActivity(add);
                }
            });
        }
    }

    /**
     * Shows the message of a ProfileUpdate or AccountInfo carried under "push_intent_data" as a
     * blue banner anchored on amountValueText. Intents without extras, and payloads of any other
     * type, are ignored. It is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(amountValueText, ApplyForInAppLoanActivity.this, NotificationHelper.TYPE_DEFAULT, update.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(amountValueText, ApplyForInAppLoanActivity.this, NotificationHelper.TYPE_DEFAULT, info.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Swaps the loading placeholder back for the selector rows; it is the reverse of showShimmer.
     */
    private void hideShimmer() {
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
        selectorsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * isFormValid calls validateField on all three text fields, so every call here also refreshes
     * each field's error display, not just the button.
     */
    private void updateNextButton() {
        if (isFormValid()) {
            // isFormValid is true only when selectedAmount and selectedInstalment are non-null, so
            // this line runs only with both selections present.
            totalPayable = selectedAmount.getRate() + selectedAmount.getRate() * selectedInstalment.getInAppLoanRates().getInterestRate();
            nextButton.setEnabled(true);
            nextButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * When requiresNetwork returns true, shows the placeholder and queues InAppAmountsJob, whose
     * TaggedList reply reaches onGetAmountAndTenuresWebJobCompletedEvent. Otherwise it hides the
     * placeholder and shows a snackbar.
     */
    private void loadAmountsAndTenures() {
        if (requiresNetwork()) {
            showShimmer();
            jobManager.addJobInBackground(new InAppAmountsJob());
        } else {
            hideShimmer();
            showSnackbar(amountValueText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs only when the result equals RESULT_OK; a cancelled selector keeps the previous
     * selection. The reply uses the keys "AMOUNT", "TENURE" and "INSTALMENT", not the "SELECTED_*"
     * keys that were sent. refreshSelectionViews dereferences all three, so the selector must
     * return all of them.
     */
    private void onAmountTenureResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            selectedAmount = (TierRate) result.getData().getSerializableExtra("AMOUNT");
            selectedTenure = (DisplayItem) result.getData().getSerializableExtra("TENURE");
            selectedInstalment = (LoanPlan) result.getData().getSerializableExtra("INSTALMENT");
            refreshSelectionViews();
        }
    }

    /**
     * The selfie path is taken from currentPhotoPath, not from the returned intent. The verified
     * icon then serves as the marker that a selfie is present.
     */
    private void onSelfieResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.d(TAG, "launchCameraActivity1: " + result.getResultCode());
            Log.d(TAG, "launchCameraActivity2: " + result.getData());
            selfieImageView.setVisibility(View.VISIBLE);
            selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_verified));
            selfiePath = currentPhotoPath;
            selfieImageView.setVisibility(View.VISIBLE);
            updateNextButton();
        }
    }

    /**
     * Sends the full option lists together with the current selections, so the selector can show
     * what is already chosen; onAmountTenureResult handles the reply.
     */
    private void launchAmountTenureSelector() {
        Intent intent = new Intent(ApplyForInAppLoanActivity.this, SelectInAppAmountTenureInstalmentActivity.class);
        intent.putExtra("AMOUNTS", amounts);
        intent.putExtra("TENURES", tenures);
        intent.putExtra("INSTALMENTS", instalments);
        intent.putExtra("SELECTED_AMOUNT", selectedAmount);
        intent.putExtra("SELECTED_TENURE", selectedTenure);
        intent.putExtra("SELECTED_INSTALMENT", selectedInstalment);
        amountLauncher.launch(intent);
    }

    /**
     * Only when addToStack is true is the transaction put on the back stack, under tag. Any
     * exception is printed and not rethrown, so onCreate carries on even if the drawer menu cannot
     * be placed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToStack, String tag) {
        try {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab changes need no handling on this screen, so the listener method does nothing.
     */
    @Override
    public void setTabSelected(boolean status) {

    }

    /**
     * Gives the name field CryptoUtils.NAME_FILTER. Any focus change, whether gained or lost,
     * revalidates only that field, showing or clearing its error. IME done re-runs the whole form
     * check.
     */
    private void attachValidationListeners() {
        etNameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        etNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                validateField(etNameLayout);
            }
        });
        etEmailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                validateField(etEmailLayout);
            }
        });
        etNicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                validateField(etNicLayout);
            }
        });
        etNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default done
                // handling still runs.
                return false;
            }
        });
        etEmailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
        etNicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100: NIC back, 101: NIC front, 102: selfie
        if (requestCode == 100 || requestCode == 101 || requestCode == 102) {
            // Only RESULT_OK results are used; a cancelled pick leaves the existing path and
            // thumbnail unchanged.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                Log.d(TAG, "Checker: " + uri);
                String imagePath;
                if (uri.toString().contains("content://")) {
                    imagePath = CryptoUtils.getPathFromContentUri(this, uri);
                } else {
                    imagePath = FilePathUtils.getFilePath(this, uri);
                }
                // The request code decides which path to store. The matching thumbnail is shown so
                // the user can see that slot as filled.
                if (requestCode == 102) {
                    selfiePath = imagePath;
                    selfieImageView.setVisibility(View.VISIBLE);
                }
                if (requestCode == 100) {
                    backNicPath = imagePath;
                    nicBackImageView.setVisibility(View.VISIBLE);
                }
                if (requestCode == 101) {
                    frontNicPath = imagePath;
                    nicFrontImageView.setVisibility(View.VISIBLE);
                }
                // Re-evaluated after every image, so the third image can enable Next without any
                // further typing.
                updateNextButton();
            }
        }
    }

    /**
     * Hides the selector rows while the job runs, so none of them can be tapped before options
     * exist.
     */
    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();
        selectorsLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds calendar from the current time before adding days, so repeated calls never
     * accumulate offsets. DAY_OF_YEAR arithmetic rolls over month and year boundaries. If
     * formatting throws, dueDate keeps its previous value.
     */
    private void updateDueDate(int days) {
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            dueDate = sdf.format(calendar.getTime());
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces instalments with the chosen tenure's list and selects the first plan whose default
     * flag is 1. If no plan has that flag, selectedInstalment keeps its earlier value, which is
     * null on the first load.
     */
    private void selectDefaultTenureValue() {
        if (selectedTenure != null && selectedTenure.getOptions() != null) {
            instalments = selectedTenure.getOptions();
            for (int i = 0; i < instalments.size(); i++) {
                if (instalments.get(i).getRecordStatus() == 1) {
                    instalments.get(i).setSelected(true);
                    selectedInstalment = instalments.get(i);
                    break;
                }
            }
        }
        // Redrawn only once all three selections exist, because the rows read all of them.
        if (selectedAmount != null && selectedTenure != null && selectedInstalment != null) {
            refreshSelectionViews();
        }
    }

    /**
     * Fills the three rows from the current selection. The tenure name uses the
     * "SELECTED_LANGUAGE" index, defaulting to 0. It ends with updateNextButton, so a new
     * selection immediately re-checks the form.
     */
    private void refreshSelectionViews() {
        amountValueText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(selectedAmount.getRate()));
        tenureValueText.setText(String.format(selectedTenure.getDisplayValue(preferences.getInt("SELECTED_LANGUAGE", 0))));
        // The rate is shown as a whole percent with half-up rounding: an instalment rate of 0.125
        // gives 12.5, which prints as "13", so 6 instalments display as "6 (13%)".
        String rateString = " (" + String.format("%.0f", selectedInstalment.getInAppLoanRates().getInterestRate() * 100) + "%)";
        String instalmentsString = "" + selectedInstalment.getNumOfInstallments();
        instalmentValueText.setText(instalmentsString + rateString);
        updateNextButton();
    }

    /**
     * All three validations run before the results are combined, with no short-circuit, so each
     * field's error display is updated even when an earlier field fails. Each image counts only
     * with a non-null, non-empty path.
     */
    private boolean isFormValid() {
        boolean emailStatus = validateField(etEmailLayout);
        boolean titleStatus = validateField(etNameLayout);
        boolean etNicStatus = validateField(etNicLayout);
        boolean selectionStatus = selectedAmount != null && selectedTenure != null && selectedInstalment != null;
        boolean imageStatus = frontNicPath != null && frontNicPath.length() > 0 && backNicPath != null && backNicPath.length() > 0 && selfiePath != null && selfiePath.length() > 0;
        return emailStatus && titleStatus && etNicStatus && selectionStatus && imageStatus;
    }

    /**
     * An empty field returns false without an error message, so untouched fields block Next
     * without flagging red. A non-empty invalid value shows the field's error, and a valid one
     * clears it. A layout other than the three known ones returns true.
     */
    private boolean validateField(TextInputLayout layout) {
        if (layout == etNameLayout) {
            // A name must have 4 to 49 characters: "Ann" has length 3 and gets the invalid-name
            // error, while "Anne" passes.
            if (layout.getEditText().getText().length() > 3 && layout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(layout, null, nameErrorLayout, ApplyForInAppLoanActivity.this);
                return true;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, nameErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_name), nameErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            }
        }
        if (layout == etEmailLayout) {
            // Email and NIC content checks come from CryptoUtils.isValidEmail and isValidNic; only
            // the length checks are done here.
            if (layout.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(layout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_email), etEmailErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, etEmailErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, etEmailErrorLayout, ApplyForInAppLoanActivity.this);
                return true;
            }
        }
        if (layout == etNicLayout) {
            if (layout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(layout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(layout, getString(R.string.invalid_nic), etNicErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            } else if (layout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, etNicErrorLayout, ApplyForInAppLoanActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, etNicErrorLayout, ApplyForInAppLoanActivity.this);
                return true;
            }
        }
        return true;
    }

    /**
     * Re-checks the form whenever the keyboard shows or hides, which catches edits that did not
     * end with IME done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateNextButton();
    }

    /**
     * Finishes directly instead of relying on the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the receiver registration in onCreate, so no banner is shown for a destroyed
        // activity.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ApplyForInAppLoanActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Views must be bound before attachValidationListeners, loadAmountsAndTenures,
     * refreshBankAccountStatus and updateNextButton run at the end, because all of them touch
     * these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_in_app_loan);

        // Push banners arrive through notificationReceiver, using the
        // AppConstants.NOTIFICATED_RECIEVED filter.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        balanceLayout = findViewById(R.id.llBalance);
        availableAmountText = findViewById(R.id.tvAvailableAmount);

        balanceLayout.setVisibility(View.GONE);
        // The stored total is divided by 100 before formatting, so a stored 250000 is displayed as
        // formatAmount(2500). The balance row stays hidden when the total is zero or less.
        if (CryptoUtils.getInAppCredit(preferences) > 0.0) {
            availableAmountText.setText(getString(R.string.total_credit_amount) + ": " + getString(R.string.lkr) + " " + CryptoUtils.formatAmount(CryptoUtils.getInAppCredit(preferences) / 100));
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        bankAccountStatusLayout = findViewById(R.id.llBankAccountStatus);
        accountStatusMessage = findViewById(R.id.tvAccountStatusMessage);
        accountStatusAction = (CustomFontTextView) findViewById(R.id.tvAccountStatusAction);

        shimmerLayout = findViewById(R.id.shimmerSelection);
        selectorsLayout = findViewById(R.id.llSelectors);
        nicFrontLayout = findViewById(R.id.rlNICFrontMain);
        nicFrontImageView = findViewById(R.id.ivNICFront);
        // The thumbnails start hidden and only appear once an image for that slot is received.
        nicFrontImageView.setVisibility(View.GONE);
        nicFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The front row ends its chain with 101 and the back row with 100; these are the
                // request codes that onActivityResult maps to frontNicPath and backNicPath.
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ApplyForInAppLoanActivity.this)
                        .compress(1024)
                        .maxResultSize(1080,1080)
                        .start(101);
            }
        });
        nicBackLayout = findViewById(R.id.rlNICBAckMain);
        nicBackImageView = findViewById(R.id.ivNICBack);
        nicBackImageView.setVisibility(View.GONE);
        nicBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ApplyForInAppLoanActivity.this)
                        .compress(1024)
                        .maxResultSize(1080,1080)
                        .start(100);
            }
        });
        selfieImageView = findViewById(R.id.ivSelfie);
        selfieImageView.setVisibility(View.GONE);
        selfieLayout = (RelativeLayout) findViewById(R.id.rlSelfieMain);
        selfieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selfie goes through takePhotoWithPermission with selfieLauncher, so its
                // result lands in onSelfieResult rather than onActivityResult.
                takePhotoWithPermission(selfieLauncher);
            }
        });
        etNameLayout = findViewById(R.id.tilEtName);
        etEmailLayout = (TextInputLayout) findViewById(R.id.tilEtEmail);
        etNicLayout = (TextInputLayout) findViewById(R.id.tilEtNIC);
        nameErrorLayout = findViewById(R.id.llError1);
        etEmailErrorLayout = (LinearLayout) findViewById(R.id.llError2);
        etNicErrorLayout = (LinearLayout) findViewById(R.id.llError3);
        instalmentValueText = (CustomFontTextView) findViewById(R.id.tvInstalmentValue);
        tenureValueText = (CustomFontTextView) findViewById(R.id.tvTenureValue);
        amountValueText = findViewById(R.id.tvAmountValue);
        amountLayout = findViewById(R.id.rlAmount);
        tenureLayout = (RelativeLayout) findViewById(R.id.rlTenure);
        instalmentLayout = (RelativeLayout) findViewById(R.id.rlInstalment);

        // All three rows open the same selector, which edits amount, tenure and instalment
        // together.
        amountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAmountTenureSelector();
            }
        });
        tenureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAmountTenureSelector();
            }
        });
        instalmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAmountTenureSelector();
            }
        });

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        nextButton = findViewById(R.id.btnNext);

        // Forwarded unchanged to the summary screen.
        if (getIntent().hasExtra("isFromQRPay")) {
            isFromQRPay = getIntent().getBooleanExtra("isFromQRPay", false);
        }

        // The drawer menu is placed in container_view without a back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        if (selectedAmount != null) {
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            nextButton.setEnabled(true);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is only reachable while Next is enabled, which requires all three
                // selections. The analytics event records the amount rate, the tenure's sort order
                // and the instalment count.
                new AnalyticsEvent("In-App Credit Next Button Clicked")
                        .addProperty("Amount", "" + selectedAmount.getRate())
                        .addProperty("Tenure", "" + selectedTenure.getSortOrder())
                        .addProperty("Instalments", "" + selectedInstalment.getNumOfInstallments())
                        .logEvent(ApplyForInAppLoanActivity.this);
                // The summary receives the raw text fields, the three image paths, and the
                // selection both as plain values and as whole objects. The tenure is passed as its
                // sort order under "term".
                Intent summary = new Intent(ApplyForInAppLoanActivity.this, InAppRequestSummaryActivity.class);
                summary.putExtra("etName", etNameLayout.getEditText().getText().toString());
                summary.putExtra("etNIC", etNicLayout.getEditText().getText().toString());
                summary.putExtra("selectedFrontNICImage", frontNicPath);
                summary.putExtra("selectedBackNICImage", backNicPath);
                summary.putExtra("etEmail", etEmailLayout.getEditText().getText().toString());
                summary.putExtra("selectedSelfieImage", selfiePath);
                summary.putExtra("term", selectedTenure.getSortOrder());
                summary.putExtra("amount", selectedAmount.getRate());
                summary.putExtra("INSTALMENTS", selectedInstalment.getNumOfInstallments());
                summary.putExtra("isFromQRPay", isFromQRPay);
                summary.putExtra("SELECTED_AMOUNT", selectedAmount);
                summary.putExtra("SELECTED_TENURE", selectedTenure);
                summary.putExtra("SELECTED_INSTALMENT", selectedInstalment);
                startActivity(summary);
            }
        });

        // The final updateNextButton leaves Next disabled on a fresh start, because no selection
        // or image exists yet.
        attachValidationListeners();
        setKeyboardVisibilityListener(this);
        loadAmountsAndTenures();
        refreshBankAccountStatus();
        updateNextButton();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of entries separated by "\n \n"; "a\n \nb" gives 2, and an empty
        // string gives 0 without splitting.
        String notification = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notification.length() > 0) {
            String[] notifications = notification.split("\n \n");
            count = notifications.length;
        }
        // drawerView is null until onCreate binds it, so a call before then only computes the
        // count.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            // The notification row at NOTIFICATION_ITEM_POSITION is built as a new
            // DrawerNotificationItem carrying the fresh count.
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onGetAmountAndTenuresWebJobCompletedEvent(final TaggedList e) {
        // The body runs through runOnUiThread because it changes views and selections. The
        // placeholder is hidden first, whether the job succeeded or failed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideShimmer();
                // The success tag is compared case-insensitively. Any other tag shows the default
                // error dialog and leaves the selections untouched.
                if (e.getTag().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (e.getItems() != null) {
                        amounts = e.getItems();
                        for (int i = 0; i < amounts.size(); i++) {
                            // The first amount whose default flag is 1 or 0 becomes the selection;
                            // if none matches, selectedAmount keeps its previous value.
                            if (amounts.get(i).getMaximum() == 1 || amounts.get(i).getMaximum() == 0) {
                                amounts.get(i).setEnabled(true);
                                selectedAmount = amounts.get(i);
                                break;
                            }
                        }
                    }
                    if (e.getLines() != null) {
                        tenures = e.getLines();
                        for (int i = 0; i < tenures.size(); i++) {
                            // The first tenure with type 1 becomes the selection.
                            // selectDefaultTenureValue then picks that tenure's default instalment
                            // and redraws all rows.
                            if (tenures.get(i).getType() == 1) {
                                tenures.get(i).setSelected(true);
                                selectedTenure = tenures.get(i);
                                break;
                            }
                        }
                        selectDefaultTenureValue();
                    }
                    // updateDueDate rebuilds calendar from the current time, so calendar and
                    // dueDate both end up at now plus the instalment's duration days.
                    calendar = Calendar.getInstance();
                    if (selectedInstalment != null) {
                        calendar.add(Calendar.DAY_OF_YEAR, selectedInstalment.getInAppLoanRates().getNumOfDays());
                        updateDueDate(selectedInstalment.getInAppLoanRates().getNumOfDays());
                    }
                    int selectedLanguageIndex = preferences.getInt("SELECTED_LANGUAGE", 15);
                    String url;
                    if (selectedLanguageIndex == 16) {
                        url = preferences.getString(AppConstants.IN_APP_GUIDE_IMAGE_URL_SI, "");
                    } else if (selectedLanguageIndex == 17) {
                        url = preferences.getString(AppConstants.IN_APP_GUIDE_IMAGE_URL_TA, "");
                    } else {
                        url = preferences.getString(AppConstants.IN_APP_GUIDE_IMAGE_URL_EN, "");
                    }
                    // Re-evaluated after the defaults are set, because a form already complete can
                    // become submittable once the selections exist.
                    updateNextButton();
                } else {
                    showErrorDialog(ApplyForInAppLoanActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * Subscribes this activity for the annotated job event while it is visible, and any Throwable
     * from the subscription is ignored. Together with onStop, this means job replies are only
     * delivered between start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}

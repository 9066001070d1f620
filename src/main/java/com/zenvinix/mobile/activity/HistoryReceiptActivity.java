/*
 * Shows the details of one past transaction as a receipt screen, fetches that receipt as a PDF and
 * offers to open it or the downloads folder. onCreate reads the record from the launching intent,
 * binds the views and passes the record to bindReceiptData, which picks what to show by
 * transaction type. The download button goes through a storage-permission check. Either it
 * downloads at once, or it asks for permission and downloads later from onRequestPermissionsResult
 * or onActivityResult. A local broadcast receiver, live from onCreate to onDestroy, turns push
 * messages into a dialog and a top banner, and the drawer callbacks keep the notification count in
 * the side menu up to date.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.ReceiptPdfDownloader;

import listeners.DialogCallback;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.InAppNotificationDialog;
import app.callback.DrawerNotificationItem;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model.TransactionRecord2;
import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Locale;

/**
 * Acts as the listener for the drawer menu, the checkbox dialog and the password dialog, so every
 * callback from those three lands in this activity.
 */
public class HistoryReceiptActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = HistoryReceiptActivity.class.getSimpleName();
    /**
     * The record read from the DATA extra in onCreate; it stays null when the intent lacks that
     * extra, and bindReceiptData, the download paths and the contact button all read from it, so a
     * launch must supply it.
     */
    private TransactionRecord2 receipt;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView titleText;
    private CustomFontTextView dateText;
    private CustomFontTextView descriptionText;
    private CustomFontTextView amountText;
    private CustomFontTextView accountNumberText;
    private CustomFontTextView accountNameText;
    private CustomFontTextView referenceText;
    private CustomFontTextView paymentMethodText;
    private CustomFontTextView subTotalText;
    private CustomFontTextView serviceFeeText;
    private CustomFontTextView totalText;

    private LinearLayout downloadLayout;
    private RelativeLayout contactUsLayout;

    /**
     * Overwritten in onCreate from the SELECTED_LANGUAGE preference, with 15 as the fallback when
     * that preference is absent.
     */
    private int selectedLanguage = 15;
    /**
     * downloadedFile holds the last PDF that ReceiptPdfDownloader reported as saved, and stays
     * null until a download succeeds.
     */
    private CustomFontTextView earnedPointsText;    private File downloadedFile = null;
    private CustomFontTextView bankNameText;
    /**
     * Registered for the NOTIFICATED_RECIEVED local broadcast in onCreate and unregistered in
     * onDestroy, so it only fires while this screen exists.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // The action-based dialog is handled first, then the banner, so one push can produce
            // both.
            showPushMediaDialog(intent);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                // The payload type picks the banner text: a ProfileUpdate shows its address, an
                // AccountInfo its account name, and any other type shows no banner.
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate info = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(drawerView, HistoryReceiptActivity.this, NotificationHelper.TYPE_DEFAULT, info.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    // The banner view is fetched from the shared helper after make, so its
                    // background is recoloured blue before show displays it.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(drawerView, HistoryReceiptActivity.this, NotificationHelper.TYPE_DEFAULT, info.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    private void showPushMediaDialog(Intent data) {
        // With no action extra the value stays 0 and falls to the default case, which does
        // nothing.
        int action = 0;
        if (data.hasExtra("action")) {
            action = data.getIntExtra("action", 0);
        }

        switch (action) {
            case 7:
                // Action 7 carries a ProfileUpdate, which the receiver shows as its banner.
                preferences.getString("in_app_notifications", "");
                break;
            case 8:
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    // The payload of action 8 is an AccountInfo. Only IllegalStateException from
                    // show is caught, so a state-loss error just gets logged.
                    InAppNotificationDialog.newInstance((AccountInfo) data.getSerializableExtra("push_intent_data")).show(fm, "fragment_in_app_media");
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reports whether the receipt can be saved without asking the user first.
     */
    private boolean checkStoragePermissions() {
        // Above Android Q, meaning API 30 and newer, true is returned without checking, so the
        // download starts right away on those devices.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            return true;
        } else {
            // Check the write permission
            int write_permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Check the read permission
            int read_permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            // Both read and write must be granted; if either is missing the caller asks for both.
            return write_permission == PackageManager.PERMISSION_GRANTED && read_permission == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Builds the download address from the base URL and the transaction id. For example, id 5012
     * gives BASE_URL followed by /download/receipt?id=5012. The mobile or account number is also
     * passed to the downloader.
     */
    private void downloadReceipt(TransactionRecord2 receipt) {
        String fileURL = AppConstants.BASE_URL + "/download/receipt?id=" + receipt.getTransactionId();
        Log.d(TAG, "downloadFile1: " + fileURL);
        new ReceiptPdfDownloader(this, fileURL, receipt.getMobileOrAccountNumber(), new ReceiptPdfDownloader.DownloadCallback() {
            @Override
            public void onSuccess(File file, String fileURL) {
                // The saved file is kept in the field before it is handed to the PDF viewer, so
                // the activity keeps a reference to the last successful download.
                downloadedFile = file;
                Log.d(TAG, "downloadFile2: " + file.length());
                Log.d(TAG, "downloadFile3: " + fileURL);
                CryptoUtils.openPdfFile(HistoryReceiptActivity.this, downloadedFile);

            }

            @Override
            public void onFailure() {
                // On failure the user only sees an error dialog with an OK button, and both of its
                // callbacks do nothing, so closing it leaves the screen unchanged.
                showErrorDialog(HistoryReceiptActivity.this, "", getString(R.string.error_saving_pdf), getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, false, 0, false, 0, false);
            }
        });
    }

    /**
     * Only when the flag is true is the transaction put on the back stack, under the given
     * tag. Any exception is logged and ignored, so the drawer fragment may simply be missing.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean replace, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace removes any fragment already in the container, so calling this again swaps
            // the drawer menu rather than stacking it.
            fragmentTransaction.replace(layoutId, fragment);
            if (replace) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 391 is the value that onActivityResult tests for, and
     * onRequestPermissionsResult downloads whenever the first result is granted.
     */
    private void requestStoragePermissions() {
        // Permission is not granted
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 391);

    }

    /**
     * Fills every receipt view from one record. The description and party fields are picked by
     * transaction type, and the amounts by whether the transfer is foreign. It must run after the
     * views are found in onCreate.
     */
    private void bindReceiptData(TransactionRecord2 receipt) {
        Log.d(TAG, "setupData: " + receipt.getTransactionId());
        // The transaction id is turned into a string and put into the receipt_no format string to
        // form the title.
        titleText.setText(String.format(getString(R.string.receipt_no), receipt.getTransactionId() + ""));

        //date
        dateText.setText(CryptoUtils.formatDate(receipt.getCreatedDate(), "dd-MM-yyyy hh:mm a"));
        paymentMethodText.setText(CryptoUtils.getPaymentMethodName(receipt, this));

        // The shared description prefix is built once, and each branch below appends a bracketed
        // detail to it.
        String descriptionValue = String.format(getString(R.string.receipt_description), CryptoUtils.getTransactionTitle(receipt, this));
        //description
        if (receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_WALLET) {
            bankNameText.setVisibility(View.VISIBLE);
            accountNameText.setVisibility(View.VISIBLE);
            accountNameText.setText(receipt.getMoneyTransferToFirstName());
            bankNameText.setText(receipt.getFundTransferBank().getBankName());
            descriptionText.setText(descriptionValue + " (••••" + CryptoUtils.lastCharacters(receipt.getCardOrAccountNumber(), 4) + " - B2B - " + receipt.getMobileOrAccountNumber() + ")");
        } else if (receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_BANK || receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_SAS_BANK || receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_OWN_FBT) {
            bankNameText.setVisibility(View.VISIBLE);
            accountNameText.setVisibility(View.VISIBLE);
            accountNameText.setText(receipt.getMoneyTransferToFirstName());
            bankNameText.setText(receipt.getFundTransferBank().getBankName());
            descriptionText.setText(descriptionValue + " (••••" + CryptoUtils.lastCharacters(receipt.getCardOrAccountNumber(), 4) + " - B2B - " + receipt.getMobileOrAccountNumber() + ")");
        } else if (receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_FOREIGN_BANK) {
            bankNameText.setVisibility(View.VISIBLE);
            accountNameText.setVisibility(View.VISIBLE);
            accountNameText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhAccountName());
            bankNameText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhBankName());
            descriptionText.setText(descriptionValue + " (••••" + CryptoUtils.lastCharacters(receipt.getCardOrAccountNumber(), 4) + " - " + receipt.getForeignCashTransferPushList().get(0).getSmhAccountNumber() + ")");
        } else if (receipt.getTransactionType() == AppConstants.TRANSACTION_SAMURDHI_BALANCE_TO_WALLET) {
            bankNameText.setVisibility(View.VISIBLE);
            accountNameText.setVisibility(View.VISIBLE);
            accountNameText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhAccountName());
            bankNameText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhBankName());
            descriptionText.setText(descriptionValue + " (••••" + CryptoUtils.lastCharacters(receipt.getCardOrAccountNumber(), 4) + " - " + receipt.getForeignCashTransferPushList().get(0).getSmhAccountNumber() + ")");
        } else {
            // All other types hide the name and bank rows. Type 134 brackets its description, type
            // 118 its loan id, and the rest their mobile or account number.
            bankNameText.setVisibility(View.GONE);
            accountNameText.setVisibility(View.GONE);
            if (receipt.getTransactionType() == 134)
                descriptionText.setText(descriptionValue + " (" + receipt.getDescription() + ")");
            else if (receipt.getTransactionType() == 118)
                descriptionText.setText(descriptionValue + " (" + receipt.getLoanId() + ")");
            else
                descriptionText.setText(descriptionValue + " (" + receipt.getMobileOrAccountNumber() + ")");
        }

        // The points line appears only for a positive cashback. Locale.ENGLISH with %.0f keeps
        // ASCII digits and rounds to a whole number, so 42.0 prints 42 and 12.6 prints 13.
        if (receipt.getCashbackAmountInPoints() > 0) {
            earnedPointsText.setText(String.format(getString(R.string.you_earned_points_for_this_payment), String.format(Locale.ENGLISH, "%.0f", receipt.getCashbackAmountInPoints())));
            earnedPointsText.setVisibility(View.VISIBLE);
        } else {
            earnedPointsText.setVisibility(View.GONE);
        }

        //Account / Mobile number / Card number
        //Reference
        //amount
        if (receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_FOREIGN_BANK) {
            // Math.abs only changes the headline amount, so a negative difference shows as
            // positive here while the subtotal line below keeps its sign.
            amountText.setText(receipt.getSmhCurrencyCode() + " " + CryptoUtils.formatAmount(Math.abs(receipt.getSmhTotalAmount() - (receipt.getSmhTotalServiceFee() / 100.0))));
            referenceText.setText(receipt.getSmhReference());
            accountNumberText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhAccountNumber());
            subTotalText.setText(receipt.getSmhCurrencyCode() + " " + CryptoUtils.formatAmount((receipt.getSmhTotalAmount() - (receipt.getSmhTotalServiceFee() / 100.0))));
            serviceFeeText.setText(receipt.getSmhCurrencyCode() + " " + CryptoUtils.formatAmount((receipt.getSmhTotalServiceFee() / 100.0)));
            totalText.setText(receipt.getSmhCurrencyCode() + " " + CryptoUtils.formatAmount((receipt.getSmhTotalAmount())));
            // This second write replaces the SMH reference set above, so the reference from the
            // first transfer list entry is what ends up on screen.
            referenceText.setText(receipt.getForeignCashTransferPushList().get(0).getSmhReference());
        } else {
            // Local amounts are stored in hundredths and made positive, so an amountInPoints of
            // -12550 shows as 125.50 after the LKR label.
            amountText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(Math.abs(receipt.getAmountInPoints() / 100.0)));
            // The account row mirrors the description rules. Types 134 and 118 show their
            // description or loan id, wallet and local-bank transfers show only a bullet-masked
            // last four characters, and the rest show the full number.
            if (receipt.getTransactionType() == 134)
                accountNumberText.setText(receipt.getDescription());
            else if (receipt.getTransactionType() == 118)
                accountNumberText.setText(receipt.getLoanId() + "");
            else if (receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_WALLET || receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_BANK || receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_SAS_BANK || receipt.getTransactionType() == AppConstants.TRANSACTION_TYPE_WALLET_TO_OWN_FBT)
                accountNumberText.setText("••••" + CryptoUtils.lastCharacters(receipt.getMobileOrAccountNumber(), 4));
            else
                accountNumberText.setText(receipt.getMobileOrAccountNumber());

            // The telco reference wins over the utility reference. A value counts as absent when
            // it is null, empty or the text null in any letter case, and if both are absent the
            // row is hidden.
            if (receipt.getTelcoRef() != null && !receipt.getTelcoRef().equalsIgnoreCase("") && !receipt.getTelcoRef().equalsIgnoreCase("null")) {
                referenceText.setVisibility(View.VISIBLE);
                referenceText.setText(receipt.getTelcoRef());
            } else if (receipt.getUtilRef() != null && !receipt.getUtilRef().equalsIgnoreCase("") && !receipt.getUtilRef().equalsIgnoreCase("null")) {
                referenceText.setVisibility(View.VISIBLE);
                referenceText.setText(receipt.getUtilRef());
            } else {
                referenceText.setVisibility(View.GONE);
                referenceText.setText("-");
            }

            // Despite its name, this variable holds the transaction amount, made positive. The
            // next line holds the fee.
            double convenienceFeeAmount = Math.abs(receipt.getAmountInPoints() / 100.0);
            double convenienceFee = Math.abs(receipt.getConvenienceFeeAmountInPoints() / 100.0);

            subTotalText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(convenienceFeeAmount));
            serviceFeeText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(convenienceFee));
            // The total is amount plus fee after both are made positive. For example, 12550 and
            // 3000 hundredths give 125.50, 30.00 and 155.50.
            totalText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount((convenienceFeeAmount + convenienceFee)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From Q upward, returning from request 391 counts as a grant only if the external storage
        // root is writable. Otherwise a toast explains why the receipt cannot be saved.
        if (requestCode == 391 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Environment.getExternalStorageDirectory().canWrite())
                downloadReceipt(receipt);
            else
                Toast.makeText(this, "Please allow permissions for read/write storage access to save and view bill receipts", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens a file browser for the downloads. The request code and the checkbox state are ignored.
     */
    @Override
    public void onPositive(int requestCode, boolean isChecked) {
        boolean ipad = CryptoUtils.isSamsungDevice();

        Intent openFolder = null;
        // On devices where CryptoUtils.isSamsungDevice returns true, the Samsung My Files launch
        // intent is retargeted with its own action and a start path set to the download directory.
        if (ipad) {
            openFolder = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
            openFolder.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            openFolder.putExtra("samsung.myfiles.intent.extra.START_PATH", CryptoUtils.getDownloadDirectory().getPath());
        } else {
            // Other devices get the system downloads view action.
            openFolder = new Intent("android.intent.action.VIEW_DOWNLOADS");
        }
        startActivity(openFolder);
    }

    @Override
    public void onNegative(int requestCode, boolean isChecked) {

    }

    @Override
    public void onPasswordCancelled(Boolean requestReason) {

    }

    @Override
    public void onPasswordEntered(String password, Boolean requestReason) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry, write storage in the requested order, is checked, and a denial
        // does nothing further.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted. Continue the action or workflow
            // in your app.
            downloadReceipt(receipt);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the receipt directly instead of popping fragments, so the non-back-stack
        // drawer transaction never needs undoing.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every view field would be null.
        setContentView(R.layout.activity_history_receipt);
        if (getIntent().hasExtra("DATA"))
            receipt = (TransactionRecord2) getIntent().getSerializableExtra("DATA");
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleText = findViewById(R.id.tvTitle);
        dateText = findViewById(R.id.tvDate);
        descriptionText = findViewById(R.id.tvDescription);
        amountText = findViewById(R.id.tvAmount);
        accountNumberText = findViewById(R.id.tvAccountNumber);
        accountNameText = findViewById(R.id.tvAccountName);
        referenceText = findViewById(R.id.tvReference);
        paymentMethodText = findViewById(R.id.tvPaymentMethod);
        subTotalText = findViewById(R.id.tvSubTotal);
        serviceFeeText = findViewById(R.id.tvServiceFee);
        totalText = findViewById(R.id.tvTotal);

        downloadLayout = findViewById(R.id.llDownload);
        contactUsLayout = findViewById(R.id.rlContactUs);
        earnedPointsText = findViewById(R.id.tvEarnedPoints);
        bankNameText = findViewById(R.id.tvBankName);

        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // The drawer menu fragment is placed without a back stack entry, so the back button never
        // pops it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Wires the drawer list and layout, which must already be found above.
        setupNavigationDrawer(drawerView, drawerLayout);

        // The download button downloads at once when storage access is available and otherwise
        // asks for it, so the download continues in the permission callbacks.
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "downloadCheck1");
                // Check if you have the permission to download a file
                // If not you request a dangerous permission
                if (checkStoragePermissions()) {
                    Log.d(TAG, "downloadCheck2");
                    //download your file here as you already have permission
                    downloadReceipt(receipt);
                } else {
                    Log.d(TAG, "downloadCheck3");
                    // You asked for the permission
                    requestStoragePermissions();
                }
            }
        });

        // The contact button shares a message titled with the receipt number through WhatsApp,
        // using the helper from the base activity.
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareViaWhatsApp("Receipt - #" + receipt.getTransactionId());
            }
        });

        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean isSelected) {
                // isSelected is passed as the animate flag, so the right-hand drawer closes with
                // animation only when a tab is selected.
                drawerLayout.closeDrawer(Gravity.RIGHT, isSelected);
            }
        });

        // Registered before the data is bound, so a push arriving during setup still reaches the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Binding runs last because it writes into views that are only found above.
        bindReceiptData(receipt);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so no broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Pairs with the registration attempted in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check before the call keeps onStart, which runs on every return to the screen, from
        // registering this activity twice.
        // The screen has no @Subscribe method, so EventBus refuses the registration.
        try {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onBackClicked() {
        // Tapping back in the drawer menu closes the screen the same way the system back button
        // does.
        this.finish();
    }

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of stored notifications, split on a newline, space, newline
        // separator. An empty preference gives 0, and a value of a then separator then b gives 2.
        int orderItemCount = 0;
        String notificationData = preferences.getString("in_app_notifications", "");
        if (notificationData.length() > 0)
            orderItemCount = notificationData.split("\n \n").length;
        if (drawerView != null) {
            // Removing and re-adding the drawer item at the same position replaces it, so the new
            // count shows in the menu.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, orderItemCount));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge, the same side the tab listener closes.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

}

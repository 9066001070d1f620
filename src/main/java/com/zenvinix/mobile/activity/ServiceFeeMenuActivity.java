/*
 * Shows three service fees for one pending payment and a fee description picked by the stored
 * language, inside a right-hand drawer layout. Each fee comes from CryptoUtils.calculateFees with
 * the same intent extras, but with a PaymentCard flagged for loyalty points, left unflagged for
 * card, or flagged as an account for bank. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, turns pushed payloads into a top banner and, for action 8, into a media
 * dialog. EventBus registration is taken in onStart and released in onDestroy. The DrawerListener
 * callbacks finish the screen, open the drawer or rebuild the drawer's notification item.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.Locale;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import org.greenrobot.eventbus.EventBus;
import app.model.AccountInfo;
import app.model.Bank;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

public class ServiceFeeMenuActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    
    private static final String TAG = "ServiceFeeMenuActivity";
    
    private PlaceHolderView drawerView;
    
    private DrawerLayout drawerLayout;
    
    /**
     * Holds the fee description text and also serves as the anchor view that push banners are
     * attached to.
     */
    private CustomFontTextView dateView;
    
    private CustomFontTextView pointsFeeView;
    
    private CustomFontTextView bankFeeView;
    
    private CustomFontTextView cardFeeView;
    
    
    private DrawerMenuFragment drawerMenuFragment;
    
    
    /**
     * Reacts to NOTIFICATED_RECIEVED broadcasts for as long as the activity exists, between
     * registration at the end of onCreate and removal in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            
            // Every broadcast goes through the dialog check first, so an action 8 broadcast that
            // also carries a ProfileUpdate or AccountInfo payload can get both the dialog and a
            // banner.
            showPushMediaDialog(intent);
            
            // A broadcast with no extras, or with no push_intent_data, shows no banner; a payload
            // of any other type is ignored as well.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    
                    // our notification intent was received
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    
                    NotificationHelper.getInstance();
                    // Builds the banner on dateView with the profile update's address as its text,
                    // tints it app_color_blue, then shows it; the getInstance calls reach the same
                    // helper instance that make filled in.
                    NotificationHelper.make(dateView, ServiceFeeMenuActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ServiceFeeMenuActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    
                    // our notification intent was received
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    
                    NotificationHelper.getInstance();
                    // Same banner steps as the ProfileUpdate branch, but the text is the account's
                    // name.
                    NotificationHelper.make(dateView, ServiceFeeMenuActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ServiceFeeMenuActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Opens the in-app media dialog only for action 8; action 7 (a ProfileUpdate, shown as the
     * receiver's banner) and a missing action extra (read as 0) return at once.
     */
    private void showPushMediaDialog(Intent intent) {
        // A missing action extra becomes 0, which lands in the default case and returns without a
        // dialog.
        int action = intent.hasExtra("action") ? intent.getIntExtra("action", 0) : 0;
        switch (action) {
            case 7:
                preferences.getString("in_app_notifications", "");
                return;
            case 8:
                break;
            default:
                return;
        }

        // FragmentManager throws IllegalStateException when a dialog is shown after the activity
        // state is saved; that case is printed and no dialog appears.
        try {
            FragmentManager inAppMediaDialog = getSupportFragmentManager();
            // The payload of action 8 is an AccountInfo; a missing extra passes null to the dialog.
            AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
            InAppNotificationDialog.newInstance(data).show(inAppMediaDialog, "fragment_in_app_media");
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_service_fee_menu);
        
        
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        dateView = findViewById(R.id.tvDate);
        pointsFeeView = findViewById(R.id.tvPointsFee);
        bankFeeView = findViewById(R.id.tvBankFee);
        cardFeeView = findViewById(R.id.tvCardFee);
        
    
        // Each missing extra falls back to the string "0", so parsing below still works; an extra
        // that is present but not numeric makes parseDouble or parseInt throw
        // NumberFormatException and onCreate fails.
        String amount = getIntent().hasExtra("AMOUNT") ? getIntent().getStringExtra("AMOUNT") : "0";
        String paymentId = getIntent().hasExtra("PRODUCT_ID") ? getIntent().getStringExtra("PRODUCT_ID") : "0";
        String biller = getIntent().hasExtra("PAYMENT_TYPE") ? getIntent().getStringExtra("PAYMENT_TYPE") : "0";
        String card = getIntent().hasExtra("ACCOUNT_NUMBER") ? getIntent().getStringExtra("ACCOUNT_NUMBER") : "0";
        // RECEIVER_BANK is read only when ACCOUNT_NUMBER is present; without that extra, null is
        // passed as the bank to every fee call.
        Bank bank = getIntent().hasExtra("ACCOUNT_NUMBER") ? (Bank) getIntent().getSerializableExtra("RECEIVER_BANK") : null;
        
        
        //Points Fee
        PaymentCard paymentCardPoints = new PaymentCard();
        // The loyalty points flag makes this call price the payment as paid with points; the other
        // two calls differ only in the PaymentCard they pass.
        paymentCardPoints.setLoyaltyPoints(true);
        // Only element 0 of the returned array is shown.
        double[] feesPoints = CryptoUtils.calculateFees(Double.parseDouble(amount), Integer.parseInt(paymentId), preferences, paymentCardPoints, Integer.parseInt(biller), card, bank);
        // Shows the fee with two decimals behind the lkr label, e.g. 12.5 becomes "12.50";
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        pointsFeeView.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f",feesPoints[0]));
        
        
        //Card Fee
        PaymentCard paymentCard = new PaymentCard();
        // A PaymentCard with neither flag set gives the card fee.
        double[] feesCard = CryptoUtils.calculateFees(Double.parseDouble(amount), Integer.parseInt(paymentId), preferences, paymentCard, Integer.parseInt(biller), card, bank);
        cardFeeView.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f",feesCard[0]));
    
    
        //Bank Fee
        PaymentCard paymentCardBank = new PaymentCard();
        // The account flag gives the bank fee for the same amount, product and biller.
        paymentCardBank.setAccount(true);
        double[] feesBank = CryptoUtils.calculateFees(Double.parseDouble(amount), Integer.parseInt(paymentId), preferences, paymentCardBank, Integer.parseInt(biller), card, bank);
        bankFeeView.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f",feesBank[0]));
    
        
        // 16 selects the _si text and 17 the _ta text; 15, the default when nothing is stored, and
        // any other value select the _en text. A missing text shows as empty.
        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        
        if (selectedLanguage == 16) {
            dateView.setText(preferences.getString("fees_menu_description_si", ""));
        } else if (selectedLanguage == 17) {
            dateView.setText(preferences.getString("fees_menu_description_ta", ""));
        } else {
            dateView.setText(preferences.getString("fees_menu_description_en", ""));
        }
       
        
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer fragment is not put on the back stack, and onBackPressed finishes the activity
        // directly.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        
        setupNavigationDrawer(drawerView, drawerLayout);
        
        setTabSelectionListener(new TabSelectionListener() {
            
            @Override
            public void setTabSelected(boolean isSelected) {
                
                // Closes the right-hand drawer; isSelected decides whether the close is animated.
                drawerLayout.closeDrawer(Gravity.RIGHT, isSelected);
            }
        });
        
        // Registered last, after every view field is set, because the receiver's banners and
        // dialog use dateView and the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }
    
    /**
     * Swaps in the fragment; only when movetoCurrent is true is a back stack entry added, named
     * fragName. Any exception, such as committing after state save, is logged and the swap is
     * skipped.
     */
    private void replaceFragment(final Fragment fragment, int viewId, boolean movetoCurrent, String fragName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(viewId, fragment);
            if (movetoCurrent)
                ft.addToBackStack(fragName);
            ft.commit();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        
        // Stored notifications are one string with entries separated by "\n \n".
        String notificationCount = preferences.getString("in_app_notifications", "");
        
        int inAppNotifications = 0;
        
        // The length check is needed because splitting an empty string still yields one element,
        // which would count as one notification.
        if (notificationCount.length() > 0) {
            // E.g. "a\n \nb\n \nc" splits into 3 entries.
            inAppNotifications = notificationCount.split("\n \n").length;
        }
        
        if (drawerView != null) {
            int pos = AppConstants.DRAWER_NOTIFICATION_POSITION;
            
            // Removing the old item first keeps a single notification item at that drawer
            // position, now carrying the new count.
            drawerView.removeView(pos);
            drawerView.addView(pos, new DrawerNotificationItem(this, 8, this, inAppNotifications));
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    @Override
    protected void onDestroy() {
        
        // Pairs with the registration in onCreate, so the receiver stops before the views it
        // touches are gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        
        // Releases the registration taken in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, and onStart runs again each time
        // the screen comes back, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}

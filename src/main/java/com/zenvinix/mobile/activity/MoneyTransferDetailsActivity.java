/*
 * Displays one transfer record passed in the starting intent under the key DATA, writing each
 * field into its own labelled text view. It also sets up the same right-side drawer and drawer
 * menu fragment as the terms screen. Labels come from string resources, with values appended after
 * them. EventBus registration is tied to onStart and onStop. Users leave through onBackClicked,
 * because the system back press is overridden to do nothing.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.Intent;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.Locale;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.model.TransferRecord;

import org.greenrobot.eventbus.EventBus;

public class MoneyTransferDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView toText;
    private CustomFontTextView fromText;
    private CustomFontTextView transferDateText;
    private CustomFontTextView statusText;
    private CustomFontTextView referenceText;
    private CustomFontTextView toNameText;
    private CustomFontTextView fromNameText;
    private CustomFontTextView amountText;
    private TransferRecord transferRecord;
    private final boolean detailsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_details);
        toText = findViewById(R.id.tvTo);
        fromText = findViewById(R.id.tvFrom);
        amountText = findViewById(R.id.tvAmount);
        statusText = findViewById(R.id.tvStatus);
        transferDateText = findViewById(R.id.tvTransferDate);
        referenceText = findViewById(R.id.tvReference);
        toNameText = findViewById(R.id.tvToName);
        fromNameText = findViewById(R.id.tvFromName);

        // All views are looked up before this check. Without extras they keep their layout text,
        // and only the drawer setup below runs.
        if(getIntent().getExtras() != null) {
            transferRecord = (TransferRecord) getIntent().getExtras().getSerializable("DATA");

            toText.setText(getResources().getString(R.string.money_transfer_details_to) + " " + transferRecord.getToAccount());
            fromText.setText(getResources().getString(R.string.money_transfer_details_from) + " " + transferRecord.getFromAccount());
            // %.2f with Locale.ENGLISH always gives a dot and two decimals, whatever the device
            // locale; for example, 1500.5 becomes "1500.50". The lkr label is placed before the
            // number.
            amountText.setText(getResources().getString(R.string.money_transfer_amount) + " " +
                    getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", transferRecord.getAmount()));
            // status codes: 2 completed, -1 failed, 1 pending
            if (transferRecord.getStatus() == 2) {
                statusText.setText(getResources().getString(R.string.status) + " " + getResources().getString(R.string.money_transfer_completed));
            } else if (transferRecord.getStatus() == -1) {
                statusText.setText(getResources().getString(R.string.status) + " " + getResources().getString(R.string.failed));
            } else if (transferRecord.getStatus() == 1){
                statusText.setText(getResources().getString(R.string.status) + " " + getResources().getString(R.string.pending));
            } else {
                // Any other status code, such as 0 or 3, shows a dash.
                statusText.setText(getResources().getString(R.string.status) + " -");
            }
            // The date pattern puts the day first, then the month, then the four-digit year, each
            // separated by a slash.
            transferDateText.setText(getResources().getString(R.string.transferred_date) + " " + CryptoUtils.formatDate(transferRecord.getTransferDate(), "dd/MM/yyyy"));
            // The reference is prefixed with "#" right after its label.
            referenceText.setText(getResources().getString(R.string.reference) + " #" + transferRecord.getReference());
            // The first and last names are joined with one space after the name label; the from
            // line below follows the same format.
            toNameText.setText(getResources().getString(R.string.name) + ": " + transferRecord.getToFirstName() + " " + transferRecord.getToLastName());
            fromNameText.setText(getResources().getString(R.string.name) + ": " + transferRecord.getFromFirstName() + " " + transferRecord.getFromLastName());


        }


        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu is created with the first flag false here, whereas the terms screen
        // passes true.
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // With addToBackStack false no back stack entry is pushed.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeholderView, drawerLayout);
        hideKeyboardFromFocus(this);
    }

    /**
     * Required by TabSelectionListener, but no listener is set on this screen, so tab selection
     * does nothing here.
     */
    @Override
    public void setTabSelected(boolean isTabSelected) {
    }

    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);

            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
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

    /**
     * Uses the same count rule as the terms screen: an empty string gives 0, and each blank-line
     * separator between notes adds one.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppNotes = preferences.getString("in_app_notifications","");
        int inAppNotesCnt=0;
        if(inAppNotes.length()>0) {
            String[] inAppNotesArr = inAppNotes.split("\n \n");
            inAppNotesCnt = inAppNotesArr.length;
        }
        if(null == placeholderView) return;
        placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
        placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem
                (this, 8,this,inAppNotesCnt));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The empty body means the system back press neither finishes this screen nor pops fragments.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors, such as registering a second time, are swallowed. onStop
        // unregisters, so each onStart begins unregistered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored){}
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}

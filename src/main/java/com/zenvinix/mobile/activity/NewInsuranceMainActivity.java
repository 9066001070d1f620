/*
 * Shows an insurance offer screen: two fees saved in shared preferences are printed as amount,
 * service fee and total, and a backslash-separated cover list, picked by the saved language, fills
 * a recycler list of TokenHolder rows. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, turns in-app push broadcasts carrying a ProfileUpdate or AccountInfo into
 * a blue NotificationHelper banner over the list. The drawer menu fragment is placed in its
 * container and the navigation drawer is wired to it, and onNotificationsUpdated rebuilds the
 * drawer's notification row with a fresh unread count. The buy button opens
 * InsurancePolicyDetailsActivity with a LoanSummary under the "DATA" extra.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.InsuranceScopeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.dialog.DrawerMenuFragment;

import app.model.AccountInfo;
import app.model.LoanSummary;
import app.model.ProfileUpdate;
import app.model.TokenHolder;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public class NewInsuranceMainActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener
{
    private static final String TAG = NewInsuranceMainActivity.class.getSimpleName();

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private RecyclerView policiesRecyclerView;
    private InsuranceScopeAdapter policyAdapter;
    private CustomFontTextView serviceFeeText;
    private CustomFontTextView totalText;
    private CustomFontTextView amountText;
    private CustomFontButton buyButton;
    /**
     * Only a broadcast whose extras hold a ProfileUpdate or an AccountInfo under
     * "push_intent_data" produces a banner; any other payload, or an intent with no extras at all,
     * returns without effect.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if(intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // The banner is anchored to the policies list and uses the profile
                        // update's address as its text.
                        NotificationHelper.make(policiesRecyclerView, NewInsuranceMainActivity.this, NotificationHelper.TYPE_DEFAULT,
                                profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        // The colour is applied to the helper's view after make builds it and
                        // before show displays it.
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // Same banner as the profile branch, but the text is the account name.
                        NotificationHelper.make(policiesRecyclerView, NewInsuranceMainActivity.this, NotificationHelper.TYPE_DEFAULT,
                                accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else {
                        return;
                    }
                }
            }else{
                return;
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate so the process-wide LocalBroadcastManager
        // stops holding this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_insurance_main);

        // Registered before policiesRecyclerView is looked up; LocalBroadcastManager delivers
        // sendBroadcast results later on the main looper, so onCreate has finished before the
        // receiver can use the list.
        LocalBroadcastManager.getInstance(this).registerReceiver((notificationReceiver),
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        amountText = findViewById(R.id.tvAmount);
        serviceFeeText = findViewById(R.id.tvServiceFee);
        totalText = findViewById(R.id.tvTotal);
        buyButton = findViewById(R.id.btnBuy);
        // Fees are stored as text; a missing key gives "0" and shows 0.00, while non-numeric text
        // throws NumberFormatException out of onCreate.
        double platformFee = Double.parseDouble(preferences.getString(AppConstants.INSURANCE_PA_PLATFORM_FEE, "0"));
        double policyFee = Double.parseDouble(preferences.getString(AppConstants.INSURANCE_PA_POLICY_FEE, "0"));
        // Locale.ENGLISH keeps a dot as decimal separator on any device locale; the lkr string is
        // joined into the pattern itself, so for policyFee 1250.5 the label reads the lkr text
        // followed by " 1250.50".
        amountText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.2f", policyFee));
        serviceFeeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.2f", platformFee));
        // The total is the plain sum rounded by %.2f, e.g. 1000 + 50.5 shows 1050.50.
        totalText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr)+" %.2f", platformFee+policyFee));
        policiesRecyclerView = findViewById(R.id.rvPolicies);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Not added to the back stack, so pressing back never pops the drawer menu; onBackPressed
        // finishes the activity instead.
        showFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        policiesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Starts with an empty list; rows are added once the scope string below has been split.
        policyAdapter = new InsuranceScopeAdapter(this, new ArrayList<TokenHolder>());
        policiesRecyclerView.setAdapter(policyAdapter);
        policyAdapter.setClickListener(new InsuranceScopeAdapter.OnScopeClickListener() {
            @Override
            public void onScopeSelected(TokenHolder scope) {

            }
        });
        String scopeString;
        // With no saved language the default 15 takes the English branch.
        int lang = preferences.getInt("SELECTED_LANGUAGE", 15);
        // 16 = Sinhala, 17 = Tamil, anything else falls back to English
        if(lang == 16){
            // A missing key yields "empty", which passes the split and the blank filter and shows
            // as a single row.
            scopeString = preferences.getString(AppConstants.INSURANCE_PA_SCOPE_SI, "empty");
        }else if(lang == 17){
            scopeString = preferences.getString(AppConstants.INSURANCE_PA_SCOPE_TA, "empty");
        }else{
            scopeString = preferences.getString(AppConstants.INSURANCE_PA_SCOPE_EN, "empty");
        }
        Log.d(TAG, "scope: "+scopeString);

        // The Java literal is the regex \\, which matches one literal backslash, so "A\B\\C" gives
        // ["A", "B", "", "C"]; split drops trailing empty pieces but keeps inner and leading ones.
        List<String> list = Arrays.asList(scopeString.split("\\\\"));
        ArrayList<TokenHolder> scopes = new ArrayList<>();
        for(int i=0; i<list.size(); i++){
            // Skips the empty pieces left by a leading backslash or by two backslashes in a row.
            if(!list.get(i).equalsIgnoreCase("")) {
                scopes.add(new TokenHolder(list.get(i)));
            }
        }
        policyAdapter.addScopes(scopes);
        // The adapter is told to redraw after the scopes are added, since it was bound while still
        // empty.
        policyAdapter.notifyDataSetChanged();

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details screen gets a fixed id of 1 and the cover title string as the
                // reference.
                LoanSummary summary = new LoanSummary();
                summary.setId(1);
                summary. setReference(getResources().getString(R.string.personal_accident_cover));
                Intent detailsIntent = new Intent(NewInsuranceMainActivity.this, InsurancePolicyDetailsActivity.class);
                detailsIntent.putExtra("DATA", summary);
                startActivity(detailsIntent);
            }
        });
    }

    /**
     * Replaces whatever fragment the container holds and adds to the back stack only on request;
     * any exception from building or committing the transaction is printed and swallowed, leaving
     * the container unchanged.
     */
    private void showFragment(Fragment fragment, int container, boolean addToBackStack,
                              String fragmentTag){
        try {
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment);
            if(addToBackStack){
                fragmentTransaction.addToBackStack(fragmentTag);
            }
            fragmentTransaction.commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Any Throwable from registering, such as EventBus rejecting an object that has no
            // subscriber methods, is ignored so onStart always completes; unregistering an object
            // that was never registered only makes EventBus log a warning.
            EventBus.getDefault().register(this);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tab selection needs no action on this screen.
     */
    @Override
    public void setTabSelected(boolean closeCurrentActivity) {
    }

    @Override
    public void onBackClicked() {
        // Finishes without starting another screen, exactly like onBackPressed.
        this.finish();
    }

    @Override
    public void onDrawerClicked() {
        // DrawerLayout throws IllegalArgumentException if the layout has no drawer with right
        // gravity.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Entries are separated by "\n \n", so "a\n \nb\n \nc" counts 3; the length check keeps an
        // empty string at 0, since splitting "" would still give one element.
        String notifications = preferences.getString("in_app_notifications", "");
        int unreadCount = 0;
        if(notifications.length()>0){
            unreadCount = notifications.split("\n \n").length;
        }
        if(drawerView!=null){
            // Removing and re-adding at the same position replaces the notification row with one
            // built from the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only defers to the base class; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
    }
}

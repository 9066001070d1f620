/*
 * Shows caller-supplied HTML in a WebView beneath the shared drawer menu. onCreate installs the
 * drawer fragment and, only when the launching intent has a DATA extra, loads that string as UTF-8
 * text/html with JavaScript enabled. The drawer callbacks open the drawer on the right or refresh
 * its notification count, and both back paths simply finish.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;

public class WebViewActivity extends BaseActivity implements BaseActivity.TabSelectionListener, DrawerMenuFragment.DrawerListener {
    private DrawerLayout drawerLayout;
    private PlaceHolderView placeholderView;
    private DrawerMenuFragment drawerMenuFragment;

    private WebView webView;

    private String title = "";
    private String url = "";
    private String subtitle = "";
    private String data = "";

    private int pageFlags = 0;

    @Override
    public void setTabSelected(boolean isSelected) {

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
        int notifications = 0;
        String existingNotifications =
                preferences.getString("in_app_notifications", "");
        if (existingNotifications.length() > 0) {
            // Same counting as elsewhere: entries are separated by "\n \n", and an empty
            // preference means zero.
            String[] temp = existingNotifications.split("\n \n");
            notifications = temp.length;
        }
        if (placeholderView != null) {
            placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notifications));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber class has no @Subscribe methods or is already
        // registered, and any such error is ignored here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering on every stop limits delivery to the period between onStart and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webView);

        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Placed without a back stack entry; a failed commit is only printed by replaceFragment.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        webView.getSettings().setJavaScriptEnabled(true);

        // Without a DATA extra the WebView stays blank. A null base URL makes the page load
        // against about:blank, so relative links in the HTML have nothing to resolve against.
        if (getIntent().hasExtra("DATA")) {
            webView.loadDataWithBaseURL(null, getIntent().getStringExtra("DATA"), "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same helper as in the voucher screen: the transaction joins the back stack under the tag
     * only when backStack is true, and exceptions are printed rather than thrown.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean backStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (backStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

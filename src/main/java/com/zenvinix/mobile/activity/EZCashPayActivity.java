/*
 * Pays an amount through a web payment page. onCreate reads the AMOUNT extra, configures a WebView
 * and queues CreateInvoiceJob. A SingleValueRecord event then carries the invoice value, which is
 * URL-encoded and posted to the gateway page in the WebView, or an error dialog closes the screen.
 * The WebView client sets resultReceived when the result page finishes loading; after that, link
 * navigations are fetched on a background thread instead of being shown. A local broadcast
 * receiver, alive from onCreate to onDestroy, shows profile or account push messages as a banner,
 * and a JavaScript bridge lets the page show toasts.
 */
package com.zenvinix.mobile.activity;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import listeners.DialogCallback;
import app.dialog.DrawerMenuFragment;
import app.events.SingleValueRecord;
import app.jobs.CreateInvoiceJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EZCashPayActivity extends BaseActivity
        implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = EZCashPayActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TextView emptyMessage;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment menuFragment;
    private WebView webView;
    /**
     * Written in onPageFinished and read in shouldOverrideUrlLoading, both WebView client
     * callbacks; nothing in this class sets it back to false.
     */
    private boolean resultReceived = false;
    /**
     * Stays empty unless AMOUNT is a non-null string extra, and is passed to CreateInvoiceJob as
     * is.
     */
    private String amount = "";

    /**
     * Replaces whatever is in frameRes without a back stack entry when backStack is false. Any
     * exception from the transaction is printed and swallowed, so the drawer menu may just not
     * appear.
     */
    private void addFragment(Fragment fragment, int frameRes, boolean backStack, String name) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(frameRes, fragment);
            if(backStack){
                transaction.addToBackStack(name);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ez_cash_pay_activity);
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMessage=findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        webView = findViewById(R.id.webview);
        menuFragment = DrawerMenuFragment.newInstance(false, false, false);
        addFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);
        //Notification receiver registration
        LocalBroadcastManager.getInstance(EZCashPayActivity.this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Checks both the bundle and the value, so a missing bundle or a null AMOUNT leaves amount
        // empty.
        if(getIntent().getExtras() != null && getIntent().getExtras().getString("AMOUNT") != null){
            amount = getIntent().getExtras().getString("AMOUNT");
        }

        // JavaScript and DOM storage are turned on for the gateway page, while file and content
        // access are turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccess(false);
        // A minimum of 1 leaves the page's own small font sizes as they are.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        //Web client
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The whole URL is compared, ignoring case, so a different query string or a
                // trailing slash does not count as the result page.
                if(url.equalsIgnoreCase("http://api-dev.example:8080/api/ezcash/result")){
                    resultReceived = true;
                }
            }
            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {

                // Runs on a WebView background thread, so the blocking connection is allowed here.
                // Any failure is swallowed.
                if(request.getUrl().toString().equalsIgnoreCase("http://api-dev.example:8080/api/ezcash/result")){

                    try {
                        URL url = new URL(request.getUrl().toString());
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        try (InputStream input = urlConnection.getInputStream()) {
                            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                            org.json.simple.JSONObject entireResponse = (org.json.simple.JSONObject) parser.parse(
                                    new InputStreamReader(input, StandardCharsets.UTF_8));
                        } finally {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }
                    } catch (Exception e){

                    }
                }
                // Returning null in every case lets the WebView load each request itself, the
                // result URL included.
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Once the result page has loaded, further navigation is fetched here instead of in the view
                    if(resultReceived){
                        view.getContentDescription();
                        // This callback runs on the main thread, where network I/O is not allowed,
                        // so the fetch runs on a new thread. Returning true keeps the WebView on
                        // its current page.
                        new Thread(() -> {
                            try {
                                URL pageUrl = new URL(url);
                                URLConnection urlConnection = pageUrl.openConnection();
                                urlConnection.connect();
                                InputStream input = urlConnection.getInputStream();
                                org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                                org.json.simple.JSONObject entireResponse = (org.json.simple.JSONObject) parser.parse(
                                        new InputStreamReader(input, StandardCharsets.UTF_8));
                            } catch (Exception e){

                            }
                        }).start();
                        return true;
                    }
                } catch (Exception e){

                }

                return false;
            }
        });

        //Javascript bridge
        webView.addJavascriptInterface(new JsToastBridge(EZCashPayActivity.this), "HTMLOUT");

        //Call API
        showLoading();
        // The loading indicator stays up until onPostEZCashWebJobCompletedEvent hides it.
        jobManager.addJobInBackground(new CreateInvoiceJob(amount));
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to match the registration in onCreate.
        LocalBroadcastManager.getInstance(EZCashPayActivity.this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }



    @Override
    public void setTabSelected(boolean b) {

    }

    @Override
    public void onBackClicked() {
        // No result is set, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Same count as the other drawer screens: "\n \n" separates entries, so "a\n \nb" counts 2
        // and an empty string counts 0.
        int count = 0;
        String serializedIds = preferences.getString("in_app_notifications", "");
        if(serializedIds.length() > 0)
            count = serializedIds.split("\n \n").length;
        if(placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, EZCashPayActivity.this, count));
        }
    }

    //Receivers
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pushContext, Intent extras) {
            int extra = extras.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (extras.getExtras() != null) {
                if (extras.getSerializableExtra("push_intent_data") != null) {
                    if (extras.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) extras.getSerializableExtra("push_intent_data");
                        NotificationHelper notificationHelper = NotificationHelper.getInstance();
                        notificationHelper.make(recyclerView, EZCashPayActivity.this, notificationHelper.DURATION_DEFAULT, profileUpdate.getMessage(), notificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(EZCashPayActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (extras.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) extras.getSerializableExtra("push_intent_data");
                        NotificationHelper notificationHelper = NotificationHelper.getInstance();
                        notificationHelper.make(recyclerView, EZCashPayActivity.this, notificationHelper.DURATION_DEFAULT, accountInfo.getMessage(), notificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(EZCashPayActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    /**
     * With the default posting thread the handler may run off the UI thread, so it switches to the
     * UI thread itself. An empty value shows an error dialog whose two buttons both finish with
     * RESULT_CANCELED. Otherwise the value is URL-encoded, so "a b&c" becomes "a+b%26c", and sent
     * as the merchantInvoice parameter in a POST with no body.
     */
    @Subscribe
    public void onPostEZCashWebJobCompletedEvent(SingleValueRecord event) {
        runOnUiThread (() -> {
            hideLoading();
            try {
                if (event.getValue().length() > 0) {
                    String dataSend = URLEncoder.encode(event.getValue(), "UTF-8");
                    String urlServlet = "https://ipg.dialog.lk/ezCashIPGExtranet/servlet_sentinal?merchantInvoice=" + dataSend;
                    webView.postUrl(urlServlet, null);
                } else {
                    showErrorDialog(EZCashPayActivity.this, null, getString(R.string.default_error_message), getString(R.string.ok), null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }, false, 0, false, 0, false);
                }
            } catch (Exception e) {
                // Also reached when the value is null, since length() then throws, and it closes
                // the screen the same way.
                showErrorDialog(EZCashPayActivity.this, null, getString(R.string.default_error_message), getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }, false, 0, false, 0, false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A repeat registration makes EventBus throw; that error, like any other here, is
            // ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().unregister(this);
    }
    //Javascript class
    public class JsToastBridge{
        Context context;
        JsToastBridge(Context context){this.context = context;}
        @JavascriptInterface
        public void showToast(String data){
            Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Shows one Notification passed as a serializable "DATA" extra: it queues MarkNotificationReadJob
 * for it, then fills the date, the title and the message in the language saved in preferences, an
 * optional link, an image for type 3 and a video page. The message is set both on a hidden text
 * view and as HTML in a WebView, which is what the user sees. The same drawer menu fragment and
 * navigation drawer setup as the other screens is used, and selecting a tab closes the drawer.
 * Back navigation, by button or drawer callback, opens the dashboard first when the intent carries
 * fromSplash set to true.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MarkNotificationReadJob;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import im.delight.android.webview.AdvancedWebView;

import app.events.RangePair;

import app.dialog.DrawerMenuFragment;

import app.model.Notification;

import org.greenrobot.eventbus.Subscribe;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

public class NotificationDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = NotificationDetailsActivity.class.getSimpleName();

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private CustomFontTextView messageText;
    private CustomFontTextView titleText;
    private AppCompatImageView notificationImage;
    private CustomFontTextView urlText;
    private CustomFontTextView dateTimeText;
    private DrawerLayout drawerLayout;
    private AdvancedWebView webView;
    private WebView htmlWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleText = findViewById(R.id.title_tv);
        messageText = findViewById(R.id.tvMessage);
        notificationImage = findViewById(R.id.imageView);
        urlText = findViewById(R.id.tvUrl);
        dateTimeText = findViewById(R.id.tvDateTime);
        webView = findViewById(R.id.webView);
        htmlWebView = findViewById(R.id.webView2);
        // Hidden from the start; the Spanned text is still set on it below, but the message is
        // shown through htmlWebView.
        messageText.setVisibility(View.GONE);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        // The boolean from tab selection is passed as closeDrawer's animate flag.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean complete) {
                drawerLayout.closeDrawer(Gravity.RIGHT, complete);
            }
        });

        // Without a "DATA" extra only the drawer is set up and the detail views stay empty.
        if(getIntent().hasExtra("DATA")){
            Notification notification = (Notification) getIntent().getSerializableExtra("DATA");
            // Read-marking is queued in the background before anything is displayed.
            jobManager.addJobInBackground(new MarkNotificationReadJob(notification.getNotificationId()));
            CryptoUtils.formatDate(notification.getCreatedDate());
            // Printed as two-digit day, two-digit month and four-digit year separated by dashes;
            // the result is then used as a String.format pattern.
            dateTimeText.setText(String.format(CryptoUtils.formatDate(notification.getCreatedDate(), "dd-MM-yyyy")));
            int language = preferences.getInt("SELECTED_LANGUAGE", 15);
            htmlWebView.reload();
            Spanned sp;
            // 16 = Sinhala, 17 = Tamil, anything else falls back to English
            if(language == 16){
                sp = Html.fromHtml(notification.getMessageSinhala());
                messageText.setText(sp);
                titleText.setText(notification.getTitleSinhala());
                // A null base URL means relative links in the message have no page to resolve
                // against; declaring UTF-8 keeps non-Latin script intact.
                htmlWebView.loadDataWithBaseURL(null, notification.getMessageSinhala(), "text/html", "UTF-8", null);
            }else if(language == 17){
                sp = Html.fromHtml(notification.getMessageTamil());
                messageText.setText(sp);
                titleText.setText(notification.getTitleTamil());
                htmlWebView.loadDataWithBaseURL(null, notification.getMessageTamil(), "text/html", "UTF-8", null);
            }else{
                sp = Html.fromHtml(notification.getMessageEnglish());
                messageText.setText(sp);
                titleText.setText(notification.getTitleEnglish());
                htmlWebView.loadDataWithBaseURL(null, notification.getMessageEnglish(), "text/html", "UTF-8", null);
            }
            // Both an empty string and the literal text "null" mean there is no link, and the link
            // view is removed from the layout.
            if(notification.getUrl().equalsIgnoreCase("") || notification.getUrl().equalsIgnoreCase("null")){
                urlText.setVisibility(View.GONE);
            }else{
                String url = notification.getUrl();
                urlText.setText(url);
                urlText.setVisibility(View.VISIBLE);
                urlText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link is opened with ACTION_VIEW; if no app handles the URI,
                        // startActivity throws ActivityNotFoundException.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
            // Only notifications of type 3 show the image view; every other type hides it.
            if(notification.getType() == 3){
                String imageUrl = notification.getMediaUrl();
                // Empty or literal "null" image URLs skip the download but still leave the image
                // view visible.
                if(imageUrl!=null && !imageUrl.equalsIgnoreCase("") && !imageUrl.equalsIgnoreCase("null")){
                    notificationImage.setVisibility(View.VISIBLE);
                    // An empty LazyHeaders builder means the image request carries no extra
                    // headers.
                    GlideUrl imageRequest = new GlideUrl(imageUrl,
                            new LazyHeaders.Builder()
                                    .build());
                    // A spinning ring with stroke width 8 and radius 10 is shown as the
                    // placeholder until Glide finishes loading.
                    CircularProgressDrawable loop = new CircularProgressDrawable(this);
                    loop.setStrokeWidth(8);
                    loop.setCenterRadius(10f);
                    loop.start();
                    Glide.with(this)
                            .load(imageRequest)
                            .apply(new RequestOptions()
                                    .placeholder(loop))
                            .into(notificationImage);
                }else{
                    notificationImage.setVisibility(View.VISIBLE);
                }
            }else{
                notificationImage.setVisibility(View.GONE);
            }
            // As with the link, empty or "null" means no video, and the video view is removed from
            // the layout.
            if(notification.getVideoUrl().equalsIgnoreCase("") || notification.getVideoUrl().equalsIgnoreCase("null")){
                webView.setVisibility(View.GONE);
            }else{
                String videoUrl = notification.getVideoUrl();
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(videoUrl);
            }
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same helper as in the other screens: replaces the container's fragment, uses the back stack
     * only on request, and swallows any transaction exception after printing it.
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

    /**
     * The read-marking result needs no handling on this screen.
     */
    @Subscribe
    public void onPostNotificationMarkAsReadWebJobCompletedEvent(RangePair event) {
    }

    @Override
    public void onBackClicked() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing dashboard in the task forward and closes
        // everything above it, or starts a new one, before this screen finishes.
        if(getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)){
            Intent intent = new Intent(NotificationDetailsActivity.this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        this.finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Unread entries are counted by splitting on "\n \n", with an empty string counting 0, and
        // the drawer's notification row is rebuilt at its fixed position.
        String notifications = preferences.getString("in_app_notifications", "");
        int unreadCount = 0;
        if(notifications.length()>0){
            unreadCount = notifications.split("\n \n").length;
        }
        if(drawerView!=null){
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, NotificationDetailsActivity.this, unreadCount));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same handling as onBackClicked, so the hardware back key and the header's back button
        // behave alike.
        if(getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)){
            Intent intent = new Intent(NotificationDetailsActivity.this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        this.finish();
    }
}

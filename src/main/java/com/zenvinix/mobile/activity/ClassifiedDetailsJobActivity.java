/*
 * Shows one job classified, received as a serialized DATA extra, either as the poster's own
 * listing or as someone else's. onCreate reads the IS_MY_LISTING, fromDeepLink and DATA extras and
 * then calls populateViews, which picks the owner layout (status badge, unlist and extend buttons)
 * or the visitor layout (contact actions and a queued view-count job). Unlisting is a chain: a
 * confirmation dialog, onRejected, a background UnlistClassifiedJob, and then a TextPairA event on
 * the main thread that closes the screen or shows an error. While the activity lives, a local
 * broadcast receiver shows push banners and the drawer's notification count is rebuilt on request.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.adapters.ImagePagerAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.callback.DrawerNotificationItem;
import app.events.TextPairA;
import app.model2.Classified;
import app.model3.Member;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import notification.NotificationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the listener for the drawer, the tab and keyboard callbacks, the checkbox dialog and the
 * confirmation dialog; several of these callbacks are empty here.
 */
public class ClassifiedDetailsJobActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {

    public static final String TAG = "ClassifiedDetailsJobActivity";

    private DrawerLayout drawerLayout;
    private PlaceHolderView notificationsView;
    private LinearLayout backButton;
    private RelativeLayout cartLayout, contactLayout, backgroundLayout;
    private CustomFontTextView titleText, descriptionText, amountText, expiresOnText, viewsText,
            jobStatusText, locationText, countryText, statusText;
    private CustomFontButton unlistButton, extendButton;
    private LinearLayout chatLayout, callLayout, shareLayout;
    /**
     * Holds one JSONObject per image name, each with the single key imageName, in the form
     * ImagePagerAdapter is given; it starts empty and is only appended to.
     */
    private ArrayList<JSONObject> imageList = new ArrayList<>();
    private ViewPager viewPager;
    private ImagePagerAdapter imageAdapter;
    private PageIndicatorView pageIndicator;
    /**
     * Set only from the DATA extra; when that extra is absent it stays null and populateViews
     * never runs.
     */
    private Classified classifiedData;
    /**
     * isMyListing switches populateViews to the owner layout; fromDeepLink makes each back path
     * start DashboardActivity before finishing.
     */
    private boolean loaded = false, isMyListing = false, fromDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classified_details_job_activity);
        // initiating views
        shareLayout = findViewById(R.id.btnShare);
        unlistButton = findViewById(R.id.btnUnlist);
        contactLayout = findViewById(R.id.rlContact);
        titleText = findViewById(R.id.tvTitle);
        descriptionText = findViewById(R.id.tvDescription);
        backgroundLayout = findViewById(R.id.llBackground);
        viewsText = findViewById(R.id.tvViews);
        amountText = findViewById(R.id.tvAmount);
        cartLayout = findViewById(R.id.rlCart);
        expiresOnText = findViewById(R.id.tvExpiresOn);
        chatLayout = findViewById(R.id.llChat);
        callLayout = findViewById(R.id.llCall);
        jobStatusText = findViewById(R.id.tvJobStatus);
        locationText = findViewById(R.id.tvLocation);
        countryText = findViewById(R.id.tvCountry);
        extendButton = findViewById(R.id.btnExtend);
        statusText = findViewById(R.id.tvStatus);
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        // Relies on classifiedData having been set from the DATA extra. The shared text is the
        // stored message, a space, then the base URL plus the category's deep-link name plus "?q="
        // and the unique id; with no stored message the text starts with the space.
        shareLayout.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String message = preferences.getString("classifieds_deeplink_message", "");
            String url = AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classifiedData.getClassifiedCategory().getDeepLinkName() + "?q=" + classifiedData.getUniqueId();
            message = message + " " + url;
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, message));
        });
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);
        // Each flag defaults to false, so a missing extra and a false extra behave the same.
        if (getIntent().hasExtra("IS_MY_LISTING"))
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        if (getIntent().hasExtra("fromDeepLink"))
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        if (getIntent().hasExtra("DATA")) {
            classifiedData = (Classified) getIntent().getSerializableExtra("DATA");
            // Runs before the drawer views and back button are looked up; populateViews touches
            // only the views already assigned above.
            populateViews();
        }
        notificationsView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(v -> {
            if (fromDeepLink) {
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
            }
            finish();
        });
        unlistButton.setOnClickListener(v -> {
            // Request code 101 and a null model go to the dialog; unlistClassified is reached only
            // from onRejected below.
            showConfirmationPopup(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
        });
        setupNavigationDrawer(notificationsView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Paired with the unregister in onDestroy, so the receiver is live for the whole lifetime
        // of the activity rather than only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        initViews();
    }

    /**
     * Shows the spinner and queues the job; hideLoading is called only when
     * onPostClassifiedsUnlistWebJobCompletedEvent receives the result.
     */
    private void unlistClassified() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classifiedData.getId()));
    }

    private void populateViews() {
        // In the owner layout the contact actions are hidden and the badge follows expiry first,
        // then record status. For example, a listing that is not expired with status 2 gets a
        // green "approved" badge and a visible unlist button, while an expired listing gets a grey
        // "expired" badge whatever its status.
        if (isMyListing) {
            contactLayout.setVisibility(View.GONE);
            if (!classifiedData.isExpired()) {
                if (classifiedData.getRecordStatus() == 2) {
                    statusText.setBackground(getDrawable(R.drawable.border_green));
                    statusText.setText(getString(R.string.approved));
                    unlistButton.setVisibility(View.VISIBLE);
                } else {
                    // Status 1 reads as pending and also hides the view count, status 3 reads as
                    // rejected, and any other value shows "n/a" on a red border; none of these can
                    // be unlisted.
                    if (classifiedData.getRecordStatus() == 1) {
                        statusText.setBackground(getDrawable(R.drawable.border_yellow));
                        statusText.setText(getString(R.string.pending));
                        viewsText.setVisibility(View.GONE);
                    } else if (classifiedData.getRecordStatus() == 3) {
                        statusText.setBackground(getDrawable(R.drawable.border_red));
                        statusText.setText(getString(R.string.rejected));
                    } else {
                        statusText.setBackground(getDrawable(R.drawable.border_red));
                        statusText.setText("n/a");
                    }
                    unlistButton.setVisibility(View.GONE);
                }
            } else {
                statusText.setBackground(getDrawable(R.drawable.border_grey));
                statusText.setText(getString(R.string.expired));
                unlistButton.setVisibility(View.GONE);
            }
            statusText.setVisibility(View.VISIBLE);
        } else {
            // Only a visitor's view queues a count update; the id is turned into a string by
            // concatenating it with "". Visitors also never see the status, the view count or the
            // unlist button.
            jobManager.addJobInBackground(new UpdateViewCountJob("" + classifiedData.getId()));
            statusText.setVisibility(View.GONE);
            viewsText.setVisibility(View.GONE);
            unlistButton.setVisibility(View.GONE);
        }
        titleText.setText(classifiedData.getTitle());
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so a
        // salary of 45000 shows as 45000.00 after the currency label.
        amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", classifiedData.getJobSalary()));
        descriptionText.setText(classifiedData.getDescription());
        expiresOnText.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(classifiedData.getExpiryDate(), "dd-MM-yyyy"));
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Opens the dialer with the number filled in but does not place the call, so no
                // call permission is needed.
                intent.setData(Uri.parse("tel:" + classifiedData.getContact()));
                startActivity(intent);
            }
        });
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a wa.me link by joining the stored country code and the contact number
                // with no separator, so the contact is expected to be in the local form without a
                // country prefix.
                String url = "https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classifiedData.getContact();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        // Only counts above 1 take the plural label: 5 gives "5 views", while both 1 and 0 use the
        // singular label.
        if (classifiedData.getViews() > 1) {
            viewsText.setText(classifiedData.getViews() + " " + getString(R.string.views));
        } else viewsText.setText(classifiedData.getViews() + " " + getString(R.string.view));
        jobStatusText.setText(classifiedData.getJobStatus());
        locationText.setText(classifiedData.getJobLocation());
        countryText.setText(classifiedData.getJobCountry());
        try {
            // A null image list throws inside the loop and is swallowed by the catch, leaving
            // imageList empty so the indicator count below is 0.
            for (String str : classifiedData.getImages()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imageName", str);
                imageList.add(jsonObject);
            }
        } catch (Exception ignored) {
        }


        // Extend is offered only on the poster's own approved (status 2) listing that has either
        // expired or is flagged for an extend option; the payment screen gets the whole classified
        // as EXTEND_DATA with request code 401.
        if (isMyListing && classifiedData.getRecordStatus() == 2 && (classifiedData.isExpired() || classifiedData.isShowExtendOption())) {
            extendButton.setVisibility(View.VISIBLE);
            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ClassifiedDetailsJobActivity.this, ClassifiedsPaymentActivity.class);
                    intent.putExtra("EXTEND_DATA", classifiedData);
                    startActivityForResult(intent, 401);
                }
            });
        } else extendButton.setVisibility(View.GONE);

        // The indicator gets one dot per image and starts on the first; onPageSelected below keeps
        // it in step as the pager is swiped.
        pageIndicator.setCount(imageList.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                pageIndicator.setSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageOpened(String url) {
                // Tapping an image opens it full screen by passing its URL as the ImgUrl extra.
                startActivity(new Intent(ClassifiedDetailsJobActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", url));
            }

            @Override
            public void onImageRemoved(int position) {

            }

            @Override
            public void onImageSelected(JSONObject sharedItem) {

            }
        });
        // Keeps up to 10 pages on each side of the current one in memory, so moving between images
        // does not reload them.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setEditable(true);
        // The stored access token, or an empty string if there is none, is handed to the adapter
        // together with the images.
        imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        imageAdapter.setImages(imageList);
        imageAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        preferences.getInt("SELECTED_LANGUAGE", 15);
        // Sets the title again only when DATA supplied a classified; populateViews has already set
        // the same text in that case.
        if (classifiedData != null) titleText.setText(classifiedData.getTitle());
        onUnlistAction();
    }

    public void onUnlistAction() {
    }

    private void showConfirmationPopup(String message, int requestCode, Member model) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new dialog is created on each call and shown under the tag app_confirmation_popup.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(message, requestCode, model);
        dialog.show(fragmentManager, "app_confirmation_popup");
    }

    @Override
    public void setTabSelected(boolean added) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {

    }

    @Override
    public void onSubmitted(String reason, int requestCode, Serializable model) {

    }

    @Override
    public void onPositive(int requestCode, boolean closePopup) {

    }

    @Override
    public void onNegative(int requestCode, boolean closePopup) {

    }

    @Override
    public void onBackClicked() {
        // Shares the logic of the back button and onBackPressed: a screen opened from a deep link
        // starts the dashboard first, so closing it leaves the dashboard on top.
        if (fromDeepLink) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer is opened from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onRejected(String reason, int requestCode, Serializable model) {
        unlistClassified();
    }

    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications", "");
        int size = 0;
        // Entries are separated by "\n \n", so "a\n \nb" counts as 2. The length check keeps an
        // empty string at 0, because splitting it would return one empty element.
        if (notifications.length() > 0) size = notifications.split("\n \n").length;
        if (notificationsView != null) {
            // The item at the fixed drawer position is removed and re-added with the new count
            // rather than updated in place.
            notificationsView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationsView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // type is read with a default of 0 but plays no part in what is shown.
            final int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    // A ProfileUpdate payload shows its address and an AccountInfo payload shows
                    // its account name, each in a blue banner anchored to the back button; any
                    // other payload, or an intent with no extras, shows nothing.
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate notification = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(backButton, ClassifiedDetailsJobActivity.this, NotificationHelper.TYPE_DEFAULT, notification.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                        return;
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo chat = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(backButton, ClassifiedDetailsJobActivity.this, NotificationHelper.TYPE_DEFAULT, chat.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                        return;
                    }
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Undoes the registration made in onStart, so the activity keeps receiving events even
        // while stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Receives every TextPairA posted while the activity is registered and handles it on the main
     * thread. A title equal to SUCCESS, compared without case, returns RESULT_OK and closes the
     * screen; otherwise the body is shown, with the default message replacing a body that is null,
     * empty or the text "null".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(ClassifiedDetailsJobActivity.this, null, event.getBody() == null || event.getBody().equalsIgnoreCase("") || event.getBody().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getBody(), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart runs again each time the activity returns to the foreground, while
            // unregistering happens only in onDestroy. EventBus throws if a subscriber is already
            // registered, and the catch swallows that on later starts.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

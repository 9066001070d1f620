/*
 * Shows one classified export listing, passed as a serialized Classified in the launching intent,
 * with different controls for the listing's owner and for other viewers. onCreate finds the views,
 * reads the IS_MY_LISTING, fromDeepLink and DATA extras, then bindClassifiedDetails fills the
 * text, contact actions, extend button and image pager. The unlist button opens a confirmation
 * dialog, and that dialog's onRejected callback queues UnlistClassifiedJob. The job's TextPairA
 * result, received while the activity is registered on EventBus, either finishes with RESULT_OK or
 * shows an error dialog. While the activity exists, a local broadcast receiver shows push payloads
 * as in-app banners.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import app.adapters.ImagePagerAdapter;
import app.model2.Classified;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.callback.DrawerNotificationItem;
import app.events.TextPairA;
import app.model3.Member;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ClassifiedDetailsExportItemActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {

    public static final String TAG = "ClassifiedDetailsExportItemActivity";

    private LinearLayout backButton, shareLayout;
    private CustomFontButton unlistButton;
    private RelativeLayout contactLayout;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private Classified classifiedData;
    private CustomFontTextView titleView, descriptionView, amountView, expiresOnView, viewsView, statusView;
    private RelativeLayout backgroundLayout, cartLayout;

    private ImagePagerAdapter imageSliderAdapter;
    /**
     * Holds one JSONObject per image name under the key "imageName"; bindClassifiedDetails appends
     * to it and hands the list to the pager adapter.
     */
    private ArrayList<JSONObject> imageList = new ArrayList<>();
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;

    private boolean isInitialized = false;
    private boolean isMyListing = false;
    private CustomFontButton extendButton;
    private LinearLayout callLayout, chatLayout;
    private CustomFontTextView availableQtyView;
    private boolean fromDeepLink = false;

    public ClassifiedDetailsExportItemActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classified_details_export_item_activity);
        shareLayout = findViewById(R.id.btnShare);
        unlistButton = findViewById(R.id.btnUnlist);
        contactLayout = findViewById(R.id.rlContact);
        titleView = findViewById(R.id.tvTitle);
        descriptionView = findViewById(R.id.tvDescription);
        backgroundLayout = findViewById(R.id.llBackground);
        viewsView = findViewById(R.id.tvViews);
        amountView = findViewById(R.id.tvAmount);
        cartLayout = findViewById(R.id.rlCart);
        expiresOnView = findViewById(R.id.tvExpiresOn);
        chatLayout = findViewById(R.id.llChat);
        callLayout  = findViewById(R.id.llCall);
        availableQtyView  = findViewById(R.id.tvAvailableQty);
        extendButton  = findViewById(R.id.btnExtend);
        statusView  = findViewById(R.id.tvStatus);
        viewPager =  findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text is the stored deep-link message, a space, the classifieds base
                // URL, the category's deep-link name, then "?q=" and the listing's unique id, so a
                // unique id of abc ends the text with "?q=abc".
                String shareBody = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classifiedData.getClassifiedCategory().getDeepLinkName() + "?q=" + classifiedData.getUniqueId();
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, shareBody));
            }
        });

        imageSliderAdapter = new ImagePagerAdapter(this);
        imageSliderAdapter.setEditable(false);
        viewPager.setAdapter(imageSliderAdapter);

        // The flags are read before DATA is bound because bindClassifiedDetails branches on
        // isMyListing.
        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING",false);
        }

        if (getIntent().hasExtra("fromDeepLink")) {
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink",false);
        }

        // Without a DATA extra nothing is bound and classifiedData stays null; setupListeners
        // checks for that before using it.
        if (getIntent().hasExtra("DATA")) {
            classifiedData = (Classified) getIntent().getSerializableExtra("DATA");
            bindClassifiedDetails();
        }

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened with fromDeepLink true, the dashboard is started before finishing so
                // closing the screen lands there; onBackClicked and onBackPressed repeat the same
                // steps.
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsExportItemActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        unlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 101 identifies this confirmation; no Member is attached, so the dialog gets
                // null data.
                showConfirmationPopup(ClassifiedDetailsExportItemActivity.this.getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });

        setupNavigationDrawer(placeHolderView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Registered here and unregistered in onDestroy, so banners can also be triggered while
        // the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupListeners();
    }

    private void loadClassifiedDetails() {
        showLoading();
        // The job runs in the background, and its result arrives as a TextPairA event on the main
        // thread. This activity receives that event from onStart until onDestroy.
        jobManager.addJobInBackground(new UnlistClassifiedJob(classifiedData.getId()));
    }

    /**
     * Owners see a status badge chosen from the listing state, while other viewers get a queued
     * view-count update with the status, view count and unlist controls hidden. Expiry takes
     * precedence over record status: an expired listing always shows the grey expired badge and no
     * unlist button. For live listings, status 2 shows approved and the unlist button, 1 shows
     * pending and hides the view count, 3 shows rejected, and any other value shows "n/a".
     */
    private void bindClassifiedDetails() {
        if (isMyListing) {
            contactLayout.setVisibility(View.GONE);

            if (!classifiedData.isExpired()) {
                if (classifiedData.getRecordStatus() == 2) {
                    statusView.setBackground(getDrawable(R.drawable.border_green));
                    statusView.setText(getString(R.string.approved));
                    unlistButton.setVisibility(View.VISIBLE);
                } else {
                    if (classifiedData.getRecordStatus() == 1) {
                        statusView.setBackground(getDrawable(R.drawable.border_yellow));
                        statusView.setText(getString(R.string.pending));
                        viewsView.setVisibility(View.GONE);
                    } else if(classifiedData.getRecordStatus() == 3) {
                        statusView.setBackground(getDrawable(R.drawable.border_red));
                        statusView.setText(getString(R.string.rejected));
                    } else {
                        statusView.setBackground(getDrawable(R.drawable.border_red));
                        statusView.setText("n/a");
                    }

                    unlistButton.setVisibility(View.GONE);
                }

            } else {
                statusView.setBackground(getDrawable(R.drawable.border_grey));
                statusView.setText(getString(R.string.expired));
                unlistButton.setVisibility(View.GONE);
            }

            statusView.setVisibility(View.VISIBLE);
        } else {
            // Each bind by a non-owner queues one view-count job; the id is turned into a String
            // by concatenating it to an empty string.
            jobManager.addJobInBackground(new UpdateViewCountJob("" + classifiedData.getId()));
            statusView.setVisibility(View.GONE);
            viewsView.setVisibility(View.GONE);
            unlistButton.setVisibility(View.GONE);
        }
        titleView.setText(classifiedData.getTitle());
        // Formatting with Locale.ENGLISH and "%.2f" always gives two decimals with a dot
        // separator, so a price of 1500 shows as "1500.00" whatever the device locale.
        amountView.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", classifiedData.getExportItemPrice()));
        descriptionView.setText(classifiedData.getDescription());
        expiresOnView.setText(getString(R.string.this_classified_expires_on)  + " " +  CryptoUtils.formatDate(classifiedData.getExpiryDate(), "dd-MM-yyyy"));

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the contact number filled in; the user
                // still has to place the call.
                intent.setData(Uri.parse("tel:" + classifiedData.getContact()));
                startActivity(intent);
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WhatsApp link joins the stored country code and the listing's contact number
                // with no separator, and an empty string is used when no country code is stored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") +  classifiedData.getContact()));
                startActivity(intent);
            }
        });

        // Only counts above 1 use the plural label, so both 0 and 1 use the singular one.
        if (classifiedData.getViews() > 1) {
            viewsView.setText(classifiedData.getViews() + " " + getString(R.string.views));
        } else {
            viewsView.setText(classifiedData.getViews() + " " + getString(R.string.view));
        }

        availableQtyView.setText("" + classifiedData.getExportItemAvailableQty());

        // Any exception while wrapping the names, including a null image list, is swallowed,
        // leaving imageList empty or holding only the names added before the failure.
        try {
            for (String image : classifiedData.getImages()) {
                JSONObject imageData = new JSONObject();
                imageData.put("imageName", image);
                imageList.add(imageData);

            }
        } catch (Exception ee) {}

        // Extending is offered only to the owner of an approved listing that is either expired or
        // flagged by isShowExtendOption; an expired approved listing therefore shows extend but
        // not unlist.
        if(isMyListing && (classifiedData.getRecordStatus() == 2) && (classifiedData.isExpired() || classifiedData.isShowExtendOption())) {
            extendButton.setVisibility(View.VISIBLE);

            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ClassifiedDetailsExportItemActivity.this, ClassifiedsPaymentActivity.class);
                    i.putExtra("EXTEND_DATA", classifiedData);
                    // Request code 401 starts the payment screen for the extension;
                    // onActivityResult only passes results to the superclass.
                    startActivityForResult(i, 401);
                }
            });

        } else {
            extendButton.setVisibility(View.GONE);
        }

        // The indicator gets one dot per image, and the later setSelected(0) leaves the first dot
        // selected to match the pager's first page.
        pageIndicator.setCount(imageList.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);

        // Only page selection matters here; the listener moves the indicator dot to the page the
        // user swiped to.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                pageIndicator.setSelected(i);
            }
        });

        imageSliderAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject uri) {

            }

            @Override
            public void onImageOpened(String imgUrl) {
                startActivity(new Intent(ClassifiedDetailsExportItemActivity.this, ZoomImageActivity.class).putExtra("ImgUrl",  imgUrl));
            }

            @Override
            public void onImageRemoved(int imageViewId) {

            }
        });

        // ViewPager keeps up to 10 pages on each side of the current one, so images stay loaded
        // while the user swipes back and forth.
        viewPager.setOffscreenPageLimit(10);
        imageSliderAdapter.setEditable(true);
        // The stored access token, or an empty string, is passed to the adapter as its
        // authorization value before the images are set.
        imageSliderAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        imageSliderAdapter.setImages(imageList);
        imageSliderAdapter.notifyDataSetChanged();
    }

    public void onDetailsReady() {
    }

    /**
     * Called after bindClassifiedDetails in onCreate, so the title set here simply repeats the
     * bound value when data exists; it ends by calling the empty onDetailsReady hook.
     */
    private void setupListeners() {
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        preferences.getInt("SELECTED_LANGUAGE", 15);

        if (classifiedData != null) {
            titleView.setText(classifiedData.getTitle());
        }

        onDetailsReady();
    }

    /**
     * The dialog reports back through the ConfirmationListener methods onSubmitted and onRejected,
     * which receive the same type value.
     */
    private void showConfirmationPopup(String message, int type, Member data) {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message, type, data);
        confirmationDialog.show(fm, "app_confirmation_popup");
    }

    @Override
    public void onSubmitted(String ids, int type, Serializable details) {

    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
    }

    @Override
    public void onPositive(int i, boolean isChecked) {
    }

    @Override
    public void onNegative(int i, boolean isChecked) {
    }

    @Override
    public void onBackClicked() {
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsExportItemActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Every onRejected callback starts the unlist job, whatever its type; the listing id comes
     * from classifiedData.
     */
    @Override
    public void onRejected(String ids, int type, Serializable details) {
        loadClassifiedDetails();
    }

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of entries separated by "\n \n", so "a\n \nb" gives 2. The
        // length check matters because splitting an empty string yields one element, which would
        // wrongly count as 1.
        String notificationStr = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;

        if (notificationStr.length() > 0) {
            notificationCount = notificationStr.split("\n \n").length;
        }
        if (placeHolderView != null) {
            // The drawer item at the fixed notification position is removed and replaced with a
            // new item carrying the fresh count.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(ClassifiedDetailsExportItemActivity.this, 8, ClassifiedDetailsExportItemActivity.this, notificationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsExportItemActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    // Shows an incoming push message as an in-app banner
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        // Only ProfileUpdate and AccountInfo payloads are shown, and any other serializable
        // payload returns without a banner. Both cases build the banner from the payload's
        // message, anchored to backButton, then tint it blue and show it.
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate usersData = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, ClassifiedDetailsExportItemActivity.this, NotificationHelper.TYPE_DEFAULT, usersData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo usersData = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(backButton, ClassifiedDetailsExportItemActivity.this, NotificationHelper.TYPE_DEFAULT, usersData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    } else {
                        return;
                    }
                }
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Both registrations made during the activity's life end here: the receiver from onCreate
        // and the EventBus subscription from onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this object is already registered, so registration errors are
        // ignored. onDestroy unregisters.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A title equal to SUCCESS, ignoring case, sets RESULT_OK and closes the screen. Otherwise the
     * error dialog shows the event body, unless it is null, empty or the literal text "null", in
     * which case the default error message is used. hideLoading runs first so the loading view
     * started in loadClassifiedDetails is cleared in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showErrorDialog(this, null, event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null") ? event.getBody() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
        }
    }
}

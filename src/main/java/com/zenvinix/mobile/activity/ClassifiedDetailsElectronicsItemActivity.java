/*
 * Shows one electronics classified, passed in as a Serializable "DATA" extra, with its title,
 * price, description, expiry date, brand, model and an image pager. For the owner's own listing
 * (IS_MY_LISTING) it shows the review status and the unlist and extend actions. For anyone else it
 * offers call and WhatsApp contact and queues a view-count update. Unlisting starts at a
 * confirmation dialog; onRejected queues UnlistClassifiedJob, and the job's TextPairA result comes
 * back over EventBus on the main thread. EventBus registration happens in onStart; EventBus and
 * the local notification receiver are both released in onDestroy. When opened from a deep link,
 * every back path opens DashboardActivity before finishing.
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
import androidx.viewpager.widget.ViewPager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import app.adapters.ImagePagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.events.TextPairA;

import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Classified;
import app.model3.Member;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;

import notification.NotificationHelper;

import app.callback.DrawerNotificationItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ClassifiedDetailsElectronicsItemActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
    public static final String TAG = ClassifiedDetailsElectronicsItemActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private Classified classifiedData;
    private CustomFontTextView titleView, descriptionView, amountView, expiresOnView, viewsView,
            statusView;
    private RelativeLayout backgroundLayout, cartLayout;
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    private ImagePagerAdapter imageAdapter;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private CustomFontButton extendButton, unlistButton;
    private RelativeLayout contactLayout;
    private LinearLayout callLayout, chatLayout;
    private CustomFontTextView brandNameView, modelView;
    private boolean hasLoaded = false;
    private boolean isMyListing = false;
    private boolean fromDeepLink = false;
    private LinearLayout shareLayout;

    /**
     * Despite the name, this queues the unlist job for the current classified and shows the
     * loading indicator. The indicator is hidden again only in
     * onPostClassifiedsUnlistWebJobCompletedEvent, so a job that never posts a TextPairA leaves it
     * showing.
     */
    private void postDetailsRequest() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classifiedData.getId()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back behaves the same as the back button and onBackClicked. A deep-link launch has no app
     * screen under it, so DashboardActivity is started first.
     */
    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classified_details_electronics_item_activity);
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
        callLayout = findViewById(R.id.llCall);
        brandNameView = findViewById(R.id.tvBrandName);
        modelView = findViewById(R.id.tvModel);
        extendButton = findViewById(R.id.btnExtend);
        statusView = findViewById(R.id.tvStatus);
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        // The shared text is the stored message, a space, the classifieds base URL, the category
        // deep-link name, then "?q=" and the unique id. The same text is also used as the chooser
        // title.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String message = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classifiedData.getClassifiedCategory().getDeepLinkName() + "?q=" + classifiedData.getUniqueId();
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, message));
            }
        });
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);
        // Both flags default to false when their extras are absent. They must be read before
        // bindClassifiedDetails, which branches on isMyListing.
        if (getIntent().hasExtra("IS_MY_LISTING"))
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        if (getIntent().hasExtra("fromDeepLink"))
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        // Details are bound only when the DATA extra is present; setupViews sets the title only
        // then.
        if (getIntent().hasExtra("DATA")) {
            classifiedData = (Classified) getIntent().getSerializableExtra("DATA");
            bindClassifiedDetails();
        }
        // Drawer and back-button views are looked up after the details are bound, because
        // bindClassifiedDetails does not touch them.
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsElectronicsItemActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        unlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 carries no member payload. Among the shown ConfirmationListener
                // callbacks, only onRejected acts, and it queues the unlist job.
                showConfirmation(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Pairs with the unregisterReceiver call in onDestroy. Registering here rather than in
        // onStart keeps banners showing while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupViews();
    }


    /**
     * Requires classifiedData to be non-null; onCreate only calls this after reading the DATA
     * extra. Own listings show a status badge and hide the contact row. Other listings hide
     * status, views and unlist, and queue a view-count job instead.
     */
    private void bindClassifiedDetails() {
        if (isMyListing) {
            contactLayout.setVisibility(View.GONE);
            // Expiry takes precedence over the record status. An expired listing always shows the
            // grey expired badge with unlist hidden, whatever its status.
            if (!classifiedData.isExpired()) {
                // record status: 1 pending, 2 approved, 3 rejected
                if (classifiedData.getRecordStatus() == 2) {
                    statusView.setBackground(getDrawable(R.drawable.border_green));
                    statusView.setText(getString(R.string.approved));
                    // Approved (status 2) is the only state in which unlist is offered.
                    unlistButton.setVisibility(View.VISIBLE);
                } else {
                    if (classifiedData.getRecordStatus() == 1) {
                        statusView.setBackground(getDrawable(R.drawable.border_yellow));
                        statusView.setText(getString(R.string.pending));
                        // Views are hidden for pending listings only. Rejected and unknown
                        // statuses keep the views text visible.
                        viewsView.setVisibility(View.GONE);
                    } else if (classifiedData.getRecordStatus() == 3) {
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
            // The numeric id is turned into a String by concatenation before it reaches the job.
            jobManager.addJobInBackground(new UpdateViewCountJob(classifiedData.getId() + ""));
            statusView.setVisibility(View.GONE);
            viewsView.setVisibility(View.GONE);
            unlistButton.setVisibility(View.GONE);
        }

        titleView.setText(classifiedData.getTitle());
        // Locale.ENGLISH fixes the decimal point and digits whatever the device locale is. For
        // example, a price of 1500 displays as "1500.00" after the currency label.
        amountView.setText(getString(R.string.lkr) + " " +
                String.format(Locale.ENGLISH, "%.2f", classifiedData.getElectricItemPrice()));
        descriptionView.setText(classifiedData.getDescription());
        expiresOnView.setText(getString(R.string.this_classified_expires_on) + " " +
                CryptoUtils.formatDate(classifiedData.getExpiryDate(), "dd-MM-yyyy"));
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only pre-fills the dialer with the number; the user still has to
                // place the call.
                intent.setData(Uri.parse("tel:" + classifiedData.getContact()));
                startActivity(intent);
            }
        });
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classifiedData.getContact()));
                startActivity(intent);
            }
        });
        // Only counts above 1 get the plural label. For example, 5 gives "5 views" while both 1
        // and 0 use the singular label.
        if (classifiedData.getViews() > 1) {
            viewsView.setText("" + classifiedData.getViews() + " " + getString(R.string.views));
        } else {
            viewsView.setText("" + classifiedData.getViews() + " " + getString(R.string.view));
        }
        brandNameView.setText(classifiedData.getElectricItemBrand());
        modelView.setText(classifiedData.getElectricItemModel());
        // Each image name is wrapped as a JSONObject with key "imageName", the shape the pager
        // adapter is given. If getImages returns null, the loop throws, the exception is swallowed
        // and the pager ends up with no pages.
        try {
            ArrayList<String> imageArr = classifiedData.getImages();
            for (String image : imageArr) {
                JSONObject object = new JSONObject();
                object.put("imageName", image);
                imageObjects.add(object);
            }
        } catch (Exception ex) {

        }
        // Extend is shown only on the owner's approved listing, and only when it is expired or the
        // model allows extension. The payment screen receives the whole classified as EXTEND_DATA
        // under request code 401.
        if (isMyListing && classifiedData.getRecordStatus() == 2 &&
                (classifiedData.isExpired() || classifiedData.isShowExtendOption())) {
            extendButton.setVisibility(View.VISIBLE);
            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ClassifiedDetailsElectronicsItemActivity.this, ClassifiedsPaymentActivity.class);
                    intent.putExtra("EXTEND_DATA", classifiedData);
                    startActivityForResult(intent, 401);
                }
            });
        } else {
            extendButton.setVisibility(View.GONE);
        }
        // The indicator count is taken after the image list is filled, so it equals the number of
        // pager pages.
        pageIndicator.setCount(imageObjects.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }
        });
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject imageObject) {

            }

            @Override
            public void onImageOpened(String path) {
                Intent i = new Intent(ClassifiedDetailsElectronicsItemActivity.this, ZoomImageActivity.class);
                i.putExtra("ImgUrl", path);
                startActivity(i);
            }

            @Override
            public void onImageRemoved(int position) {

            }
        });
        // Keeps up to 10 pages on each side of the current one in memory, so listings with up to
        // 11 images load each image only once.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setEditable(true);
        // The adapter gets the stored access token, or an empty string when none is saved.
        imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        imageAdapter.setImages(imageObjects);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Receives the unlist job's result on the main thread. A title equal to SUCCESS
     * (case-insensitive) returns RESULT_OK to the caller and closes the screen. Otherwise the
     * server body is shown, unless it is null, empty or the text "null", in which case the default
     * error message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA textPair) {
        hideLoading();
        if (textPair.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(this, null,
                    textPair.getBody() != null &&
                            !textPair.getBody().equalsIgnoreCase("") &&
                            !textPair.getBody().equalsIgnoreCase("null") ? textPair.getBody() :
                            getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null,
                    Boolean.TRUE, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure while registering is ignored, such as this object being registered from an
        // earlier start. onDestroy unregisters, so results that arrive while stopped are delivered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onSetupComplete() {

    }

    /**
     * The cart layout gets a click listener that does nothing. The title is set again only when
     * classifiedData was loaded; otherwise it keeps its layout default.
     */
    private void setupViews() {
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        int current_language = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (classifiedData != null) titleView.setText(classifiedData.getTitle());
        // Empty hook run as the last step of setupViews.
        onSetupComplete();
    }

    private void showConfirmation(String message, int requestCode, Member member) {
        FragmentManager fm =
                getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, member).
                show(fm, "app_confirmation_popup");
    }

    @Override
    public void onSubmitted(String feedback, int requestCode, Serializable payload) {

    }

    @Override
    public void onPositive(int requestCode, boolean dontAskAgain) {

    }

    @Override
    public void onNegative(int requestCode, boolean dontAskAgain) {

    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

    }

    /**
     * Drawer-menu back behaves the same as the hardware back and the back button.
     */
    @Override
    public void onBackClicked() {
        if (fromDeepLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, so the layout's drawer must be attached to that
        // side.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Queues the unlist job whatever code or requestCode is passed, so any other dialog routed
     * here would also unlist.
     */
    @Override
    public void onRejected(String code, int requestCode, Serializable payload) {
        postDetailsRequest();
    }

    @Override
    public void onNotificationsUpdated() {
        int unReadCount = 0;
        String existingContent = preferences.getString(
                "in_app_notifications", "");
        if (existingContent.length() > 0) {
            // stored notifications are separated by a blank line
            String[] lines = existingContent.split("\n \n");
            unReadCount = lines.length;
        }

        // The drawer item at the notification position is replaced with a fresh one showing the
        // new count.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unReadCount));
        }
    }

    /**
     * Shows a blue in-app banner anchored to the back button for push data that is a ProfileUpdate
     * or an AccountInfo. Any other payload type, or a missing payload, is ignored.
     */
    final private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate bckNotification = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, ClassifiedDetailsElectronicsItemActivity.this, NotificationHelper.TYPE_DEFAULT, bckNotification.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().
                            getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, ClassifiedDetailsElectronicsItemActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().
                            getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters in reverse order of setup before the superclass is destroyed, so neither the
        // receiver nor EventBus keeps a reference to the finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Shows the details of one classified listing that arrives as a Classified in the DATA intent
 * extra, and lets its owner unlist or extend it. onCreate finds the views, attaches the image
 * pager adapter and reads the IS_MY_LISTING, fromDeepLink and DATA extras. It then calls
 * bindDetails, which fills every text field and picks the owner or visitor layout. Unlisting runs
 * in this order: the confirmation dialog, then onRejected, then fetchDetails, which queues
 * UnlistClassifiedJob, then a TextPairA event delivered over EventBus to the main-thread
 * subscriber, which closes the screen or shows an error. Push notifications reach the screen as
 * local broadcasts and are shown as a banner, and all back paths return to the dashboard when the
 * screen was opened from a deep link.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UpdateViewCountJob;
import app.jobs.UnlistClassifiedJob;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.events.TextPairA;

import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;

import app.callback.DrawerNotificationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Classified;
import app.model3.Member;

import notification.NotificationHelper;

import app.config.AppConstants;
import app.config.CryptoUtils;

/**
 * Serves as the listener for the drawer, tab, keyboard, checkbox-dialog and confirmation-dialog
 * callbacks, but only the back, drawer, notification-count and onRejected callbacks do any work;
 * the others have empty bodies.
 */
public class ClassifiedDetailsBabyProductsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
    public static final String TAG = "ClassifiedDetailsBabyProductsActivity";
    private RelativeLayout backgroundLayout;
    private RelativeLayout contactLayout;
    private LinearLayout callLayout;
    private LinearLayout chatLayout;
    private LinearLayout backLayout;
    private LinearLayout shareLayout;


    // Drawer
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    // Image Pager
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter imageAdapter;
    private CustomFontButton extendButton;
    private CustomFontButton unlistButton;
    private CustomFontTextView statusView;



    private CustomFontTextView amountView;

    private CustomFontTextView titleView;
    private CustomFontTextView descriptionView;
    private CustomFontTextView typeView;
    private CustomFontTextView expiresOnView;
    private CustomFontTextView viewsView;

    private CustomFontTextView yearView;
    private CustomFontTextView makeView;
    private CustomFontTextView modelView;
    private CustomFontTextView subModelView;
    private CustomFontTextView bodyStyleView;
    private CustomFontTextView trackTypeView;
    private CustomFontTextView engineCapacityView;
    private CustomFontTextView mileageView;
    private CustomFontTextView conditionView;
    private CustomFontTextView transmissionView;
    private CustomFontTextView fuelTypeView;

    private RelativeLayout cartLayout;
    /**
     * Page data for the image pager, one JSONObject per image holding its file name under the key
     * "imageName"; bindDetails appends to it and then hands it to imageAdapter.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    /**
     * Set only from the DATA extra in onCreate and stays null when that extra is absent;
     * bindDetails runs only after it has been set, while initComponents checks it for null itself.
     */
    private Classified classifiedData;
    private boolean isReady = false;
    /**
     * Read from IS_MY_LISTING and false when that extra is missing; true gives the owner layout
     * (status chip, unlist and extend buttons, no contact bar), false gives the visitor layout and
     * a view-count update.
     */
    private boolean isMyListing = false;
    /**
     * When true, every way of leaving the screen (the header back button, onBackClicked and
     * onBackPressed) starts DashboardActivity before calling finish.
     */
    private boolean fromDeepLink = false;

    /**
     * Registered in onCreate for NOTIFICATED_RECIEVED local broadcasts and unregistered in
     * onDestroy. Only a push_intent_data extra of type ProfileUpdate or AccountInfo yields a
     * message; a missing extra or any other type returns without showing anything.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                String message;
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate pushData = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    message = pushData.getMessage();
                } else {
                    if (!(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)) {
                        return;
                    }
                    AccountInfo pushData = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    message = pushData.getMessage();
                }
                // make must run first because it sets up the shared NotificationHelper instance;
                // getView and show then act on that same instance to colour the banner blue and
                // display it.
                NotificationHelper.make(backLayout, ClassifiedDetailsBabyProductsActivity.this,
                        NotificationHelper.DURATION_DEFAULT, message, NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView()
                        .setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Runs last in onCreate, after the views are found and bindDetails may have run; it installs a
     * click listener with no action on the cart area and calls the empty setupCart.
     */
    private void initComponents() {
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        preferences.getInt("SELECTED_LANGUAGE", 15);
        // The null check covers a launch without DATA, where bindDetails never ran and the title
        // keeps its layout text.
        if (classifiedData != null) titleView.setText(classifiedData.getTitle());
        setupCart();
    }

    /**
     * Called only from onRejected and requires classifiedData to be set. It shows the loading
     * indicator and queues an UnlistClassifiedJob for the listing id in the background. The result
     * comes back as a TextPairA event, and onPostClassifiedsUnlistWebJobCompletedEvent hides the
     * indicator.
     */
    private void fetchDetails() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classifiedData.getId()));

    }

    /**
     * Needs classifiedData and every view it touches to be set, including imageAdapter, which is
     * why onCreate looks up those views and creates the adapter before calling it; the click
     * listeners it installs read classifiedData when they run.
     */
    private void bindDetails() {
        // Owner case: the expiry check comes before the status check, so an expired listing gets
        // the grey Expired chip whatever its status. Otherwise status 2 gives green Approved with
        // the unlist button, 1 gives yellow Pending with the view count hidden, 3 gives red
        // Rejected, and any other value, such as 0, gives a red "n/a".
        if (isMyListing) {
            contactLayout.setVisibility(View.GONE);
            if (!classifiedData.isExpired()) {
                // Status: 1 pending, 2 approved, 3 rejected
                if (classifiedData.getRecordStatus() == 2) {
                    statusView.setBackground(getDrawable(R.drawable.border_green));
                    statusView.setText(getString(R.string.approved));
                    unlistButton.setVisibility(View.VISIBLE);
                } else {
                    if (classifiedData.getRecordStatus() == 1) {
                        statusView.setBackground(getDrawable(R.drawable.border_yellow));
                        statusView.setText(getString(R.string.pending));
                        viewsView.setVisibility(View.GONE);
                    } else if (classifiedData.getRecordStatus() != 3) {
                        statusView.setBackground(getDrawable(R.drawable.border_red));
                        statusView.setText("n/a");
                    } else {
                        statusView.setBackground(getDrawable(R.drawable.border_red));
                        statusView.setText(getString(R.string.rejected));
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
            // Visitor case: the id is turned into a string by concatenation for
            // UpdateViewCountJob, and the owner-only status, view count and unlist button are
            // hidden, while the contact bar keeps its layout visibility.
            jobManager.addJobInBackground(new UpdateViewCountJob("" + classifiedData.getId()));
            statusView.setVisibility(View.GONE);
            viewsView.setVisibility(View.GONE);
            unlistButton.setVisibility(View.GONE);
        }
        titleView.setText(classifiedData.getTitle());
        // Locale.ENGLISH keeps the device locale from changing the decimal separator, and %.2f
        // always prints two decimals without grouping, so a price of 1500 shows as the lkr string
        // followed by " 1500.00".
        amountView.setText(getString(R.string.lkr) + " "
                + String.format(Locale.ENGLISH, "%.2f", Double.valueOf(classifiedData.getVehiclePrice())));
        descriptionView.setText(classifiedData.getDescription());
        expiresOnView.setText(getString(R.string.this_classified_expires_on) + " "
                + CryptoUtils.formatDate(classifiedData.getExpiryDate(), "dd-MM-yyyy"));
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The DIAL action only opens the dialer with the contact number filled in; the
                // user still places the call.
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + classifiedData.getContact()));
                startActivity(intent);
            }
        });
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The WhatsApp link is the stored country code followed directly by the contact,
                // with no separator; if no country code is stored, the link holds only the
                // contact.
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://wa.me/"
                        + preferences.getString(AppConstants.COUNTRY_CODE, "")
                        + classifiedData.getContact()));
                startActivity(intent);
            }
        });
        int viewsLabel;
        // Only counts above one use the plural label, so both 0 and 1 get the singular one, for
        // example "0 " plus the view string.
        if (classifiedData.getViews() > 1) {
            viewsLabel = R.string.views;
        } else {
            viewsLabel = R.string.view;
        }
        viewsView.setText(classifiedData.getViews() + " " + getString(viewsLabel));
        yearView.setText(classifiedData.getVehicleYear());
        makeView.setText(classifiedData.getVehicleMake());
        modelView.setText(classifiedData.getVehicleModel());
        subModelView.setText(classifiedData.getVehicleSubModel());
        bodyStyleView.setText(classifiedData.getVehicleStyle());
        // Each of these vehicle lines gets a label, ": " and its value, and is hidden right away;
        // from this group, only year, make, model, sub-model and body style stay visible.
        trackTypeView.setText(getString(R.string.track_type) + ": " + classifiedData.getVehicleTrackType());
        trackTypeView.setVisibility(View.GONE);
        engineCapacityView.setText(getString(R.string.engine_capacity) + ": " + classifiedData.getVehicleEngineCapacity());
        engineCapacityView.setVisibility(View.GONE);
        mileageView.setText(getString(R.string.distance_driven) + ": " + classifiedData.getVehicleMileage());
        mileageView.setVisibility(View.GONE);
        conditionView.setText(getString(R.string.condition) + ": " + classifiedData.getVehicleCondition());
        conditionView.setVisibility(View.GONE);
        transmissionView.setText(getString(R.string.transmission) + ": " + classifiedData.getVehicleTransmission());
        transmissionView.setVisibility(View.GONE);
        typeView.setText(getString(R.string.type) + ": " + classifiedData.getVehicleType());
        typeView.setVisibility(View.GONE);
        fuelTypeView.setText(getString(R.string.fuel_type) + ": " + classifiedData.getVehicleFuelType());
        fuelTypeView.setVisibility(View.GONE);
        // The catch swallows any failure, including a null image list; names added before the
        // failure stay in the list, and the pager shows whatever was collected.
        try {
            for (String imageName : classifiedData.getImages()) {
                JSONObject object = new JSONObject();
                object.put("imageName", imageName);
                imageObjects.add(object);
            }
        } catch (Exception e) {}
        // Own approved listings that are expired or about to expire can be extended
        if (isMyListing && classifiedData.getRecordStatus() == 2 && (classifiedData.isExpired() || classifiedData.isShowExtendOption())) {
            // Opens ClassifiedsPaymentActivity with the whole listing as EXTEND_DATA and request
            // code 401; onActivityResult here only passes results on to super.
            extendButton.setVisibility(View.VISIBLE);
            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ClassifiedDetailsBabyProductsActivity.this,
                            ClassifiedsPaymentActivity.class);
                    intent.putExtra("EXTEND_DATA", classifiedData);
                    startActivityForResult(intent, 401);
                }
            });
        } else {
            extendButton.setVisibility(View.GONE);
        }
        // The indicator gets one dot per collected image and starts on position 0; the page
        // listener below keeps it matched to the pager's current page.
        pageIndicator.setCount(imageObjects.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }
        });
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject item) {}

            @Override
            public void onImageOpened(String imageUrl) {
                startActivity(new Intent(ClassifiedDetailsBabyProductsActivity.this,
                        ZoomImageActivity.class).putExtra("ImgUrl", imageUrl));
            }

            @Override
            public void onImageRemoved(int position) {}
        });
        // Keeps up to ten pages on each side of the current one alive. The adapter receives the
        // stored access token (an empty string when none is saved) before setImages, and
        // notifyDataSetChanged makes the pager rebuild from the new list.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setEditable(true);
        imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        imageAdapter.setImages(imageObjects);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a ConfirmationDialog under the tag "app_confirmation_popup"; its answer comes back
     * through the ConfirmationListener methods onRejected and onSubmitted, which get the same
     * request code and data.
     */
    private void showConfirmationFor(String message, int requestCode, Member data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, data).show(fragmentManager, "app_confirmation_popup");
    }

    @Override
    public void setTabSelected(boolean visible) {}

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {}

    /**
     * The dialog's confirm button reports here, so every confirmation leads to the unlist request.
     * The only confirmation shown here is the unlist prompt, which uses request code 101.
     */
    @Override
    public void onRejected(String message, int requestCode, Serializable data) {
        // Neither requestCode nor data is checked, so any confirmation that reports here starts
        // the unlist request.
        fetchDetails();
    }

    @Override
    public void onPositive(int position, boolean checked) {}

    @Override
    public void onNegative(int position, boolean checked) {}

    @Override
    public void onBackClicked() {
        // Matches the deep-link handling of the header back button and onBackPressed.
        if (fromDeepLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Gravity.RIGHT opens the drawer attached to the physical right edge, whatever the layout
        // direction.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onSubmitted(String message, int requestCode, Serializable data) {}

    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications", "");
        // Entries are separated by "\n \n", and an empty string counts as 0. For example, "a\n
        // \nb" gives 2, and "a\n \n" gives 1 because split drops trailing empty strings.
        int count = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        PlaceHolderView view = drawerView;
        if (view != null) {
            int position = AppConstants.DRAWER_NOTIFICATION_POSITION;
            // The old item is removed before the new one is added at the same fixed position, so
            // the drawer keeps one notification entry carrying the fresh count.
            view.removeView(position);
            drawerView.addView(position, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Same deep-link handling as onBackClicked.
     */
    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The order below matters: the views and adapter must exist before bindDetails, and
        // initComponents runs last because it uses cartLayout and titleView.
        setContentView(R.layout.classified_details_baby_products_activity);
        shareLayout = findViewById(R.id.btnShare);
        unlistButton = findViewById(R.id.btnUnlist);
        trackTypeView = findViewById(R.id.tvTrackType);
        engineCapacityView = findViewById(R.id.tvEngineCapacity);
        mileageView = findViewById(R.id.tvMileage);
        conditionView = findViewById(R.id.tvVehicleCondition);
        transmissionView = findViewById(R.id.tvTransmission);
        typeView = findViewById(R.id.tvType);
        fuelTypeView = findViewById(R.id.tvFuelType);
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
        yearView = findViewById(R.id.tvYear);
        makeView = findViewById(R.id.tvMake);
        modelView = findViewById(R.id.tvModel);
        subModelView = findViewById(R.id.tvSubModel);
        bodyStyleView = findViewById(R.id.tvBodyStyle);
        extendButton = findViewById(R.id.btnExtend);
        statusView = findViewById(R.id.tvStatus);
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The shared text is the stored deep-link message, a space, the base URL, the
                // category's deep-link name, "?q=" and the listing's unique id; the same string is
                // also used as the chooser title.
                String message = preferences.getString("classifieds_deeplink_message", "")
                        + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL
                        + classifiedData.getClassifiedCategory().getDeepLinkName()
                        + "?q="
                        + classifiedData.getUniqueId();
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(Intent.createChooser(intent, message));
            }
        });
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);
        // Without the extra, the field keeps its false default, which is the same value
        // getBooleanExtra would return.
        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        }
        if (getIntent().hasExtra("fromDeepLink")) {
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        }
        // Without DATA, nothing is bound, and the unlist and share handlers have no listing to
        // work on.
        if (getIntent().hasExtra("DATA")) {
            classifiedData = (Classified) getIntent().getSerializableExtra("DATA");
            bindDetails();
        }
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backLayout = findViewById(R.id.btnBack);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsBabyProductsActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        unlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 101 with no payload; confirming this prompt leads through
                // onRejected to fetchDetails.
                showConfirmationFor(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Paired with the unregister call in onDestroy, so banners are shown for the whole life of
        // the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        initComponents();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Undoes the EventBus registration made in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(this, null,
                    event.getBody() != null && !event.getBody().equalsIgnoreCase("")
                    && !event.getBody().equalsIgnoreCase("null") ? event.getBody()
                    : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false,
                    0L, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this object is already registered. The catch means a repeated onStart
        // does not crash, and onDestroy unregisters, so a result that arrives while stopped still
        // reaches this screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {}
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Empty; its only caller is initComponents.
     */
    public void setupCart() {}
}

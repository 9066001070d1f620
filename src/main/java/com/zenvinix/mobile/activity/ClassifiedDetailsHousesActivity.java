/*
 * Shows the details of a single house classified passed in the launching intent under "DATA", and
 * lets the viewer call, chat or share it, or, for their own listing, extend or unlist it. onCreate
 * binds views, fills them from the Classified, builds the image pager and registers a local
 * broadcast receiver for push banners. Unlisting goes through a confirmation dialog, a background
 * UnlistClassifiedJob and an EventBus result event delivered on the main thread. EventBus
 * registration happens in onStart and is removed in onDestroy, together with the broadcast
 * receiver. When opened from a deep link, every back path starts DashboardActivity before
 * finishing.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ImagePagerAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.events.TextPairA;
import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Classified;
import app.model3.Member;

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

public class ClassifiedDetailsHousesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
    
    public static final String TAG = "ClassifiedDetailsHousesActivity";

    /**
     * Navigation drawer views, wired by setupNavigationDrawer in onCreate and rebuilt in part by
     * onNotificationsUpdated.
     */
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout btnBack;

    /**
     * Stays null when the intent has no "DATA" extra; most of onCreate's binding is skipped in
     * that case.
     */
    private Classified classified;
    private CustomFontTextView tvTitle;
    private CustomFontTextView tvDescription;
    private CustomFontTextView tvAmount;
    private CustomFontTextView tvExpiresOn;
    private CustomFontTextView tvViews;
    private CustomFontTextView tvStatus;
    private RelativeLayout llBackground;
    private RelativeLayout rlCart;

    private ImagePagerAdapter adapter;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    /**
     * One JSONObject per image, each holding the image name under "imageName", built in onCreate
     * and handed to the pager adapter.
     */
    private ArrayList<JSONObject> imageList = new ArrayList<>();
    private boolean isLoaded = false;
    private CustomFontButton btnExtend, btnUnlist;
    /**
     * Read from the "IS_MY_LISTING" extra. True switches the screen to owner mode: status badge
     * and owner buttons instead of the contact panel.
     */
    private boolean isMyListing = false;
    private RelativeLayout rlContact;
    private LinearLayout llCall, llChat;

    private CustomFontTextView tvYear, tvMake, tvModel, tvSubModel, tvBodyStyle, tvTrackType, tvEngineCapacity, tvMileage, tvVehicleCondition, tvTransmission, tvType, tvFuelType;

    /**
     * Read from the "fromDeepLink" extra. When true, each back action opens DashboardActivity
     * first, so finishing does not leave the user outside the app.
     */
    private boolean fromDeepLink = false;

    private LinearLayout btnShare;
    /**
     * Receives the local broadcasts registered in onCreate and shows a blue banner with the push
     * message, anchored to btnBack. Only ProfileUpdate and AccountInfo payloads under
     * "push_intent_data" produce a banner; any other payload type is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsHousesActivity.this, NotificationHelper.TYPE_DEFAULT, update.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ClassifiedDetailsHousesActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsHousesActivity.this, NotificationHelper.TYPE_DEFAULT, info.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ClassifiedDetailsHousesActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Same deep-link handling as btnBack and onBackClicked; the three must stay in step.
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsHousesActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classified_details_houses_activity);
        btnUnlist = findViewById(R.id.btnUnlist);
        tvTrackType = findViewById(R.id.tvTrackType);
        tvEngineCapacity = findViewById(R.id.tvEngineCapacity);
        tvMileage = findViewById(R.id.tvMileage);
        tvVehicleCondition = findViewById(R.id.tvVehicleCondition);
        tvTransmission = findViewById(R.id.tvTransmission);
        tvType = findViewById(R.id.tvType);
        tvFuelType = findViewById(R.id.tvFuelType);

        rlContact = findViewById(R.id.rlContact);
        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);
        llBackground = findViewById(R.id.llBackground);
        tvViews = findViewById(R.id.tvViews);
        tvAmount = findViewById(R.id.tvAmount);
        rlCart = findViewById(R.id.rlCart);
        tvExpiresOn = findViewById(R.id.tvExpiresOn);
        llChat = findViewById(R.id.llChat);
        llCall = findViewById(R.id.llCall);

        tvYear = findViewById(R.id.tvYear);
        tvMake = findViewById(R.id.tvMake);
        tvModel = findViewById(R.id.tvModel);
        tvSubModel = findViewById(R.id.tvSubModel);
        tvBodyStyle = findViewById(R.id.tvBodyStyle);

        btnExtend = findViewById(R.id.btnExtend);
        tvStatus = findViewById(R.id.tvStatus);

        btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is the stored deep-link message, a space, the classifieds base
                // URL, the category's deep-link name, then "?q=" and the unique id. The same
                // string is also used as the chooser title.
                String name = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classified.getClassifiedCategory().getDeepLinkName() + "?q=" + classified.getUniqueId();
                share.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(Intent.createChooser(share, name));
            }
        });

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        adapter = new ImagePagerAdapter(this);
        adapter.setCanRemove(false);
        viewPager.setAdapter(adapter);

        // Each flag keeps its default of false unless the extra is present.
        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        }
        if (getIntent().hasExtra("fromDeepLink")) {
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        }
        if (getIntent().hasExtra("DATA")) {
            classified = (Classified) getIntent().getSerializableExtra("DATA");
            // In owner mode the contact panel is hidden and the status badge is chosen as follows.
            // An expired listing shows "expired" whatever its status. Otherwise status 2 shows
            // "approved" and is the only case that shows btnUnlist. Status 1 shows "pending" and
            // hides the view count, status 3 shows "rejected", and any other value shows "n/a".
            if (isMyListing) {
                rlContact.setVisibility(View.GONE);
                if (!classified.isExpired()) {
                    if (classified.getRecordStatus() == 2) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_green));
                        tvStatus.setText(getString(R.string.approved));
                        btnUnlist.setVisibility(View.VISIBLE);
                    } else {
                        if (classified.getRecordStatus() == 1) {
                            tvStatus.setBackground(getDrawable(R.drawable.border_yellow));
                            tvStatus.setText(getString(R.string.pending));
                            tvViews.setVisibility(View.GONE);
                        } else if (classified.getRecordStatus() == 3) {
                            tvStatus.setBackground(getDrawable(R.drawable.border_red));
                            tvStatus.setText(getString(R.string.rejected));
                        } else {
                            tvStatus.setBackground(getDrawable(R.drawable.border_red));
                            tvStatus.setText("n/a");
                        }
                        btnUnlist.setVisibility(View.GONE);
                    }
                } else {
                    tvStatus.setBackground(getDrawable(R.drawable.border_grey));
                    tvStatus.setText(getString(R.string.expired));
                    btnUnlist.setVisibility(View.GONE);
                }
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                // Visitors queue a view-count update for this classified's id, given as a string.
                // Status, view count and unlist button are hidden for them.
                jobManager.addJobInBackground(new UpdateViewCountJob(classified.getId() + ""));
                tvStatus.setVisibility(View.GONE);
                tvViews.setVisibility(View.GONE);
                btnUnlist.setVisibility(View.GONE);
            }

            tvTitle.setText(classified.getTitle());

            // The price is formatted with Locale.ENGLISH so the decimal point is always a dot, for
            // example 1500000 becomes "1500000.00" after the currency label.
            tvAmount.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", classified.getHousePrice()));
            tvDescription.setText(classified.getDescription());
            tvExpiresOn.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));

            llCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the contact number filled in; the user
                    // still has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + classified.getContact()));
                    startActivity(intent);
                }
            });

            llChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent("android.intent.action.VIEW");
                    // The chat URL is the stored country code followed directly by the contact
                    // number, so the contact is expected without its country prefix.
                    String url = "https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classified.getContact();
                    sendIntent.setData(Uri.parse(url));
                    startActivity(sendIntent);
                }
            });

            // Picks the singular label for 0 or 1 views and the plural above that: 1 gives "1
            // view", 0 gives "0 view", 5 gives "5 views".
            if (classified.getViews() > 1) {
                tvViews.setText(classified.getViews() + " " + getString(R.string.views));
            } else {
                tvViews.setText(classified.getViews() + " " + getString(R.string.view));
            }

            // House fields are shown in views named after vehicle attributes. Land size keeps two
            // decimals (10.5 gives "10.50") and house size none (1200.6 gives "1201"). Both use
            // the default locale for the separator.
            tvYear.setText(classified.getHouseAddress());
            tvMake.setText(String.format("%.2f", classified.getHouseLandSize()));
            tvModel.setText(String.format("%.0f", classified.getHouseSize()));
            tvSubModel.setText(classified.getHouseRooms() + "");
            tvBodyStyle.setText(classified.getHouseBathrooms() + "");
            tvTrackType.setText(classified.getHouseParkingSpace() + "");
            tvEngineCapacity.setText(classified.getHouseOtherFacilities());
            // The vehicle-only rows get their text but are hidden right after, so they never
            // appear on this screen.
            tvMileage.setText(getString(R.string.distance_driven) + ": " + classified.getVehicleMileage());
            tvMileage.setVisibility(View.GONE);
            tvVehicleCondition.setText(getString(R.string.condition) + ": " + classified.getVehicleCondition());
            tvVehicleCondition.setVisibility(View.GONE);
            tvTransmission.setText(getString(R.string.transmission) + ": " + classified.getVehicleTransmission());
            tvTransmission.setVisibility(View.GONE);
            tvType.setText(getString(R.string.type) + ": " + classified.getVehicleType());
            tvType.setVisibility(View.GONE);
            tvFuelType.setText(getString(R.string.fuel_type) + ": " + classified.getVehicleFuelType());
            tvFuelType.setVisibility(View.GONE);

            // Any exception while reading the images leaves imageList with the entries added
            // before it, and the screen continues with those.
            try {
                ArrayList<String> images = classified.getImages();
                for (String image : images) {
                    JSONObject obj = new JSONObject();
                    obj.put("imageName", image);
                    imageList.add(obj);
                }
            } catch (Exception ex) {

            }

            // The extend button appears only on the owner's approved listing that is either
            // expired or flagged to show the extend option. It opens the payment screen with the
            // classified under "EXTEND_DATA", using request code 401.
            if (isMyListing && classified.getRecordStatus() == 2 && (classified.isExpired() || classified.isShowExtendOption())) {
                btnExtend.setVisibility(View.VISIBLE);
                btnExtend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ClassifiedDetailsHousesActivity.this, ClassifiedsPaymentActivity.class);
                        intent.putExtra("EXTEND_DATA", classified);
                        startActivityForResult(intent, 401);
                    }
                });
            } else {
                btnExtend.setVisibility(View.GONE);
            }

            // The indicator gets one dot per image; the last setSelected call leaves the first
            // page marked.
            pageIndicator.setCount(imageList.size());
            pageIndicator.setSelected(R.color.app_color_blue);
            pageIndicator.setSelected(0);

            // Keeps the indicator in step with the page the user swipes to.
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

            adapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
                @Override
                public void onImageSelected(JSONObject object) {

                }

                @Override
                public void onImageOpened(String imgUrl) {
                    // Opening an image starts ZoomImageActivity with its URL under "ImgUrl".
                    startActivity(new Intent(ClassifiedDetailsHousesActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imgUrl));
                }

                @Override
                public void onImageRemoved(int position) {

                }
            });
            // ViewPager keeps up to 10 pages on each side of the current one in memory, so swiping
            // through short galleries does not reload images.
            viewPager.setOffscreenPageLimit(10);
            adapter.setEditable(true);
            // The stored access token is handed to the adapter before the images are set and the
            // adapter is notified.
            adapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            adapter.setImages(imageList);
            adapter.notifyDataSetChanged();
        }

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsHousesActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });


        btnUnlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 travels with the dialog; its answer comes back through the
                // ConfirmationListener callbacks below.
                showConfirmation(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Registered after btnBack is bound, because the receiver anchors its banner to btnBack.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from onCreate and the EventBus registration from
        // onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Shows the loading indicator and queues the unlist job. The result arrives later as a
     * TextPairA event in onPostClassifiedsUnlistWebJobCompletedEvent, which hides the indicator.
     */
    private void requestDetails() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classified.getId()));
    }

    /**
     * Runs on the main thread so it can touch views. A title matching SUCCESS, ignoring case,
     * reports RESULT_OK to the caller and closes the screen. Otherwise the event body is shown as
     * the error, unless it is null, empty or the text "null", in which case the default error
     * message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(ClassifiedDetailsHousesActivity.this, null, (event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null")) ? event.getBody() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
        }
    }

    /**
     * Called last in onCreate. Sets the title again when a classified is present, then calls the
     * onLoaded hook, which does nothing here.
     */
    private void setupViews() {
        rlCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        preferences.getInt("SELECTED_LANGUAGE", 15);
        if (classified != null) tvTitle.setText(classified.getTitle());
        onLoaded();
    }

    public void onLoaded() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber is registered twice, and onStart runs again after each
        // onStop without an unregister in between. The try block stops that from crashing the
        // screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a ConfirmationDialog carrying the message, request code and optional Member under the
     * tag "app_confirmation_popup". Its answer comes back through this activity's
     * ConfirmationListener methods.
     */
    private void showConfirmation(String Msg, int requestCode, Member model) {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(Msg, requestCode, model);
        dialog.show(fm, "app_confirmation_popup");
    }

    @Override
    public void onNotificationsUpdated() {

        // Stored notifications are counted by splitting on the separator, for example "a\n \nb"
        // gives 2. The length check keeps an empty string at 0, since splitting "" would give 1.
        String currentInAppNotifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        // stored notifications are separated by a blank line
        if (currentInAppNotifications.length() > 0) {
            count = currentInAppNotifications.split("\n \n").length;
        }

        // Replaces the drawer's notification item at its fixed position with a new one carrying
        // the current count.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(ClassifiedDetailsHousesActivity.this, 8, this, count));
        }
    }

    @Override
    public void onDrawerClicked() {
        // The drawer is opened from the right edge, which matches where this layout places it.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        // Mirrors onBackPressed so the drawer's back action also returns to DashboardActivity
        // after a deep link.
        if (fromDeepLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
    }

    @Override
    public void onSubmitted(String msg, int requestCode, Serializable model) {
    }

    @Override
    public void onPositive(int requestCode, boolean isYesorAyeClicked) {
    }

    @Override
    public void onNegative(int requestCode, boolean isYesorAyeClicked) {
    }

    /**
     * A rejection callback from any dialog starts the unlist request, without checking the request
     * code. The dialog this class opens is the unlist confirmation with code 101.
     */
    @Override
    public void onRejected(String msg, int requestCode, Serializable model) {
        requestDetails();
    }
}

/*
 * Shows one vehicle classified passed in the DATA intent extra: onCreate binds its fields, image
 * pager, status badge and action buttons, then wires the drawer, back handling and push receiver.
 * The IS_MY_LISTING extra chooses between two layouts: a status badge with unlist and extend
 * buttons for the user's own listing, or a contact row plus a background view-count job for anyone
 * else's. Unlisting runs as a background job whose outcome arrives as a TextPairA event on the
 * main thread, so the EventBus registration made in onStart has to stay active until onDestroy.
 * Push notifications arrive through a local broadcast receiver registered in onCreate and removed
 * in onDestroy.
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

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import app.adapters.ImagePagerAdapter;

import notification.NotificationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.callback.DrawerNotificationItem;

import app.events.TextPairA;

import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.model2.Classified;

import app.model3.Member;

import app.config.AppConstants;
import app.config.CryptoUtils;

/**
 * Implements the listener interfaces itself; onCreate passes this to
 * setKeyboardVisibilityListener, and onRejected, onBackClicked, onDrawerClicked and
 * onNotificationsUpdated carry the behaviour.
 */
public class ClassifiedDetailsVehicleActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
    public static final String TAG = "ClassifiedDetailsVehicleActivity";
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout btnBack;
    /**
     * Set only from the DATA extra in onCreate and null without it; the share, call, chat and
     * extend click handlers read it at click time.
     */
    private Classified mVehicleData;
    private LinearLayout btnShare;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter adapter;
    /**
     * Each entry is a JSONObject with a single imageName key, built from the listing's image names
     * and handed to the pager adapter.
     */
    private ArrayList<JSONObject> imageArray = new ArrayList<>();
    private RelativeLayout llBackground;
    private CustomFontTextView tvAmount, tvDescription, tvTitle, tvViews;
    private RelativeLayout rlCart;
    private RelativeLayout rlContact;
    private CustomFontTextView tvExpiresOn;
    private boolean isImagesLoaded = false;
    private LinearLayout llChat, llCall;
    /**
     * Taken from IS_MY_LISTING and false when that extra is missing; it decides the badge and
     * buttons versus the contact row.
     */
    private boolean isMyListing = false;
    private CustomFontTextView tvStatus;
    private CustomFontTextView tvYear, tvMake, tvModel, tvSubModel, tvBodyStyle, tvTrackType, tvEngineCapacity, tvMileage, tvVehicleCondition, tvTransmission, tvType, tvFuelType;
    private CustomFontButton btnUnlist;
    private CustomFontButton btnExtend;
    /**
     * When true, system back, the back button and onBackClicked each start DashboardActivity
     * before finishing, so leaving goes to the dashboard.
     */
    private boolean fromDeepLink = false;

    // Receiving push notification
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only ProfileUpdate and AccountInfo payloads produce a banner: the first shows its
            // address, the second its account name, both anchored to btnBack. Any other payload
            // returns before the helper is touched.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate notificationPayLoad = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsVehicleActivity.this, NotificationHelper.TYPE_DEFAULT, notificationPayLoad.getAddress(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo notificationPayLoad = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsVehicleActivity.this, NotificationHelper.TYPE_DEFAULT, notificationPayLoad.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }
                // This runs after NotificationHelper.make, which sets up the helper's view, so the
                // background colour applies to the banner about to be shown.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Shows the loading indicator and queues UnlistClassifiedJob for this listing's id.
     * hideLoading and the outcome come later through onPostClassifiedsUnlistWebJobCompletedEvent.
     * It needs mVehicleData, so it depends on the DATA extra.
     */
    private void requestVehicleDetails() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(mVehicleData.getId()));
    }

    /**
     * Runs last in onCreate, after every view is bound; it reapplies the title when data is
     * present and then calls setupExtras.
     */
    private void setupViews() {
        rlCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        preferences.getInt("SELECTED_LANGUAGE", 15);
        if (mVehicleData != null) tvTitle.setText(mVehicleData.getTitle());
        setupExtras();
    }

    public void setupExtras() {

    }

    /**
     * The request code lets the confirmation callbacks tell which prompt was answered; the unlist
     * button passes 101 and no member.
     */
    private void showConfirmationPopup(String msg, int requestCode, Member member) {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog alertDialogFragment = ConfirmationDialog.newInstance(msg, requestCode, member);
        alertDialogFragment.show(fm, "app_confirmation_popup");
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean b) {

    }

    @Override
    public void onSubmitted(String pin, int requestcode, Serializable data) {

    }

    @Override
    public void onPositive(int requestCode, boolean status) {

    }

    @Override
    public void onNegative(int requestCode, boolean status) {

    }

    @Override
    public void onBackClicked() {
        // Same exit rule as onBackPressed and the back button listener, so all three paths behave
        // alike for deep-link entries.
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsVehicleActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }


    @Override
    public void onDrawerClicked() {
        // 5 is Gravity.END
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onRejected(String pin, int requestcode, Serializable data) {
        // Queues the unlist job; requestcode and data are not checked, so any rejection callback
        // reaching this activity triggers it.
        requestVehicleDetails();
    }


    /**
     * Refreshes the notification count item in the drawer.
     */

    @Override
    public void onNotificationsUpdated() {
        // Entries are kept in one string separated by newline, space, newline, so "a\n \nb" counts
        // 2. An empty string counts 0, and because split drops trailing empty parts, a trailing
        // separator adds nothing.
        String notificationList = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;
        if (notificationList.length() > 0) {
            String[] notificationArray = notificationList.split("\n \n");
            notificationsCount = notificationArray.length;
        }
        if (drawerView != null) {
            // Removes and re-adds the item at the fixed notification position so the drawer shows
            // the new count; this is skipped while the drawer view is not yet bound.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results, including request 401 from the extend button, go only to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsVehicleActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before the DATA block below because it writes to them. drawerView,
        // drawerLayout and btnBack come later, but before the receiver that anchors banners on
        // btnBack is registered.
        setContentView(R.layout.classified_details_vehicle_activity);

        btnShare = findViewById(R.id.btnShare);
        btnUnlist = findViewById(R.id.btnUnlist);
        tvTrackType = (CustomFontTextView) findViewById(R.id.tvTrackType);
        tvEngineCapacity = (CustomFontTextView) findViewById(R.id.tvEngineCapacity);
        tvMileage = (CustomFontTextView) findViewById(R.id.tvMileage);
        tvVehicleCondition = (CustomFontTextView) findViewById(R.id.tvVehicleCondition);
        tvTransmission = (CustomFontTextView) findViewById(R.id.tvTransmission);
        tvType = (CustomFontTextView) findViewById(R.id.tvType);
        tvFuelType = (CustomFontTextView) findViewById(R.id.tvFuelType);
        rlContact = findViewById(R.id.rlContact);
        tvTitle = (CustomFontTextView) findViewById(R.id.tvTitle);
        tvDescription = (CustomFontTextView) findViewById(R.id.tvDescription);
        llBackground = findViewById(R.id.llBackground);
        tvViews = (CustomFontTextView) findViewById(R.id.tvViews);
        tvAmount = findViewById(R.id.tvAmount);
        rlCart = findViewById(R.id.rlCart);
        tvExpiresOn = findViewById(R.id.tvExpiresOn);
        llChat = findViewById(R.id.llChat);
        llCall = (LinearLayout) findViewById(R.id.llCall);
        tvYear = findViewById(R.id.tvYear);
        tvMake = (CustomFontTextView) findViewById(R.id.tvMake);
        tvModel = (CustomFontTextView) findViewById(R.id.tvModel);
        tvSubModel = (CustomFontTextView) findViewById(R.id.tvSubModel);
        tvBodyStyle = (CustomFontTextView) findViewById(R.id.tvBodyStyle);
        btnExtend = findViewById(R.id.btnExtend);
        tvStatus = findViewById(R.id.tvStatus);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msgUrl = "";
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is the stored message, a space, the classifieds base URL, the
                // category's deep link name, then ?q= and the unique id. For example, deep link
                // name vehicles and id 42 end the text with vehicles?q=42. The same text is also
                // the chooser title.
                msgUrl = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + mVehicleData.getClassifiedCategory().getDeepLinkName() + "?q=" + mVehicleData.getUniqueId();
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgUrl);
                startActivity(Intent.createChooser(shareIntent, msgUrl));
            }
        });
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        adapter = new ImagePagerAdapter(this);
        adapter.setCanRemove(false);
        viewPager.setAdapter(adapter);

        // The hasExtra checks keep the field defaults when an extra is absent.
        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        }
        if (getIntent().hasExtra("fromDeepLink")) {
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        }
        // All detail binding, listeners and image setup depend on the DATA extra. Without it the
        // fields stay unset, and setupViews leaves the title as it is.
        if (getIntent().hasExtra("DATA")) {
            mVehicleData = (Classified) getIntent().getSerializableExtra("DATA");
            // Own listings hide the contact row and show a status badge: 2 is approved with unlist
            // visible, 1 is pending with the view count hidden, 3 is rejected, and anything else
            // shows n/a. An expired listing shows expired whatever its status.
            if (isMyListing) {
                rlContact.setVisibility(View.GONE);
                if (!mVehicleData.isExpired()) {
                    if (mVehicleData.getRecordStatus() == 2) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_green));
                        tvStatus.setText(getString(R.string.approved));
                        btnUnlist.setVisibility(View.VISIBLE);
                    } else if (mVehicleData.getRecordStatus() == 1) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_yellow));
                        tvStatus.setText(getString(R.string.pending));
                        tvViews.setVisibility(View.GONE);
                        btnUnlist.setVisibility(View.GONE);
                    } else if (mVehicleData.getRecordStatus() == 3) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_red));
                        tvStatus.setText(getString(R.string.rejected));
                        btnUnlist.setVisibility(View.GONE);
                    } else {
                        tvStatus.setBackground(getDrawable(R.drawable.border_red));
                        tvStatus.setText("n/a");
                        btnUnlist.setVisibility(View.GONE);
                    }
                } else {
                    tvStatus.setBackground(getDrawable(R.drawable.border_grey));
                    tvStatus.setText(getString(R.string.expired));
                    btnUnlist.setVisibility(View.GONE);
                }
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                // Only other users' listings queue the view-count update, with the id turned into
                // a string; status, views and unlist stay hidden for them.
                jobManager.addJobInBackground(new UpdateViewCountJob(mVehicleData.getId() + ""));
                tvStatus.setVisibility(View.GONE);
                tvViews.setVisibility(View.GONE);
                btnUnlist.setVisibility(View.GONE);
            }
            tvTitle.setText(mVehicleData.getTitle());
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, with
            // two decimals and no grouping. For example, 1250000 shows as the lkr string, a space
            // and 1250000.00.
            tvAmount.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", mVehicleData.getVehiclePrice()));
            tvDescription.setText(mVehicleData.getDescription());
            tvExpiresOn.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(mVehicleData.getExpiryDate(), "dd-MM-yyyy"));
            llCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the contact number filled in and does not
                    // place the call itself.
                    intent.setData(Uri.parse("tel:" + mVehicleData.getContact()));
                    startActivity(intent);
                }
            });
            llChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat link puts the stored country code directly before the contact
                    // number with no separator; an unset country code leaves just the contact.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + mVehicleData.getContact()));
                    startActivity(intent);
                }
            });
            // Counts above 1 take the plural label, so 3 gives 3 plus views, while 1 gives 1 plus
            // view.
            if (mVehicleData.getViews() > 1)
                tvViews.setText(mVehicleData.getViews() + " " + getString(R.string.views));
            else
                tvViews.setText(mVehicleData.getViews() + " " + getString(R.string.view));
            tvYear.setText(mVehicleData.getVehicleYear());
            tvMake.setText(mVehicleData.getVehicleMake());
            tvModel.setText(mVehicleData.getVehicleModel());
            tvSubModel.setText(mVehicleData.getVehicleSubModel());
            tvBodyStyle.setText(mVehicleData.getVehicleStyle());
            tvTrackType.setText(mVehicleData.getVehicleTrackType());
            tvEngineCapacity.setText(mVehicleData.getVehicleEngineCapacity());
            tvMileage.setText(mVehicleData.getVehicleMileage());
            tvVehicleCondition.setText(mVehicleData.getVehicleCondition());
            tvTransmission.setText(mVehicleData.getVehicleTransmission());
            tvType.setText(mVehicleData.getVehicleType());
            tvFuelType.setText(mVehicleData.getVehicleFuelType());
            // Any exception, including a null image list, ends the loop and keeps the entries
            // already added; the pager then shows only those.
            try {
                for (String image : mVehicleData.getImages()) {
                    JSONObject object = new JSONObject();
                    object.put("imageName", image);
                    imageArray.add(object);
                }
            } catch (Exception e) {

            }
            // Extend appears only on own approved listings that are expired or flagged for
            // extension. It opens ClassifiedsPaymentActivity with the listing as EXTEND_DATA and
            // request code 401.
            if (isMyListing && mVehicleData.getRecordStatus() == 2) {
                if (mVehicleData.isExpired() || mVehicleData.isShowExtendOption()) {
                    btnExtend.setVisibility(View.VISIBLE);
                    btnExtend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ClassifiedDetailsVehicleActivity.this, ClassifiedsPaymentActivity.class);
                            intent.putExtra("EXTEND_DATA", mVehicleData);
                            startActivityForResult(intent, 401);
                        }
                    });
                } else
                    btnExtend.setVisibility(View.GONE);
            } else {
                btnExtend.setVisibility(View.GONE);
            }
            // The indicator count equals the number of images, and the indicator ends selected on
            // page 0 to match the pager's first page; onPageSelected keeps it in step afterwards.
            pageIndicator.setCount(imageArray.size());
            pageIndicator.setSelected(R.color.app_color_blue);
            pageIndicator.setSelected(0);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int pioffset) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageIndicator.setSelected(position);
                }
            });


            adapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
                @Override
                public void onImageSelected(JSONObject object) {

                }

                @Override
                public void onImageOpened(String s) {
                    // Opens ZoomImageActivity, passing the string the adapter hands back as
                    // ImgUrl.
                    startActivity(new Intent(ClassifiedDetailsVehicleActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", s));
                }

                @Override
                public void onImageRemoved(int position) {

                }
            });

            // Keeps up to 10 pages alive on each side of the current one, so a listing with up to
            // 11 images never rebuilds a page while swiping.
            viewPager.setOffscreenPageLimit(10);
            adapter.setEditable(true);
            // The adapter gets the stored access token, or an empty string when none is saved,
            // before the images are set and notifyDataSetChanged redraws the pager.
            adapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            adapter.setImages(imageArray);
            adapter.notifyDataSetChanged();
        }
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsVehicleActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        btnUnlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only opens the confirmation prompt with request code 101; the listener
                // is attached even when the button is hidden.
                showConfirmationPopup(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Registered after btnBack is bound, since banners anchor to it; the unregister in
        // onDestroy must match it.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Both registrations are released before super.onDestroy; the EventBus subscription from
        // onStart lasts until here, not until onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        hideLoading();
        // Success is matched case-insensitively against AppConstants.SUCCESS and returns RESULT_OK
        // to the caller before closing. Otherwise the body is shown, unless it is null, empty or
        // the text null in any case, which fall back to the default error message.
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(this, null, event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null") ? event.getBody() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors are swallowed so that onStart never fails here, also when this object
        // is still registered from an earlier start. onDestroy unregisters.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // a failed registration is ignored
        }
    }

    @Override
    public void onStop() {
        // Nothing is released here, so the EventBus subscription still receives events while the
        // activity is stopped.
        super.onStop();
    }
}

/*
 * Shows one classified listing passed in the launch intent as a serializable "DATA" extra. It
 * binds the title, description, expiry, view count, contact actions and an image pager. With
 * IS_MY_LISTING set it shows a status badge and may offer unlist and extend; otherwise it queues a
 * view-count job and hides those owner controls. Unlisting goes from a confirmation dialog to
 * UnlistClassifiedJob, whose outcome returns as a TextPairA on EventBus. A local broadcast
 * receiver shows banners for profile and account pushes. When opened from a deep link, the back
 * paths start DashboardActivity before finishing.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;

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

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.model2.Classified;
import app.model3.Member;
import app.callback.DrawerNotificationItem;
import notification.NotificationHelper;

/**
 * Many of the listener callbacks below are empty. Only onRejected, onDrawerClicked, onBackClicked
 * and onNotificationsUpdated change anything.
 */
public class ClassifiedDetailsProposalActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener
        , BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {

    // region Properties
    public static final String TAG = "ClassifiedDetailsProposalActivity";

    private LinearLayout backButton;

    private CustomFontTextView titleText;

    private CustomFontTextView descriptionText;

    private RelativeLayout backgroundLayout;

    private CustomFontTextView viewsText;

    private CustomFontTextView amountText;

    private RelativeLayout cartLayout;

    private LinearLayout shareButton;

    private CustomFontTextView expiresOnText;

    private LinearLayout callLayout;

    private LinearLayout chatLayout;

    private CustomFontTextView contactNameText;

    private CustomFontButton unlistButton;

    private RelativeLayout contactLayout;

    private CustomFontTextView statusText;

    private CustomFontButton extendButton;

    private ViewPager viewPager;
    private ImagePagerAdapter imageAdapter;
    private PageIndicatorView pageIndicator;
    /**
     * Holds one JSONObject per image, keyed "imageName". populateViews appends to it once and then
     * hands the whole list to imageAdapter.
     */
    private ArrayList<JSONObject> imageList = new ArrayList<>();

    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;

    /**
     * Set only from the DATA extra, so it is null when that extra is absent. The share, call,
     * chat, extend and unlist paths all dereference it.
     */
    private Classified classified;
    private boolean hasLoaded = false;
    /**
     * Chooses between the owner view and the public view in populateViews. It must be read from
     * the intent before populateViews runs.
     */
    private boolean isMyListing = false;
    /**
     * When true, leaving through back sends the user to DashboardActivity instead of just closing
     * this screen.
     */
    private boolean fromDeepLink = false;
    // endregion

    // region Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.classified_details_proposal_activity);

        // Every view populateViews writes to is looked up before it is called further down.
        shareButton = findViewById(R.id.btnShare);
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
        contactNameText = findViewById(R.id.tvContactName);
        extendButton = findViewById(R.id.btnExtend);
        statusText = findViewById(R.id.tvStatus);

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The message is the stored preference text, a space, the base URL, the category
                // deep-link name, "?q=" and the unique id. For example, category "cars" and id
                // "x1" give "<message> <base>cars?q=x1".
                String shareMsg = preferences.getString("classifieds_deeplink_message", "")
                        + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classified.getClassifiedCategory().getDeepLinkName() + "?q=" + classified.getUniqueId();
                share.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(Intent.createChooser(share, shareMsg));
            }
        });

        // The adapter is created and attached before populateViews, because populateViews ends by
        // giving it the image list.
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);

        // Without the extra the flag keeps its false default. This read must come before
        // populateViews.
        if (getIntent().hasExtra("IS_MY_LISTING"))
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);

        if (getIntent().hasExtra("fromDeepLink"))
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);

        // Without a DATA extra, classified stays null and nothing is bound; initUi() below sets
        // the title only when it is present.
        if (getIntent().hasExtra("DATA")) {
            // The cast assumes the extra holds a Classified. Populating here, after both flags are
            // read, lets the owner checks see the right values.
            classified = (Classified) getIntent().getSerializableExtra("DATA");
            populateViews();
        }

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fromDeepLink) {
                    Intent i = new Intent(ClassifiedDetailsProposalActivity.this, DashboardActivity.class);
                    startActivity(i);
                }
                finish();
            }
        });

        unlistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 101 and no member are passed. The dialog's onRejected callback is
                // what triggers the unlist.
                showConfirmationPopup(ClassifiedDetailsProposalActivity.this.getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });

        setupNavigationDrawer(placeHolderView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Registered here and unregistered in onDestroy, so banners can appear for the whole life
        // of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pushReceiver,
                        new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Runs after populateViews, so its title assignment only repeats the value already set.
        initUi();
    }

    @Override
    public void onBackPressed() {

        // Same exit path as the back button and onBackClicked.
        if (fromDeepLink) {
            Intent i = new Intent(ClassifiedDetailsProposalActivity.this, DashboardActivity.class);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice. Catching Throwable lets a second
        // onStart pass quietly, since unregistration happens only in onDestroy.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Unregisters here, matching the registration in onStart, which may happen several times.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    // endregion

    // region Broadcast Receivers
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Pushes with no extras or no "push_intent_data" payload are ignored.
            if (intent.getExtras() == null ||
                    intent.getSerializableExtra("push_intent_data") == null)
                return;

            // Only ProfileUpdate and AccountInfo payloads produce a banner. Any other type returns
            // before anything is shown.
            if (intent.getSerializableExtra("push_intent_data")
                    instanceof ProfileUpdate) {
                ProfileUpdate profileUpdate = (ProfileUpdate) intent
                        .getSerializableExtra("push_intent_data");

                // The banner is anchored to backButton and shows the payload's message.
                NotificationHelper.getInstance().make(
                        backButton, ClassifiedDetailsProposalActivity.this,
                        NotificationHelper.TYPE_DEFAULT,
                        profileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
            } else if (intent.getSerializableExtra("push_intent_data")
                    instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) intent
                        .getSerializableExtra("push_intent_data");

                NotificationHelper.getInstance().make(
                        backButton, ClassifiedDetailsProposalActivity.this,
                        NotificationHelper.TYPE_DEFAULT,
                        accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
            } else {
                return;
            }

            // Colour is applied after NotificationHelper.make, so it must follow the view that call sets
            // up.
            NotificationHelper.getInstance().getView()
                    .setBackgroundColor(ClassifiedDetailsProposalActivity.this.getResources()
                            .getColor(R.color.app_color_blue));

            // Shown only after the view has been built and coloured above.
            NotificationHelper.getInstance().show();
        }
    };
    // endregion

    // region Helper
    private void initUi() {

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        preferences.getInt("SELECTED_LANGUAGE", 15);

        // Repeats the title set in populateViews when DATA was present.
        if (classified != null) titleText.setText(classified.getTitle());

        // onReady is empty in this class.
        onReady();
    }

    /**
     * Shows the loading overlay and queues UnlistClassifiedJob for this listing's id. The overlay
     * is hidden again in onPostClassifiedsUnlistWebJobCompletedEvent.
     */
    private void reloadDetails() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classified.getId()));
    }

    private void populateViews() {

        // Owners never see the contact block; instead they get a status badge.
        if (isMyListing) {

            contactLayout.setVisibility(View.GONE);

            // An expired listing shows "expired" whatever its record status, and it can never be
            // unlisted from here.
            if (!classified.isExpired()) {

                // Record status 2, 1 and 3 map to approved, pending and rejected; any other value
                // shows "n/a". Only approved listings keep the unlist button.
                if (classified.getRecordStatus() == 2) { //approved
                    statusText.setBackground(getDrawable(R.drawable.border_green));
                    statusText.setText(getString(R.string.approved));
                    unlistButton.setVisibility(View.VISIBLE);
                } else if (classified.getRecordStatus() == 1) { //pending
                    statusText.setBackground(getDrawable(R.drawable.border_yellow));
                    statusText.setText(getString(R.string.pending));
                    // Pending listings also hide their view count.
                    viewsText.setVisibility(View.GONE);
                    unlistButton.setVisibility(View.GONE);
                } else if (classified.getRecordStatus() == 3) { //rejected
                    statusText.setBackground(getDrawable(R.drawable.border_red));
                    statusText.setText(getString(R.string.rejected));
                    unlistButton.setVisibility(View.GONE);
                } else {
                    statusText.setBackground(getDrawable(R.drawable.border_red));
                    statusText.setText("n/a");
                    unlistButton.setVisibility(View.GONE);
                }

            } else {
                statusText.setBackground(getDrawable(R.drawable.border_grey));
                statusText.setText(getString(R.string.expired));
                unlistButton.setVisibility(View.GONE);
            }
            statusText.setVisibility(View.VISIBLE);

        } else {
            // Visitors queue a view-count update with the id as a string. This runs on every
            // onCreate that carries DATA, recreation included.
            jobManager.addJobInBackground(new UpdateViewCountJob(classified.getId() + ""));
            statusText.setVisibility(View.GONE);
            viewsText.setVisibility(View.GONE);
            unlistButton.setVisibility(View.GONE);
        }

        titleText.setText(classified.getTitle());
        descriptionText.setText(classified.getDescription());
        // The expiry date is formatted as day-month-year, for example 05-03-2024, after the
        // localized prefix.
        expiresOnText.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentsubcalldetail = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                intentsubcalldetail.setData(Uri.parse("tel:" + classified.getContact()));
                startActivity(intentsubcalldetail);
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classified.getContact()));
                startActivity(sendIntent);
            }
        });

        // Only counts above 1 use the plural, so 0 and 1 both read "view".
        if (classified.getViews() > 1) {
            viewsText.setText(classified.getViews() + " " + getString(R.string.views));
        } else {
            viewsText.setText(classified.getViews() + " " + getString(R.string.view));
        }

        contactNameText.setText(classified.getProposalContactName());

        try {
            // An exception stops the loop but keeps the images already added. A null image list
            // ends up here too, leaving the pager empty.
            for (String path : classified.getImages()) {
                JSONObject obj = new JSONObject();
                obj.put("imageName", path);
                imageList.add(obj);
            }
        } catch (Exception ex) {
        }

        // Extend appears only for owners whose listing is approved and either expired or flagged
        // with isShowExtendOption. An expired but approved listing can therefore show both
        // "expired" and extend.
        if (isMyListing && classified.getRecordStatus() == 2 && (classified.isExpired() || classified.isShowExtendOption())) {
            extendButton.setVisibility(View.VISIBLE);
            extendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ClassifiedDetailsProposalActivity.this, ClassifiedsPaymentActivity.class);
                    intent.putExtra("EXTEND_DATA", classified);
                    // The result for request code 401 is only passed to super in onActivityResult.
                    startActivityForResult(intent, 401);
                }
            });
        } else {
            extendButton.setVisibility(View.GONE);
        }

        //code for image slider

        pageIndicator.setCount(imageList.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        // The indicator starts on the first page, and onPageSelected keeps it in step as the user
        // swipes.
        pageIndicator.setSelected(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(final int position) {

            }

            @Override
            public void onPageSelected(final int position) {
                pageIndicator.setSelected(position);
            }
        });

        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject obj) {
            }

            @Override
            public void onImageOpened(String imageUrl) {
                // The tapped image's URL goes to the zoom screen under "ImgUrl".
                startActivity(new Intent(ClassifiedDetailsProposalActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageUrl));
            }

            @Override
            public void onImageRemoved(int position) {
            }
        });

        // Up to 10 pages on each side stay alive, so small galleries are not rebuilt while
        // swiping.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setEditable(true);
        // The stored access token is given to the adapter for image requests, or an empty string
        // when none is stored.
        imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        // The list is set before notifyDataSetChanged so the pager redraws with the filled list.
        imageAdapter.setImages(imageList);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Wraps ConfirmationDialog. The answer comes back through the ConfirmationListener methods of
     * this activity.
     */
    private void showConfirmationPopup(String successMessage, int requestCode, Member requestId) {
        // Show the confirmation dialog
        FragmentManager helper = getSupportFragmentManager();

        ConfirmationDialog
                .newInstance(successMessage, requestCode, requestId)
                .show(helper, "app_confirmation_popup");
    }
    // endregion

    // region Job Responses
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA response) {
        hideLoading();

        // The title is compared case-insensitively with SUCCESS. On success the caller receives
        // RESULT_OK and this screen closes.
        if (response.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // A body that is null, empty or the literal text "null" falls back to the default
            // error message.
            showErrorDialog(ClassifiedDetailsProposalActivity.this, null,
                    (response.getBody() == null || response.getBody().equalsIgnoreCase("") || response.getBody().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : response.getBody()),
                    getResources().getString(R.string.ok), null,
                    null, Boolean.TRUE, 0,
                    false, 0, false);
        }
    }
    // endregion

    // region Dialog Responses
    @Override
    public void onSubmitted(String otp, int requestId, Serializable requestIdobject) {

    }

    /**
     * The request code is not checked, so any rejection from a ConfirmationDialog starts the
     * unlist. 101 is the only code this class shows.
     */
    @Override
    public void onRejected(String message, int requestCode, Serializable requestId) {
        reloadDetails();
    }

    @Override
    public void onPositive(int requestCode, boolean userInputFlag) {

    }

    @Override
    public void onNegative(int requestCode, boolean userInputFlag) {

    }
    // endregion

    // region Base

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // region Drawer

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    // Called once the initial UI has been set up
    public void onReady() {

    }

    /**
     * Same deep-link handling as the back button and onBackPressed.
     */
    @Override
    public void onBackClicked() {
        if (fromDeepLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }
    // endregion

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }
    // endregion

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of entries separated by "\n \n". For example, "a\n \nb" gives 2,
        // and an empty or missing value gives 0.
        String strNotifications = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;

        if (strNotifications.length() > 0) {
            String[] notifications = strNotifications.split("\n \n");
            notificationsCount = notifications.length;
        }

        if (placeHolderView != null) {
            // The drawer item is replaced by removing and re-adding it at the same position. The
            // guard skips this if the drawer view was never found.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }
}

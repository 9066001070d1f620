/*
 * Shows the details of one land classified listing, passed in as a serialized Classified under the
 * "DATA" extra, and lets the user share, call, chat, zoom images and, for their own listing,
 * unlist or extend it. The "IS_MY_LISTING" extra picks between an owner view, with a status badge
 * plus unlist and extend buttons, and a visitor view, which hides these and queues a view-count
 * job. The unlist button opens a confirmation dialog, onRejected queues UnlistClassifiedJob, and
 * the job's TextPairA result comes back over EventBus on the main thread, either finishing with
 * RESULT_OK or showing an error. EventBus is registered in onStart and released in onDestroy, and
 * a local broadcast receiver shows push banners for as long as the activity exists.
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
import java.util.Locale;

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

public class ClassifiedDetailsLandsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {

    public static final String TAG = "ClassifiedDetailsLandsActivity";
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;
    private CustomFontTextView titleText, descriptionText, amountText;
    private RelativeLayout backgroundLayout, cartLayout;
    private LinearLayout backButton;
    private CustomFontTextView viewsText;
    /**
     * JSON wrappers, one per image name, built in onCreate and handed to the pager adapter; the
     * page indicator's count is taken from its size.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    private ImagePagerAdapter imageAdapter;
    private ViewPager imagePager;
    /**
     * Set only when the intent carries "DATA"; it stays null otherwise, and the click handlers
     * that read it run at click time.
     */
    private Classified classified;
    private CustomFontButton extendButton;
    private RelativeLayout contactLayout;
    private LinearLayout chatLayout, callLayout;
    private CustomFontTextView expiresOnText;
    private LinearLayout shareButton;
    private CustomFontTextView yearText, makeText, modelText, subModelText, bodyStyleText, trackTypeText,
            engineCapacityText, mileageText, vehicleConditionText, transmissionText, typeText, fuelTypeText, statusText;

    private PageIndicatorView pageIndicator;
    private boolean isReady = false;
    /**
     * Both default to false and are overwritten only when the matching intent extra is present.
     */
    private boolean isMyListing = false, isFromDeepLink = false;
    private CustomFontButton unlistButton;


    /**
     * Shows the loading state and queues an unlist job for this classified's id; the result is
     * received by onPostClassifiedsUnlistWebJobCompletedEvent, which hides the loading state
     * again.
     */
    private void fetchClassifiedDetails() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classified.getId()));
    }

    private void setupViews() {

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        preferences.getInt("SELECTED_LANGUAGE", 15);

        // The null check covers launches without a "DATA" extra; onCreate calls this method only
        // after it has bound the views, so titleText is never null here.
        if (classified != null) titleText.setText(classified.getTitle());

        // Runs last, after the title has been set.
        onDataBound();
    }

    // shows a confirmation dialog
    private void showConfirmDialog(String message, int requestCode, Member member) {
        // The request code is handed back to the dialog listener so the caller can tell dialogs
        // apart; the unlist flow passes 101 and a null member.
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, member).show(fm, "app_confirmation_popup");
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSubmitted(String dialogTag, int requestCode, Serializable data) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onPositive(int requestCode, boolean isAdditionalChecked) {
    }

    @Override
    public void onNegative(int requestCode, boolean isAdditionalChecked) {
    }

    @Override
    public void onBackClicked() {


        // A deep-link launch first opens the dashboard and then finishes this screen; any other
        // launch just finishes. onBackPressed and the back button repeat this same rule.
        if (isFromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsLandsActivity.this, DashboardActivity.class);
            startActivity(intent);
        }

        finish();

    }

    @Override
    public void onDrawerClicked() {
        // DrawerLayout needs a child laid out with right or end gravity, or openDrawer throws
        // IllegalArgumentException.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onRejected(String dialogTag, int requestCode, Serializable data) {
        // Queues the unlist job through fetchClassifiedDetails; success closes the screen from the
        // EventBus handler.
        fetchClassifiedDetails();
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are one string with entries separated by "\n \n"; the empty default
        // stands for none.
        String existingNotifications = preferences.getString("in_app_notifications", "");

        int size = 0;
        // The length check is needed because splitting an empty string yields one element, so zero
        // entries would count as 1; "a\n \nb" counts as 2.
        if (existingNotifications.length() > 0) {
            size = existingNotifications.split("\n \n").length;
        }

        if (drawerPlaceHolderView != null) {

            // Removing and re-adding at the same index swaps in a fresh item with the new count
            // while keeping its place in the drawer.
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    public void onBackPressed() {

        if (isFromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsLandsActivity.this, DashboardActivity.class);
            startActivity(intent);
        }

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound before any of the code below sets their text or visibility.
        setContentView(R.layout.classified_details_lands_activity);
        unlistButton = findViewById(R.id.btnUnlist);
        trackTypeText = findViewById(R.id.tvTrackType);
        engineCapacityText = findViewById(R.id.tvEngineCapacity);
        mileageText = findViewById(R.id.tvMileage);
        vehicleConditionText = findViewById(R.id.tvVehicleCondition);
        transmissionText = findViewById(R.id.tvTransmission);
        typeText = findViewById(R.id.tvType);
        fuelTypeText = findViewById(R.id.tvFuelType);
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
        yearText = findViewById(R.id.tvYear);
        makeText = findViewById(R.id.tvMake);
        modelText = findViewById(R.id.tvModel);
        subModelText = findViewById(R.id.tvSubModel);
        bodyStyleText = findViewById(R.id.tvBodyStyle);
        extendButton = findViewById(R.id.btnExtend);
        statusText = findViewById(R.id.tvStatus);

        shareButton = findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // The shared text is the stored deep-link message, a space, the base URL, the
                // category's deep-link name, "?q=" and the unique id; with the message "See" it
                // reads "See " followed by that link.
                String extraText = preferences.getString("classifieds_deeplink_message", "") + " "
                        + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classified.getClassifiedCategory().getDeepLinkName() + "?q=" + classified.getUniqueId();
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);

                // The chooser uses the same text as its title.
                startActivity(Intent.createChooser(sendIntent, extraText));

            }
        });


        imagePager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        imageAdapter = new ImagePagerAdapter(this);
        // Removal is turned off because this screen only displays images.
        imageAdapter.setCanRemove(false);
        imagePager.setAdapter(imageAdapter);

        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        }

        if (getIntent().hasExtra("fromDeepLink")) {
            isFromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        }

        // All listing binding and the call, chat and extend handlers depend on this extra; without
        // it the detail views stay unfilled.
        if (getIntent().hasExtra("DATA")) {
            classified = (Classified) getIntent().getSerializableExtra("DATA");
            if (isMyListing) {
                contactLayout.setVisibility(View.GONE);

                // Expiry overrides record status: an expired listing always gets the grey
                // "expired" badge and no unlist button, whatever its status.
                if (!classified.isExpired()) {
                    // Status 2 is approved (green) and is the only case that shows the unlist
                    // button; 1 is pending (yellow) and also hides the view count; 3 is rejected
                    // (red); any other value shows "n/a" in red.
                    if (classified.getRecordStatus() == 2) {
                        statusText.setBackground(getDrawable(R.drawable.border_green));
                        statusText.setText(getString(R.string.approved));
                        unlistButton.setVisibility(View.VISIBLE);
                    } else if (classified.getRecordStatus() == 1) {
                        statusText.setBackground(getDrawable(R.drawable.border_yellow));
                        statusText.setText(getString(R.string.pending));
                        viewsText.setVisibility(View.GONE);
                        unlistButton.setVisibility(View.GONE);
                    } else if (classified.getRecordStatus() == 3) {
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

                // Only visitors increment the view count, so owners viewing their own listing are
                // not counted; the id goes to the job as a string.
                jobManager.addJobInBackground(new UpdateViewCountJob(classified.getId() + ""));

                statusText.setVisibility(View.GONE);
                viewsText.setVisibility(View.GONE);
                unlistButton.setVisibility(View.GONE);
            }

            titleText.setText(classified.getTitle());
            // Locale.ENGLISH fixes the decimal point to "." whatever the device language; 1500000
            // shows as "1500000.00" after the currency label, with no grouping separators.
            amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", classified.getLandPrice()));

            descriptionText.setText(classified.getDescription());

            // Shows the expiry date as day-month-year, for example 05-03-2024.
            expiresOnText.setText(getString(R.string.expires_on_colon) + " " + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));

            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + classified.getContact()));
                    startActivity(phoneIntent);
                }
            });

            chatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wa.me path is the stored country code followed directly by the contact
                    // number; with no stored code it is the bare contact.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classified.getContact()));
                    startActivity(intent);
                }
            });

            // Only counts above 1 take the plural label, so 0 and 1 both use the singular.
            if (classified.getViews() > 1)
                viewsText.setText(classified.getViews() + " " + getString(R.string.views));
            else
                viewsText.setText(classified.getViews() + " " + getString(R.string.view));

            // The land fields reuse views named after vehicle fields: year shows the address, make
            // the land type, model the size and sub-model the facilities.
            yearText.setText(classified.getLandAddress());
            makeText.setText(classified.getLandType());
            // Unlike the price, this format uses the device's default locale, so the decimal
            // separator may be a comma.
            modelText.setText(String.format("%.2f", classified.getLandSize()));
            subModelText.setText(classified.getLandFacilities());
            // The house and vehicle fields below are filled in and then hidden, so none of them is
            // visible on this screen.
            bodyStyleText.setText("" + classified.getHouseBathrooms());
            bodyStyleText.setVisibility(View.GONE);
            trackTypeText.setText(getString(R.string.parking_spaces) + ": " + classified.getHouseParkingSpace());
            trackTypeText.setVisibility(View.GONE);
            engineCapacityText.setText(getString(R.string.other_facilities) + ": " + classified.getHouseOtherFacilities());
            engineCapacityText.setVisibility(View.GONE);
            mileageText.setText(getString(R.string.distance_driven) + ": " + classified.getVehicleMileage());
            mileageText.setVisibility(View.GONE);
            vehicleConditionText.setText(getString(R.string.condition) + ": " + classified.getVehicleCondition());
            vehicleConditionText.setVisibility(View.GONE);
            transmissionText.setText(getString(R.string.transmission) + ": " + classified.getVehicleTransmission());
            transmissionText.setVisibility(View.GONE);
            typeText.setText(getString(R.string.type) + ": " + classified.getVehicleType());
            typeText.setVisibility(View.GONE);
            fuelTypeText.setText(getString(R.string.fuel_type) + ": " + classified.getVehicleFuelType());
            fuelTypeText.setVisibility(View.GONE);

            // Each image name is wrapped as {"imageName": name}; any exception, such as a null
            // image list, ends the loop quietly and keeps the images added so far.
            try {
                for (String image : classified.getImages()) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("imageName", image);
                    imageObjects.add(imageObject);
                }
            } catch (Exception ignore) {
            }

            // Extend is offered only to the owner of an approved listing that is expired or
            // flagged by showExtendOption; an expired approved listing therefore shows extend but
            // not unlist.
            if (isMyListing && classified.getRecordStatus() == 2 && (classified.isExpired() || classified.isShowExtendOption())) {
                extendButton.setVisibility(View.VISIBLE);

                extendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ClassifiedDetailsLandsActivity.this, ClassifiedsPaymentActivity.class);
                        intent.putExtra("EXTEND_DATA", classified);
                        // Request code 401 identifies the payment screen's result.
                        startActivityForResult(intent, 401);
                    }
                });
            } else {
                extendButton.setVisibility(View.GONE);
            }

            pageIndicator.setCount(imageObjects.size());
            pageIndicator.setSelected(R.color.app_color_blue);
            // The indicator starts on the first page, matching the pager's starting position.
            pageIndicator.setSelected(0);

            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Keeps the indicator dot in step with the page that is showing after each
                    // swipe.
                    pageIndicator.setSelected(i);
                }
            });


            imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
                @Override
                public void onImageSelected(JSONObject object) {

                }

                @Override
                public void onImageOpened(String object) {

                    // Opens the tapped image full screen, passing the value the adapter supplies
                    // under "ImgUrl".
                    startActivity(new Intent(ClassifiedDetailsLandsActivity.this, ZoomImageActivity.class)
                            .putExtra("ImgUrl", object));

                }

                @Override
                public void onImageRemoved(int position) {

                }
            });

            // Keeps up to 10 pages on each side of the current page alive, so swiping back and
            // forth does not rebuild the image pages.
            imagePager.setOffscreenPageLimit(10);
            imageAdapter.setEditable(true);
            // The stored access token goes to the adapter, or an empty string if none is stored.
            imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));

            imageAdapter.setImages(imageObjects);
            // The adapter must be told about the new list, or it keeps showing its earlier, empty
            // contents.
            imageAdapter.notifyDataSetChanged();


        }

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isFromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsLandsActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }

                finish();
            }
        });

        unlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the unlist flow; the 101 request code and null member go to the
                // confirmation dialog.
                showConfirmDialog(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
            }
        });

        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Paired with the unregister call in onDestroy, so push banners can appear for as long as
        // the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Called last so that every view it touches has already been bound.
        setupViews();

    }

    @Override
    protected void onDestroy() {

        // Both unregistrations mirror the registrations made in onCreate and onStart; skipping
        // them would keep delivering to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Push payloads arrive under "push_intent_data": a ProfileUpdate shows its address and an
     * AccountInfo shows its account name, each as a blue banner anchored to the back button; other
     * payload types are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {

                if (intent.getSerializableExtra("push_intent_data") != null) {

                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(backButton, ClassifiedDetailsLandsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(backButton, ClassifiedDetailsLandsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    /**
     * Delivered on the main thread, so the view and dialog calls below are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA response) {
        hideLoading();
        // A title matching SUCCESS in any letter case returns RESULT_OK to the caller and closes
        // the screen.
        if (response.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            String message;

            // An empty body, or the literal text "null" in any letter case, falls back to the
            // default error message.
            if (response.getBody() != null && !response.getBody().equalsIgnoreCase("") && !response.getBody().equalsIgnoreCase("null"))
                message = response.getBody();
            else
                message = getString(R.string.default_error_message);

            showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * Registration happens in onStart and unregistration in onDestroy, so unlist results that
     * arrive while the activity is stopped are still delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this object is already registered, which happens on every onStart
        // after the first because unregistering only happens in onDestroy; catching it keeps that
        // single registration in place.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registering may throw; ignore it
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called once at the end of setupViews, after the title is bound; it does nothing in this
     * class.
     */
    public void onDataBound() {

    }
}

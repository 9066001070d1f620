/*
 * Shows an employee's earned-wage summary for the current month. On creation it wires the profile,
 * get-paid and back controls, then queues a background stats job behind a loading indicator.
 * Results come back over EventBus on the main thread, and only while the activity sits between
 * onStart and onStop. The stats handler fills four currency totals, draws a three-slice pie chart
 * and loads the company logo with an authorization header. Leaving the screen either reopens
 * DashboardActivity, when it was opened with "fromSplash", or sets RESULT_OK, and in both cases it
 * finishes.
 */
package com.zenvinix.mobile.activity;

import app.jobs.EwaStatsJob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.github.mikephil.charting.charts.PieChart;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.EwaHistoryAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.events.ResultHolder;
import app.events.PageSection;

import app.dialog.ImageCaptureMethodDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import app.ewa.model.EwaStats;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import com.bumptech.glide.request.RequestOptions;

public class EWALandingActivity extends BaseActivity implements  DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {

    private final static String TAG = EWALandingActivity.class.getSimpleName();

    /**
     * Read from the "fromSplash" intent extra in onCreate. It decides whether back navigation
     * starts DashboardActivity or returns RESULT_OK to the caller.
     */
    private boolean fromSplash =false;
    /**
     * Chooses whether a history page is appended to the adapter's items or replaces them.
     */
    private boolean appendHistory = false;
    private int pageIndex = 0;
    private PlaceHolderView notificationsView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment ewaPresenter;

    /**
     * Refreshed from the "ewa_min_amount" preference on every successful stats result. A stored
     * value that is not numeric makes Double.parseDouble throw.
     */
    private double minAmount = 0.0;

    private CustomFontTextView todayText, totalForMonthText, totalAvailableText, totalWithdrawnText, totalEarnedText;
    private AppCompatImageView logoImage;
    private RelativeLayout userProfileLayout;
    private CustomFontButton getPaidButton;
    private LinearLayout backButton;
    private PieChart pieChart;
    /**
     * Null until the first successful stats event arrives, so tapping get-paid before that passes
     * a null COMPANY_DATA extra.
     */
    private EwaStats companyData;

    /**
     * Set when a history page returns fewer than 10 items or none, which marks the last page.
     */
    private boolean historyEnded;
    private EwaHistoryAdapter historyAdapter;

    /**
     * The loading indicator shown here is hidden by the ResultHolder handler whether or not the
     * job succeeded.
     */
    private void loadDashboardData() {
        showLoading();
        jobManager.addJobInBackground(new EwaStatsJob());
    }

    @Override
    public void onProceed() {
        // Starts the image picker for request code 102, with cropping, compression and the result
        // capped at 1080 by 1080.
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

    }

    @Override
    public void onBackClicked() {
        // The same branch as onBackPressed, so the toolbar back action and the system back key
        // behave alike.
        if (fromSplash) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge, so the drawer in the layout must be gravity-right.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are kept as one string, with entries separated by a blank-ish line "\n
        // \n". For example "a\n \nb" counts 2, and an empty string counts 0 without splitting.
        String inAppNotifications = preferences.getString("in_app_notifications", "");

        int unseenNotifications = 0;
        if (inAppNotifications.length() > 0) {
            String[] notifications = inAppNotifications.split("\n \n");
            unseenNotifications = notifications.length;
        }

        // Replaces the drawer item at a fixed position so that it is rebuilt with the new unseen
        // count. It is skipped while notificationsView is null.
        if (notificationsView != null) {
            notificationsView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationsView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unseenNotifications));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (fromSplash) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewa_landing);

        // Without the extra, fromSplash keeps its default false.
        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        logoImage = findViewById(R.id.ivLogo);
        getPaidButton = findViewById(R.id.btnGetPaid);
        userProfileLayout = findViewById(R.id.rlUserProfile);
        userProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EWALandingActivity.this, EWAProfileActivity.class);
                intent.putExtra("OWN_PROFILE", true);
                startActivity(intent);
            }
        });

        getPaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EWALandingActivity.this, EWAGetPaidActivity.class);
                intent.putExtra("COMPANY_DATA", companyData);
                startActivity(intent);
            }
        });

        todayText = findViewById(R.id.tvToday);
        todayText.setText(CryptoUtils.formatDate(new Date().getTime(), "MMMM dd"));
        totalForMonthText = findViewById(R.id.tvTotalForMonth);
        totalAvailableText = findViewById(R.id.tvTotalAvailable);
        totalWithdrawnText = findViewById(R.id.tvTotalWithdrawn);
        totalEarnedText = findViewById(R.id.tvTotalEarned);

        pieChart = findViewById(R.id.pieChart);
        // An empty no-data text keeps the chart blank until the stats arrive, rather than showing
        // a message.
        pieChart.setNoDataText("");
        pieChart.setNoDataTextColor(getColor(R.color.new_dark_text_color));
        pieChart.setNoDataTextTypeface(ResourcesCompat.getFont(this, R.font.jakartasans_regular));

        backButton = findViewById(R.id.btnBack);
        // This button only finishes, unlike onBackPressed: it neither redirects to the dashboard
        // nor sets a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ewaPresenter = DrawerMenuFragment.newInstance(true, false, false);

        hideKeyboardFromFocus(this);
        setKeyboardVisibilityListener(this);

        // Runs on every creation, including recreation after a configuration change, so the stats
        // are fetched again each time.
        loadDashboardData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWACurrentMonthStatsWebJobCompletedEvent(ResultHolder resultHolder) {
        hideLoading();
        // On failure only the loading indicator is hidden. The totals, the chart and the logo keep
        // their previous state.
        if (resultHolder.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            companyData = resultHolder.getResult();

            List<PieEntry> pieEntries = new ArrayList<>();
            Map<String, Integer> map = new HashMap<>();
            // The casts truncate toward zero. The three slices below always add up to total: red +
            // (earnings − red) + (total − earnings). For example, total 50000, earned 30000 and
            // withdrawn 10000 give red 10000, green 20000 and gray 20000.
            int total = (int)resultHolder.getResult().getTotalForMonth();
            int red = (int)resultHolder.getResult().getTotalWithdrawn();
            int earnings = (int)resultHolder.getResult().getTotalEarned();
            // Part of the monthly total not yet earned
            int gray = total - earnings ;
            // Earned but not yet withdrawn
            int earningsGreen = earnings - red;

            Log.d(TAG, "chartData red: " + red);
            Log.d(TAG, "chartData green: " + earningsGreen);
            Log.d(TAG, "chartData gray: " + gray);

            // The colors are matched to the pie entries by index, so entries and colors must be
            // added in the same order.
            List<Integer> colors = new ArrayList<>();

            map.put(getString(R.string.amount_withdrawn), red);
            pieEntries.add(new PieEntry(red, getString(R.string.amount_withdrawn)));
            colors.add(getResources().getColor(R.color.colorRejectedRedRed));

            map.put(getString(R.string.earnings), earningsGreen);
            pieEntries.add(new PieEntry(earningsGreen, getString(R.string.earnings)));
            colors.add(getResources().getColor(R.color.bright_green));

            map.put(getString(R.string.total_eligibility), gray);
            pieEntries.add(new PieEntry(gray, getString(R.string.total_eligibility)));
            colors.add(getResources().getColor(R.color.colorLightGray));

            // The text totals use the unrounded doubles, and %.0f rounds half-up. So earned
            // 30000.6 and withdrawn 10000 show "20001", while the chart's green slice holds the
            // truncated 20000.
            totalAvailableText.setText(String.format(getResources().getString(R.string.lkr) + " %.0f", resultHolder.getResult().getTotalEarned() - resultHolder.getResult().getTotalWithdrawn()));
            totalEarnedText.setText(String.format(getResources().getString(R.string.lkr) + " %.0f", resultHolder.getResult().getTotalEarned()));
            totalWithdrawnText.setText(String.format(getResources().getString(R.string.lkr) + " %.0f", resultHolder.getResult().getTotalWithdrawn()));
            totalForMonthText.setText(String.format(getResources().getString(R.string.lkr) + " %.0f", resultHolder.getResult().getTotalForMonth()));

            double earned = resultHolder.getResult().getTotalEarned();
            double withdrawn = resultHolder.getResult().getTotalWithdrawn();

            minAmount = Double.parseDouble(preferences.getString("ewa_min_amount", "0"));

            // The empty label and the disabled description, labels and values leave the slices as
            // colored arcs only.
            PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
            pieDataSet.setValueTextSize(14f);
            pieDataSet.setColors(colors);
            pieDataSet.setSliceSpace(2f);

            PieData pieData = new PieData(pieDataSet);
            pieData.setDrawValues(false);

            pieChart.setData(pieData);
            pieChart.setDrawEntryLabels(false);
            // Hole radius is a percentage of the chart radius. A transparent circle radius of 0
            // removes the translucent ring around the hole.
            pieChart.setHoleRadius(60f);
            pieChart.setTransparentCircleRadius(0f);
            pieChart.getDescription().setEnabled(false);
            // Forces a redraw with the new data.
            pieChart.invalidate();

            // A null or empty logo name hides the logo view entirely instead of leaving an empty
            // space.
            if (companyData.getCompany().getLogoImage() != null && !companyData.getCompany().getLogoImage().equalsIgnoreCase("")) {

                String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + companyData.getCompany().getLogoImage();
                Log.d(TAG, "company logo url: " + url);

                 // The stored access token is sent as the Authorization header. If none is stored,
                 // an empty header value is sent.
                 GlideUrl imageRequest = new GlideUrl(url, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());

                // An animated spinner stands in as the placeholder until Glide finishes loading
                // the logo.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(circularProgressDrawable);

                Glide.with(this)
                        .load(imageRequest)
                        .apply(requestOptions)
                        .into(logoImage);
            }else {
                logoImage.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeHistoryWebJobCompletedEvent(PageSection pageSection) {
        // Returns before hideLoading, so a loading indicator shown for history stays up while no
        // adapter is set.
        if (historyAdapter == null) {
            return;
        }
        hideLoading();
        if (pageSection.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (pageSection.getPages() != null && pageSection.getPages().size() > 0) {

                // Pages are taken to hold 10 items, so a short page means there is nothing more to
                // fetch.
                if (pageSection.getPages().size() < 10) {
                    historyEnded = true;
                }

                if (appendHistory) {
                    historyAdapter.addItems(pageSection.getPages());
                }else {
                    historyAdapter.setItems(pageSection.getPages());
                }
                historyAdapter.notifyDataSetChanged();
            }else {
                // An empty or null page clears any items already shown and ends paging.
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                historyEnded = true;
            }
        }else {
            // Any result other than SUCCESS shows a generic error dialog, and the current history
            // is left unchanged.
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Exceptions from registering, such as EventBus rejecting a second registration of the
        // same subscriber, are swallowed, so start-up continues.
        try {
            EventBus.getDefault().register(this);
        }catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart. A job that finishes while the activity is
        // stopped posts its event with no subscriber here.
        EventBus.getDefault().unregister(this);
    }
}

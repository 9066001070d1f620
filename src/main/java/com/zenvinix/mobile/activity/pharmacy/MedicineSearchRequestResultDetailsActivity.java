/*
 * Shows one pharmacy's answer to a medicine search: availability status, pharmacy name, address,
 * both comments, a prescription image, a call row and a map row. The answer's JSON comes either in
 * the JsonData extra, which onCreate renders at once through populateDetails, or by id from a
 * notification, in which case FetchMedicineResponseJob runs and the ObjectResult handler stores
 * the body in detailsJson before calling populateDetails. The submit row queues SearchMedicineJob
 * with the response id read during population, and a successful StatusResult event closes the
 * screen. Calling goes through a CALL_PHONE permission round trip that keeps the number in
 * pendingCallNumber.
 */
package com.zenvinix.mobile.activity.pharmacy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import app.jobs2.FetchMedicineResponseJob;
import app.jobs2.SearchMedicineJob;
import app.model.Notification;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.activity.DashboardActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.medicine.data.StatusResult;
import app.medicine.data.ObjectResult;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MedicineSearchRequestResultDetailsActivity extends BaseActivity {

    private static final String TAG = MedicineSearchRequestResultDetailsActivity.class.getSimpleName();
    private LinearLayout prescriptionLayout, callLayout, mapLayout, pharmacyCommentLayout, backLayout, userQuestionLayout;
    private CustomFontTextView conditionText, statusText, questionText, titleText, contactNumberText;
    CustomFontTextView pharmacistCommentText;
    private CustomFontButton okButton;
    ImageView prescriptionImage;
    RelativeLayout submitLayout;
    /**
     * Set either from the JsonData extra inside populateDetails or from the fetched event body
     * before populateDetails runs; the call listener reads contactNumber from it at tap time.
     */
    JSONObject detailsJson = null;
    /**
     * searchResponseId stays empty until populateDetails reads medSearchResponseId, and is what
     * the submit row sends; pendingCallNumber holds the number across the permission dialog.
     */
    String searchResponseId = "", pendingCallNumber = "";
    /**
     * Matched against requestCode in onRequestPermissionsResult so only this activity's call
     * request leads to dialing.
     */
    int callPermissionRequestCode = 101;

    /**
     * ACTION_CALL places the call directly without the dialer, which is why callNumber checks
     * CALL_PHONE first; a number such as 5550100 becomes the URI tel:5550100.
     */
    private void dialNumber(String dialNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + dialNumber));
        startActivity(callIntent);
    }

    /**
     * Dials at once when CALL_PHONE is granted; otherwise it stores the number and asks for the
     * permission, and onRequestPermissionsResult calls back into this method once it is granted.
     */
    private void callNumber(String dialNumber) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            dialNumber(dialNumber);
        } else {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            // Kept so the call can be placed once the permission is granted
            pendingCallNumber = dialNumber;
            requestPermissions(permissions, callPermissionRequestCode);
        }
    }

    /**
     * Each optional text field counts as absent when the key is missing, is JSON null, is empty,
     * or is the literal text null in any case. The status, prescriptionUrl and medSearchResponseId
     * keys are read with getString, so a missing one throws JSONException, which jumps to the
     * catch and leaves every later step undone.
     */
    private void populateDetails() {
        try {
            if (getIntent().hasExtra("JsonData")) {
                detailsJson = new JSONObject(getIntent().getStringExtra("JsonData"));
            }
            // Each status constant is concatenated with an empty string so it compares as text,
            // ignoring case; a status matching none of the five leaves the status view as the
            // layout defines it.
            if (detailsJson.getString("status").equalsIgnoreCase(AppConstants.STATUS_UNAVAILABLE + "")) {
                statusText.setText("Unavailable");
                statusText.setTextColor(getResources().getColor(R.color.colorRejectedRedRed));
                statusText.setBackground(getDrawable(R.drawable.background_rounded_light_red));
            } else if (detailsJson.getString("status").equalsIgnoreCase(AppConstants.STATUS_PARTIALLY_AVAILABLE + "")) {
                statusText.setText(getString(R.string.partially_available));
                statusText.setTextColor(getResources().getColor(R.color.colorOrange));
                statusText.setBackground(getDrawable(R.drawable.background_rounded_light_orange));
            } else if (detailsJson.getString("status").equalsIgnoreCase(AppConstants.STATUS_AVAILABLE + "")) {
                statusText.setText(getString(R.string.available));
                statusText.setTextColor(getResources().getColor(R.color.colorVerifiedGreen));
                statusText.setBackground(getDrawable(R.drawable.background_rounded_light_green));
            } else if (detailsJson.getString("status").equalsIgnoreCase(AppConstants.STATUS_AVAILABLE_DIFFERENT_BRAND + "")) {
                statusText.setText(getString(R.string.available_different_brand));
                statusText.setTextColor(getResources().getColor(R.color.colorVerifiedLightGreen));
                statusText.setBackground(getDrawable(R.drawable.background_rounded_light_green));
            } else if (detailsJson.getString("status").equalsIgnoreCase(AppConstants.STATUS_PLEASE_CALL + "")) {
                statusText.setText(getString(R.string.please_call_us));
                statusText.setTextColor(getResources().getColor(R.color.colorPendingYellow));
                statusText.setBackground(getDrawable(R.drawable.background_rounded_light_yellow));
            }
            // A value of null text hides the call row just like a missing key, so the row never
            // offers an unusable number.
            if (!detailsJson.has("contactNumber") || detailsJson.isNull("contactNumber") || detailsJson.getString("contactNumber").equalsIgnoreCase("") || detailsJson.getString("contactNumber").equalsIgnoreCase("null")) {
                callLayout.setVisibility(View.GONE);
            } else {
                callLayout.setVisibility(View.VISIBLE);
                contactNumberText.setText(detailsJson.getString("contactNumber"));
                // The listener rereads contactNumber from detailsJson at tap time instead of
                // capturing the string; any exception there shows the default error toast.
                callLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            callNumber(detailsJson.getString("contactNumber"));
                        } catch (Exception ex) {
                            Toast.makeText(MedicineSearchRequestResultDetailsActivity.this, getString(R.string.default_error_message), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
            if (!detailsJson.has("pharmacyName") || detailsJson.isNull("pharmacyName") || detailsJson.getString("pharmacyName").equalsIgnoreCase("") || detailsJson.getString("pharmacyName").equalsIgnoreCase("null")) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(detailsJson.getString("pharmacyName"));
            }
            // The address goes into the view named for condition; a missing one shows a dash so
            // the row keeps its place instead of disappearing.
            if (!detailsJson.has("address") || detailsJson.isNull("address") || detailsJson.getString("address").equalsIgnoreCase("") || detailsJson.getString("address").equalsIgnoreCase("null")) {
                conditionText.setText("-");
            } else {
                conditionText.setText(detailsJson.getString("address"));
            }
            if (!detailsJson.has("comment") || detailsJson.isNull("comment") || detailsJson.getString("comment").equalsIgnoreCase("") || detailsJson.getString("comment").equalsIgnoreCase("null")) {
                userQuestionLayout.setVisibility(View.GONE);
            } else {
                userQuestionLayout.setVisibility(View.VISIBLE);
                questionText.setText(detailsJson.getString("comment"));
            }
            // The text is cleared as well as hidden so no earlier comment remains in the view.
            if (!detailsJson.has("pharmacistComment") || detailsJson.isNull("pharmacistComment") || detailsJson.getString("pharmacistComment").equalsIgnoreCase("") || detailsJson.getString("pharmacistComment").equalsIgnoreCase("null")) {
                pharmacistCommentText.setText("");
                pharmacyCommentLayout.setVisibility(View.GONE);
            } else {
                pharmacistCommentText.setText(detailsJson.getString("pharmacistComment"));
                pharmacyCommentLayout.setVisibility(View.VISIBLE);
            }
            // Built before the no_image check so the same URL serves the Glide load and the
            // ZoomImageActivity extra; a prescriptionUrl of abc.jpg is appended directly after the
            // base URL and the profile image path.
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + detailsJson.getString("prescriptionUrl");
            // Read after prescriptionUrl, so the submit row only gets an id when prescriptionUrl
            // was readable.
            searchResponseId = detailsJson.getString("medSearchResponseId");
            // Empty or the marker no_image hides the whole prescription block; any other value is
            // fetched.
            if (detailsJson.getString("prescriptionUrl").equalsIgnoreCase("") || detailsJson.getString("prescriptionUrl").equalsIgnoreCase("no_image")) {
                prescriptionLayout.setVisibility(View.GONE);
            } else {
                // The access token from preferences goes into the request as the authorization
                // header, which Glide sends when it fetches the image.
                GlideUrl imageRequest = new GlideUrl(imageUrl, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                        .build());
                // A spinning drawable tinted with the app blue is the placeholder until the image
                // arrives; it must be started or it draws still.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(MedicineSearchRequestResultDetailsActivity.this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(20f);
                circularProgressDrawable.setColorFilter(ContextCompat.getColor(MedicineSearchRequestResultDetailsActivity.this, R.color.app_color_blue), PorterDuff.Mode.SRC_IN);
                circularProgressDrawable.start();
                Glide
                        .with(MedicineSearchRequestResultDetailsActivity.this)
                        .load(imageRequest)
                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                        .into(prescriptionImage);
                prescriptionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the URL string is passed on, not the header built above.
                        startActivity(new Intent(MedicineSearchRequestResultDetailsActivity.this, ZoomImageActivity.class)
                                .putExtra("ImgUrl", imageUrl));
                    }
                });
            }
            // Both coordinates must be present and non-null before getDouble, which would
            // otherwise throw and end population.
            if (!detailsJson.has("latitude") || detailsJson.isNull("latitude") || !detailsJson.has("longitude") || detailsJson.isNull("longitude")) {
                mapLayout.setVisibility(View.GONE);
            } else {
                double latitude = detailsJson.getDouble("latitude");
                double longitude = detailsJson.getDouble("longitude");
                // Zero in either coordinate counts as no location, so latitude 0.0 with longitude
                // 77.6 hides the row.
                if (latitude == 0 || longitude == 0) {
                    mapLayout.setVisibility(View.GONE);
                } else {
                    mapLayout.setVisibility(View.VISIBLE);
                    mapLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a geo URI such as geo:12.97,77.59 and restricts it to the
                            // Google Maps app; when that app is not installed resolveActivity
                            // returns null and the tap does nothing.
                            Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A launch flagged fromSplash starts the dashboard before finishing so back lands there;
        // CLEAR_TOP clears the activities above an existing dashboard in the task.
        if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
            Intent i = new Intent(this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search_detail);
        prescriptionLayout = findViewById(R.id.llPrescription);
        conditionText = findViewById(R.id.tvCondition);
        statusText = findViewById(R.id.tvStatus);
        prescriptionImage = findViewById(R.id.imageview);
        pharmacyCommentLayout = findViewById(R.id.llPharmacyComment);
        mapLayout = findViewById(R.id.llMap);
        okButton = findViewById(R.id.btnok);
        userQuestionLayout = findViewById(R.id.llUserQuestion);
        questionText = findViewById(R.id.tvQuestion);
        titleText = findViewById(R.id.tvTitle);
        callLayout = findViewById(R.id.llCall);
        contactNumberText = findViewById(R.id.tvContactNumber);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK tells a caller that used startActivityForResult that the user
                // confirmed; back and the back row finish without setting it.
                setResult(RESULT_OK);
                finish();
            }
        });
        pharmacistCommentText = findViewById(R.id.tvComment);
        backLayout = findViewById(R.id.backLl);
        submitLayout = findViewById(R.id.btnSubmit);
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The job is queued only when requiresNetwork() returns true; its outcome comes
                // back as a StatusResult event.
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new SearchMedicineJob(searchResponseId));
                }
            }
        });
        // A notification launch carries no JSON, so the response is fetched by id: first the
        // notification's additional data, then an id saved in preferences.
        if (getIntent().hasExtra("NOTIFICATION_DATA")) {
            Notification notificationModel = (Notification) getIntent().getSerializableExtra("NOTIFICATION_DATA");
            // Loading is shown first. When both ids are 0 and no job is added, it is hidden again
            // and an error is shown.
            showLoading();
            if (notificationModel.getAdditionalData() != 0) {
                jobManager.addJobInBackground(new FetchMedicineResponseJob(notificationModel.getAdditionalData()));
            } else if (preferences.getInt(AppConstants.PHARMACY_RESPONSE_ID, 0) != 0) {
                jobManager.addJobInBackground(new FetchMedicineResponseJob(preferences.getInt(AppConstants.PHARMACY_RESPONSE_ID, 0)));
                // The saved id is removed right after queuing, with a synchronous commit, so a
                // later launch does not fetch the same response again.
                preferencesEditor.remove(AppConstants.PHARMACY_RESPONSE_ID);
                preferencesEditor.commit();
            } else {
                hideLoading();
                showErrorDialog(this, "", getString(R.string.default_error_message), getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
            }
        } else {
            populateDetails();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts until onDestroy, so onStart running again after a stop would register
        // twice; the catch keeps the duplicate-registration error EventBus throws from crashing
        // the screen.
        try {
            EventBus.getDefault()
                    .register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here, not in onStop, lets job results that arrive while the screen is in
        // the background still reach it.
        EventBus.getDefault()
                .unregister(this);
        super.onDestroy();
    }

    /**
     * Only a SUCCESS status gives feedback, a toast of the status text itself, and closes the
     * screen; any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllMedicineConfirmedRequest(StatusResult event) {
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(this, "" + event.getStatus(), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * EventBus delivers every posted ObjectResult here on the main thread while registered;
     * loading is hidden first because both outcomes end the wait started in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMedicineResponseForIdWebJobCompletedEvent(ObjectResult event) {
        hideLoading();
        if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            detailsJson = event.getBody();
            populateDetails();
        } else {
            showErrorDialog(this, "", getString(R.string.default_error_message), getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the dialog is dismissed, leaves this true;
        // callNumber then checks the permission again instead of dialing unconditionally.
        boolean isAllGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }

        if (isAllGranted && requestCode == callPermissionRequestCode) {
            callNumber(pendingCallNumber);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Shows one medicine request to a pharmacist and lets them answer it with an availability status
 * and a note, or shows an earlier answer read-only. The intent decides where the request comes
 * from: a serialized request passed in, a notification whose request id is fetched by a background
 * job, or a responded request whose stored answer is fetched. Background jobs report back through
 * EventBus, and separate main-thread subscribers handle the submit outcome, the stored answer and
 * the pharmacist's own pharmacy details. The radio listener keeps selectedStatus in step with the
 * checked button, and that field is what the respond button sends.
 */
package com.zenvinix.mobile.activity.pharmacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import listeners.DialogCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.activity.DashboardActivity;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;

import app.events.JsonPayload;

import app.jobs2.FetchMedicineRequestJob;
import app.jobs2.PharmacistResponseJob;

import app.medicine.data.StatusResult;
import app.medicine.data.PharmacistResponseEvent;
import app.medicine.data.MedSearchSubmitTask;

import models.MedSearch;

import app.model.Notification;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import app.jobs.FetchUserPharmacyDetailsJob;

public class MSRPharmacistDetailsActivity extends BaseActivity {

    private static final String TAG = "MSRPharmacistDetailsActivity";

    RelativeLayout respondButton;
    /**
     * Request on screen, set from the intent extra or, in read-only mode, replaced by the first
     * object of the fetched answer. Its first search item supplies the question, the prescription
     * image and the item id that is submitted.
     */
    private MedSearch.PharmacyRequest pharmacyData;
    private String pharmacyIdText = "";
    private EditText descriptionEditText;
    private LinearLayout userQuestionLayout;
    private LinearLayout prescriptionLayout;
    private CustomFontTextView userQuestionText;
    private RadioGroup availabilityGroup;
    private RadioButton availableRadio, notAvailableRadio, partiallyAvailableRadio;
    private RadioButton differentBrandRadio, callUsRadio;
    private LinearLayout backLayout;
    private ImageView responseImageView;

    /**
     * Status code sent with the response. It is 0 until a radio is checked, and onCreate checks
     * the available option right away.
     */
    private int selectedStatus = 0;
    /**
     * Filled by the pharmacy details subscriber when the payload carries a non-null id, and city
     * likewise from a non-null city; otherwise they keep these defaults.
     */
    private int pharmacyId = 0;
    private String city = "";

    @Override
    public void onBackPressed() {
        // An intent marked fromSplash sends the user to the dashboard with
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing dashboard instance in the task comes forward and
        // the activities above it are cleared. Every path then finishes this screen.
        if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacist_detail);

        prescriptionLayout = findViewById(R.id.llPrescription);
        userQuestionLayout = findViewById(R.id.llUserQuestion);
        userQuestionText = findViewById(R.id.tvUserQuestion);

        availabilityGroup = findViewById(R.id.radioGroup);
        availableRadio = findViewById(R.id.rbAvailable);
        notAvailableRadio = findViewById(R.id.rbNotAvailable);
        partiallyAvailableRadio = findViewById(R.id.rbPartiallyAvailable);
        differentBrandRadio = findViewById(R.id.rbAvailableDifferentBrand);
        callUsRadio = findViewById(R.id.rbPleaseCallUs);

        //Track the availability status picked by the pharmacist
        availabilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Each of the five buttons maps to its own status constant. Any other id leaves
                // selectedStatus unchanged.
                if (id == R.id.rbAvailable) {
                    selectedStatus = AppConstants.STATUS_AVAILABLE;
                } else if (id == R.id.rbNotAvailable) {
                    selectedStatus = AppConstants.STATUS_UNAVAILABLE;
                } else if (id == R.id.rbPartiallyAvailable) {
                    selectedStatus = AppConstants.STATUS_PARTIALLY_AVAILABLE;
                } else if (id == R.id.rbAvailableDifferentBrand) {
                    selectedStatus = AppConstants.STATUS_AVAILABLE_DIFFERENT_BRAND;
                } else if (id == R.id.rbPleaseCallUs) {
                    selectedStatus = AppConstants.STATUS_PLEASE_CALL;
                }
            }
        });

        descriptionEditText = findViewById(R.id.descEdittext);
        respondButton = findViewById(R.id.btnRespond);
        // The Done action needs a plain-text raw input type, so that the keyboard shows the Done
        // key instead of a newline key.
        descriptionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        backLayout = findViewById(R.id.backLl);
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        responseImageView = findViewById(R.id.imageview);
        // This branch requires hasResponded to be absent, because the responded branch also
        // carries JsonData and must be shown read-only instead.
        if (getIntent().hasExtra("JsonData") && !getIntent().hasExtra("hasResponded")) {
            pharmacyData = (MedSearch.PharmacyRequest) getIntent().getSerializableExtra("JsonData");
            populateViews();
        } else if (getIntent().hasExtra("NOTIFICATION_DATA")) {
            Notification notificationFetchData = (Notification) getIntent().getSerializableExtra("NOTIFICATION_DATA");
            // The loading indicator stays up until a subscriber hides it. It is hidden at once
            // below when no request id can be found.
            showLoading();
            // A non-zero id from the notification is used first. Otherwise an id saved in
            // preferences is fetched once and its key removed, so a later launch does not fetch it
            // again. For example, additional data 0 with a stored id of 57 fetches request 57 and
            // then clears the key.
            if (notificationFetchData.getAdditionalData() != 0) {
                jobManager.addJobInBackground(new FetchMedicineRequestJob(notificationFetchData.getAdditionalData()));
            } else if (preferences.getInt(AppConstants.PHARMACY_REQUEST_ID, 0) != 0) {
                jobManager.addJobInBackground(new FetchMedicineRequestJob(preferences.getInt(AppConstants.PHARMACY_REQUEST_ID, 0)));
                preferencesEditor.remove(AppConstants.PHARMACY_REQUEST_ID);
                preferencesEditor.commit();
            } else {
                hideLoading();
            }
        } else if (getIntent().hasExtra("hasResponded")) {
            // In read-only mode the passed request only supplies its id. The stored answer arrives
            // later through onGetPharmacistResponseWebJobCompletedEvent and refills the views.
            pharmacyData = (MedSearch.PharmacyRequest) getIntent().getSerializableExtra("JsonData");
            respondButton.setVisibility(View.GONE);

            descriptionEditText.setEnabled(false);

            // Disabling a RadioGroup does not disable its child views, so each button is also
            // disabled on its own.
            availabilityGroup.setEnabled(false);
            availableRadio.setEnabled(false);
            notAvailableRadio.setEnabled(false);
            partiallyAvailableRadio.setEnabled(false);
            differentBrandRadio.setEnabled(false);
            callUsRadio.setEnabled(false);

            showLoading();
            jobManager.addJobInBackground(new PharmacistResponseJob(pharmacyData.getId()));
        }

        respondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = descriptionEditText.getText().toString();
                sendPharmacistResponse(selectedStatus, description);
            }
        });

        // This looks up the same button again and checks it. Because the listener is already
        // attached, checking it sets selectedStatus to STATUS_AVAILABLE as the default. In
        // read-only mode, the fetched answer later checks its own button.
        RadioButton availableRadio = findViewById(R.id.rbAvailable);
        availableRadio.setChecked(true);

        // Fetches the pharmacist's own pharmacy record. The result arrives as a JsonPayload and
        // fills pharmacyId and city.
        jobManager.addJobInBackground(new FetchUserPharmacyDetailsJob());
    }

    private void sendPharmacistResponse(int status, String description) {
        // Nothing is queued and no loading is shown unless requiresNetwork() returns true.
        if (requiresNetwork()) {

            showLoading();
            // Ids and the status are sent as strings. The item id comes from the first entry of
            // the request's items, so that list must hold at least one entry. For example, request
            // 12, status 1 and first item 40 send "12", the note, "1" and "40". The outcome
            // returns as a StatusResult.
            jobManager.addJobInBackground(new MedSearchSubmitTask("" + pharmacyData.getId(), description, "" + status, "" + pharmacyData.getSearchRequest().getItems().get(0).getId()));
        }
    }

    private void populateViews() {
        // A text counts as missing when it is null, empty, or the literal word "null" in any
        // letter case. A missing description leaves whatever the field already holds.
        if (pharmacyData.getDescription() != null && !pharmacyData.getDescription().equalsIgnoreCase("") && !pharmacyData.getDescription().equalsIgnoreCase("null")) {
            descriptionEditText.setText(pharmacyData.getDescription());
        }

        // Only the first search item is shown. When its question is missing, the whole question
        // block is hidden.
        if (pharmacyData.getSearchRequest().getItems().get(0).getUserQuestion() != null && !pharmacyData.getSearchRequest().getItems().get(0).getUserQuestion().equalsIgnoreCase("") && !pharmacyData.getSearchRequest().getItems().get(0).getUserQuestion().equalsIgnoreCase("null")) {
            userQuestionLayout.setVisibility(View.VISIBLE);
            userQuestionText.setText(pharmacyData.getSearchRequest().getItems().get(0).getUserQuestion());
        } else {
            userQuestionLayout.setVisibility(View.GONE);
        }
        if (pharmacyData.getSearchRequest().getItems().get(0).getPrescriptionImage() != null && !pharmacyData.getSearchRequest().getItems().get(0).getPrescriptionImage().equalsIgnoreCase("") && !pharmacyData.getSearchRequest().getItems().get(0).getPrescriptionImage().equalsIgnoreCase("null")) {
            // The URL joins the base URL, the image path constant and the stored image name, with
            // no separator added here.
            String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + pharmacyData.getSearchRequest().getItems().get(0).getPrescriptionImage();

            pharmacyIdText = String.valueOf(pharmacyData.getSearchRequest().getId());

            // Glide sends the saved access token in the authorization header. An empty string is
            // sent when no token is stored.
            GlideUrl audioImageRequest = new GlideUrl(
                    imageUrl, new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .build()
            );

            // A progress circle tinted with the app blue stands in until the image loads. start()
            // is what makes it spin.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(MSRPharmacistDetailsActivity.this);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(20f);
            circularProgressDrawable.setColorFilter(ContextCompat.getColor(MSRPharmacistDetailsActivity.this, R.color.app_color_blue), PorterDuff.Mode.SRC_IN);
            circularProgressDrawable.start();

            Glide.with(MSRPharmacistDetailsActivity.this).load(audioImageRequest).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(responseImageView);
            // Tapping the image opens the zoom screen with the same URL.
            responseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MSRPharmacistDetailsActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageUrl);
                    startActivity(intent);
                }
            });
        } else {
            prescriptionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Registration lasts from onStart until here, so the screen keeps receiving events while
        // it is stopped behind another activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * This method will be called when the confirmed request event is raised
     *
     * @param gsonWebJobCompletedEvent job completed event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllMedicineConfirmedRequest(StatusResult gsonWebJobCompletedEvent) {
        // Handles the outcome of MedSearchSubmitTask. A status matching SUCCESS, ignoring case,
        // closes the screen. Any other status shows the default error and leaves the form as
        // filled.
        hideLoading();
        if (gsonWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(MSRPharmacistDetailsActivity.this, "Request submitted successfully", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(MSRPharmacistDetailsActivity.this, "" + getString(R.string.default_error_message), Toast.LENGTH_SHORT).show();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPharmacistResponseWebJobCompletedEvent(PharmacistResponseEvent getPharmacistResponseWebJobCompletedEvent) {
        hideLoading();
        // Any exception, such as an empty data array or a missing nested field, is caught and
        // ignored. The views then stay as they were, with loading already hidden.
        try {
            if (getPharmacistResponseWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                JSONArray jsonArray = getPharmacistResponseWebJobCompletedEvent.getData();
                // Only the first object of the returned array is used. Gson maps it onto the same
                // request type that the intent carries.
                pharmacyData = new Gson().fromJson(jsonArray.getJSONObject(0).toString(), MedSearch.PharmacyRequest.class);
                populateViews();

                // Checking the matching button also runs the listener, so selectedStatus follows
                // the stored answer. An unrecognised status leaves the default available button
                // checked.
                if (pharmacyData.getStatus() == AppConstants.STATUS_AVAILABLE) {
                    availableRadio.setChecked(true);
                } else if (pharmacyData.getStatus() == AppConstants.STATUS_UNAVAILABLE) {
                    notAvailableRadio.setChecked(true);
                } else if (pharmacyData.getStatus() == AppConstants.STATUS_PARTIALLY_AVAILABLE) {
                    partiallyAvailableRadio.setChecked(true);
                } else if (pharmacyData.getStatus() == AppConstants.STATUS_AVAILABLE_DIFFERENT_BRAND) {
                    differentBrandRadio.setChecked(true);
                } else if (pharmacyData.getStatus() == AppConstants.STATUS_PLEASE_CALL) {
                    callUsRadio.setChecked(true);
                }
                // When the first item's request status reports found as 1, a dialog with the
                // user_has_found_the_medicine message is shown. Its OK action sets RESULT_OK,
                // opens the dashboard with CLEAR_TOP and closes this screen.
                if (pharmacyData.getSearchRequest().getItems().get(0).getRequestStatus().getFound() == 1) {
                    showErrorDialog(MSRPharmacistDetailsActivity.this, "", getString(R.string.user_has_found_the_medicine), getString(R.string.ok), "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            setResult(Activity.RESULT_OK);
                            Intent intent = new Intent(MSRPharmacistDetailsActivity.this, DashboardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
            }
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserPharmacyDetailsWebJobCompletedEvent(JsonPayload userProfileEvent) {
        // A missing or null id or city key keeps the previous value. A JSON error is swallowed.
        try {
            if (userProfileEvent.getObject() != null) {
                if (userProfileEvent.getObject().has("id") && !userProfileEvent.getObject().isNull("id")) {
                    pharmacyId = userProfileEvent.getObject().getInt("id");
                }
                if (userProfileEvent.getObject() != null && userProfileEvent.getObject().has("city") && !userProfileEvent.getObject().isNull("city")) {
                    city = userProfileEvent.getObject().getString("city");
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws when a subscriber that is already registered registers again. onStart
        // runs again after each onStop, while unregistering happens only in onDestroy, so the
        // repeated registrations are caught and ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }
}

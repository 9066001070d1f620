/*
 * Lets the user post a medicine search request made of a description, an optional prescription
 * image and a chosen city, and lets them browse, open and delete their recent requests. Network
 * work is queued as jobs on jobManager, and the results come back as EventBus events to the
 * @Subscribe methods, which update the list adapter, the paging state and the form. The paging
 * fields pageNumber, firstLoad and reachedEnd are shared by fetchRequests, the scroll listener and
 * onGetAllMedicineRequest, and every refresh path resets them before fetching page 0. The submit
 * button's enabled state is recomputed by updateSubmitButton whenever the text, consent, city or
 * attachment changes. EventBus registration happens in onStart and is undone in onDestroy,
 * together with the local broadcast receiver registered in onCreate.
 */
package com.zenvinix.mobile.activity.pharmacy;

import app.jobs.CitiesJob;
import app.jobs.DeleteMedicineRequestJob;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jobs2.FetchRecentRequestsJob;
import app.jobs2.FileUploadJob;
import app.adapters.ContactAutoCompleteAdapter;
import app.events.ScopedText;
import app.events.TextList;
import app.medicine.data.ItemsResult;
import app.medicine.data.MessageResult;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.config.AppConstants;
import app.config.CryptoUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import com.github.dhaval2404.imagepicker.ImagePicker;

import id.RecentRequestAdapter;
import notification.NotificationHelper;
import utils.FileUtils;
import app.banner.Banner;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the keyboard visibility callback so that showing or hiding the keyboard re-runs city
 * validation and the submit button check.
 */
public class MedicineSearchRequestActivity extends BaseActivity implements BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "MedicineSearchRequestActivity";
    private RelativeLayout submitButton;
    private RecentRequestAdapter recentRequestAdapter;
    private RecyclerView recentRequestList;
    private EditText descriptionEdit;
    private TextView fileNameText;
    private LinearLayout attachLayout, errorLayout, backLayout;
    private RelativeLayout removeRequestLayout;
    private CustomFontButton alertCancelButton, alertConfirmButton;
    private AppCompatCheckBox consentCheckBox;
    private Uri imageUri;
    /**
     * Null or empty means no attachment. It is set by setSelectedFile or by onActivityResult with
     * request code 200, and is cleared after a successful submit.
     */
    private String filePath = null;
    /**
     * Holds the request row the user tapped delete on, from that tap until the confirm button
     * reads its med_search_request_id. It is reset to null when the delete result arrives.
     */
    private JSONObject selectedRequest;
    private TextInputLayout cityInputLayout;
    /**
     * Must be non-null before submitting, because submitMedicineRequest reads its id. It is set
     * from the saved preference, from an autocomplete pick, or from an exact name match in
     * validateCity.
     */
    private Banner selectedCity;
    /**
     * Zero-based page passed to FetchRecentRequestsJob. The scroll listener increments it, and
     * every refresh sets it back to 0.
     */
    private int pageNumber = 0;
    /**
     * reachedEnd stops further paging once a short page arrives. firstLoad decides whether the
     * next result replaces the adapter contents or is appended to them.
     */
    private boolean reachedEnd = false, firstLoad = true;
    /**
     * Last list delivered by the cities job. validateCity matches typed text only against this
     * list, so until the first result arrives any non-empty city text fails validation.
     */
    private ArrayList<Banner> cities = new ArrayList<>();

    private CustomFontTextView distanceMessageText;


    /**
     * Receives local broadcasts sent with the NOTIFICATED_RECIEVED action. It shows an in-app
     * banner when the payload is a ProfileUpdate or AccountInfo, and then always reloads the
     * recent requests from page 0.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with no extras, or without the push_intent_data extra, shows no banner
            // but still triggers the reload below.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                Object object = intent.getSerializableExtra("push_intent_data");
                if (object instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate)intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(recentRequestList, MedicineSearchRequestActivity.this, NotificationHelper.DURATION_DEFAULT, profileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
                else if (object instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(recentRequestList, MedicineSearchRequestActivity.this, NotificationHelper.DURATION_DEFAULT, accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

                    // Setting firstLoad and pageNumber here makes the next result replace the list
                    // rather than append to it.
                    firstLoad = true;
                    reachedEnd = false;

                        pageNumber = 0;

                // The adapter is emptied before the fetch, so stale rows are not shown while the
                // new page loads.
                recentRequestAdapter.setRequests(new JSONArray());
                fetchRequests();

        }
    };


    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * same value comes back.
     */
    int permissionRequestCode = 22;
    /* Request Storage Permissions

     */
    public final void requestStoragePermissions() {
        // Storage Permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The picker opens directly only when storage read, storage write and camera are all
            // already granted.
            openImagePicker();
        } else {
            // Otherwise all three are requested together, and the answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permissionRequestCode);
        }
    }

    /**
     * A single denied entry leaves nothing to do. When every entry is granted and the code is 22,
     * requestStoragePermissions runs again, finds everything granted this time, and opens the
     * picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allPermissionsAllowed = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED){
                allPermissionsAllowed = false;
            }
        }
        if (allPermissionsAllowed) {
            if (requestCode == permissionRequestCode) {
                requestStoragePermissions();
            }
        }
    }

    /**
     * Keyboard changes often follow the city field losing or gaining focus, so the button state
     * and the city error are refreshed here.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visibile) {
        updateSubmitButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search_result);
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        distanceMessageText = findViewById(R.id.tvDistanceMessage);
        cityInputLayout = findViewById(R.id.tilEtBank);

        errorLayout = (LinearLayout) findViewById(R.id.llError6);

        recentRequestList = findViewById(R.id.rvRecentRequest);
        submitButton = findViewById(R.id.btnSubmitReq);
        descriptionEdit = findViewById(R.id.descEdittext);
        fileNameText = findViewById(R.id.filename);
        attachLayout = findViewById(R.id.backgroundCodeEt);
        removeRequestLayout = findViewById(R.id.rlRemoveRequest);
        alertCancelButton = findViewById(R.id.btnAlertCancel);
        alertConfirmButton = (CustomFontButton) findViewById(R.id.btnAlertConfirm);
        consentCheckBox = findViewById(R.id.checkBox);
        String consentText = "";
        // A stored value of 16 selects the _si consent and distance texts, 17 selects _ta, and any
        // other value, including the default 15, selects _en. A missing text key shows as an empty
        // string.
        int selectedLanguagge = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (selectedLanguagge == 16){
            consentText = preferences.getString(AppConstants.med_search_request_consent_text_si, "");
            distanceMessageText.setText(preferences.getString(AppConstants.pharmacy_distance_message_si, ""));
        }
        else if (selectedLanguagge == 17){
            consentText = preferences.getString(AppConstants.med_search_request_consent_text_ta, "");
            distanceMessageText.setText(preferences.getString(AppConstants.pharmacy_distance_message_ta, ""));
        }
        else {
            consentText = preferences.getString(AppConstants.med_search_request_consent_text_en, "");
            distanceMessageText.setText(preferences.getString(AppConstants.pharmacy_distance_message_en, ""));
        }
        consentCheckBox.setText(consentText);
        // Ticking the consent box re-evaluates the button and clears focus from both fields, so
        // the keyboard closes and city validation runs through the focus listener.
        consentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButton();
                cityInputLayout.getEditText().clearFocus();
                descriptionEdit.clearFocus();
                hideKeyboardFromFocus(MedicineSearchRequestActivity.this);
            }
        });

        recentRequestList.setLayoutManager(new LinearLayoutManager(this));
        recentRequestAdapter = new RecentRequestAdapter(this);
        recentRequestList.setAdapter(recentRequestAdapter);

        // Delete taps only remember the row and show the confirmation panel; the actual job is
        // queued later by alertConfirmButton.
        recentRequestAdapter.setListener(new RecentRequestAdapter.RecentRequestListener() {
            @Override
            public void onRequestClick(JSONObject json) {

                selectedRequest = json;
                setRequestListVisible(true);

            }

            @Override
            public void onResponsesClick(int postCount, int requestId) {
                Intent intent = new Intent(MedicineSearchRequestActivity.this, MedicineSearchRequestResultActivity.class);
                // The post count is passed as a String under "PostId", while the request id stays
                // an int.
                intent.putExtra("PostId", "" + postCount);
                intent.putExtra("med_search_request_id", requestId);
                // Request code 3003 makes onActivityResult reload the list from page 0 when the
                // result screen closes.
                startActivityForResult(intent, 3003);
            }
        });

        backLayout = (LinearLayout) findViewById(R.id.backLl);

        // Combining the Done action with a raw plain-text input type makes the keyboard show a
        // Done key instead of a newline key.
        descriptionEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Each keystroke re-runs the submit check, so the button enables as soon as the
        // description becomes non-empty (when the other conditions hold).
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Reads the description and the attachment path at tap time; submitMedicineRequest sends
        // an empty path when no image was picked.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitMedicineRequest(descriptionEdit.getText().toString(), filePath);
            }
        });
        // Attaching always goes through the permission check first, and that check opens the
        // picker once access is granted.
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermissions();
            }
        });
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestListVisible(false);
            }
        });
        // Hides the confirmation panel and deletes the remembered request. If the JSON has no
        // med_search_request_id, only a stack trace is printed and no job is queued.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestListVisible(false);
                try {
                    removeRequest(selectedRequest.getInt("med_search_request_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Startup order: the list is shown with the delete panel hidden, the button starts
        // disabled, and page 0 is requested.
        setRequestListVisible(false);
        updateSubmitButton();
        fetchRequests();

        // Infinite scroll: when the list cannot scroll further down, the next page is requested as
        // an append.
        recentRequestList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the list is scrolled to the bottom
                if (!recentRequestList.canScrollVertically(1)
                        && !reachedEnd && recentRequestAdapter.getItemCount() > 0) {
                    // The item count check keeps an empty list from paging, and reachedEnd stops
                    // paging after a short page.
                    pageNumber++;
                    firstLoad = false;
                    fetchRequests();
                }
            }
        });
        // Restores the city saved after the last successful submit. A parse failure is swallowed
        // and leaves selectedCity null.
        if (preferences.getString("SAVED_PHARMACY_CITY", "") != null && !preferences.getString("SAVED_PHARMACY_CITY", "").equalsIgnoreCase("")){
            try {
                JSONObject cityJson = new JSONObject(preferences.getString("SAVED_PHARMACY_CITY", ""));
                selectedCity = new Banner().fromJson(cityJson);
                cityInputLayout.getEditText().setText(selectedCity.getName());
            }catch (Exception e){

            }

        }
        // Listeners are attached only after the restored city text is set, so that setText does
        // not trigger the text watcher's cities fetch.
        setupListeners();
        setKeyboardVisibilityListener(this);
        // Queries cities using the current field text, which is either the restored name or empty.
        fetchCities();


    }

    /**
     * The page arrives later as an ItemsResult in onGetAllMedicineRequest, which hides the loading
     * indicator. When requiresNetwork is false, nothing is queued.
     */
    private void fetchRequests(){
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchRecentRequestsJob(pageNumber));
        }
    }

    /**
     * Enabled only when validateCity passes, there is a description or an attachment, consent is
     * checked, and a city is selected. For example, a description with consent unticked stays
     * disabled. An empty city field passes validateCity, so the selectedCity null check is what
     * blocks submitting without a city.
     */
    private void updateSubmitButton(){
        if (validateCity(cityInputLayout)) {
            if ((descriptionEdit.getText().length() > 0 || (filePath != null && !filePath.equalsIgnoreCase(""))) && consentCheckBox.isChecked() && selectedCity != null) {
                submitButton.setEnabled(true);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }
        else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The cities list for the typed text comes back as a TextList in
     * onGetCitiesWebJobCompletedEvent. Without a network, the loading indicator is hidden and a
     * snackbar is shown instead.
     */
    private void fetchCities(){
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new CitiesJob(cityInputLayout.getEditText().getText().toString()));
        }
        else {
            hideLoading();
            showSnackbar(recentRequestList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The File object is built from the URI string only to show its last path segment as the file
     * name. The path that gets uploaded is uri.getPath().
     */
    private void setSelectedFile(Uri uri) {
        File file = new File(uri + "");
        filePath = uri.getPath();
        fileNameText.setText("" + file.getName());
        updateSubmitButton();
    }
    private void openImagePicker(){
        // The picker receives a max size of 1200, and its result comes back to onActivityResult
        // with request code 200.
        ImagePicker.with(this).compress(1200).start(200);
    }

    /**
     * The outcome arrives as a ScopedText in onPostRemoveMedicineRequestWebJobCompletedEvent.
     */
    private void removeRequest(int requestId){
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteMedicineRequestJob(requestId));
        }
        else {
            showSnackbar(removeRequestLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void setupListeners() {

        cityInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs after the button check.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        cityInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The cities job is queued only once the text has at least 4 characters, and then
                // again on every later change. For example, typing a fifth letter queues a second
                // query.
                if (cityInputLayout.getEditText().getText().toString().length() >= 4) {
                    fetchCities();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Running validation on every focus change shows or clears the invalid-city error as the
        // user leaves or enters the field.
        cityInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateCity(cityInputLayout);
            }
        });
    }

    /**
     * Passing true hides the list and shows the delete confirmation panel after a 170 ms delay.
     * Passing false shows the list and hides the panel immediately.
     */
    private void setRequestListVisible(boolean visible){
        if (visible){
            int SPLASH_TIME_OUT = 170;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    recentRequestList.setVisibility(View.GONE);
                    removeRequestLayout.setVisibility(View.VISIBLE);
                }
            }, SPLASH_TIME_OUT);

        }
        else {

            recentRequestList.setVisibility(View.VISIBLE);
            removeRequestLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Reached only from the submit button, which is enabled only when selectedCity is non-null. A
     * null path is sent as "". The outcome arrives as a MessageResult in
     * onSendDataJobCompletedEvent.
     */
    private void submitMedicineRequest(String description, String filePath) {
        if (requiresNetwork()) {
            showLoading();
            if (filePath != null) {
                jobManager.addJobInBackground(new FileUploadJob(description, filePath, selectedCity.getId()));
            } else
                jobManager.addJobInBackground(new FileUploadJob(description, "", selectedCity.getId()));
        }
    }

    /**
     * For the city layout, empty text clears the error and passes. Non-empty text must equal a
     * loaded city name, ignoring case. For example, "abc" matches "ABC" and is rewritten to "ABC";
     * that setText fires the text watcher, which queues another cities query once the name has at
     * least 4 characters. Any other layout always passes.
     */
    private boolean validateCity(TextInputLayout til) {
        if (til == cityInputLayout) {
            if (til.getEditText().getText().toString().length() > 0) {
                for (Banner bank : cities) {
                    if (til.getEditText().getText().toString().equalsIgnoreCase(bank.getName())) {
                        selectedCity = bank;
                        til.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) cityInputLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(til, null, errorLayout, this);
                        return true;
                    }
                }
                // No loaded city matched, so the error is shown. selectedCity keeps whatever value
                // it had before.
                CryptoUtils.showFieldError(til, getResources().getString(R.string.invalid_city), errorLayout, this);
                return false;
            } else {
                selectedCity = null;
                CryptoUtils.showFieldError(til, null, errorLayout, this);
            }
        }
        return true;
    }

    /**
     * Request code 200 takes an attachment from the returned data through FileUtils. Code 3003,
     * used by both the result screen and the success screen, clears the list and reloads it from
     * page 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            File file = new File("" + FileUtils.getFileUri(this, data).toString());
            fileNameText.setText("" + file.getName());
            filePath = FileUtils.getFileUri(this, data).getPath();
            updateSubmitButton();
        }
        else if (requestCode == 3003){

            recentRequestAdapter.setRequests(new JSONArray());
            recentRequestAdapter.notifyDataSetChanged();
            firstLoad = true;
            reachedEnd = false;
            pageNumber = 0;
            fetchRequests();

        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen and sets no result.
        finish();
    }


    /**
     * Undoes both the receiver registration from onCreate and the EventBus registration from
     * onStart.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(pushReceiver);
       EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Replaces the cities list and installs a fresh autocomplete adapter on the city field. The
     * delivery is already on the main thread, so runOnUiThread runs the block immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCitiesWebJobCompletedEvent(
            final TextList result) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cities = result.getItems();
                ContactAutoCompleteAdapter adapter = new ContactAutoCompleteAdapter(MedicineSearchRequestActivity.this,
                        R.layout.activity_main, R.id.tvTextView, cities);
                AutoCompleteTextView tv = (AutoCompleteTextView)cityInputLayout.getEditText();
                tv.setAdapter(adapter);
                tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Picking a suggestion sets the city directly from the adapter item,
                        // closes the keyboard, and re-evaluates the button.
                        selectedCity = (Banner) parent.getItemAtPosition(position);
                        cityInputLayout.getEditText().setText(selectedCity.getName());
                        updateSubmitButton();
                        cityInputLayout.getEditText().clearFocus();
                        descriptionEdit.clearFocus();
                        hideKeyboardFromFocus(MedicineSearchRequestActivity.this);
                    }
                });
                // Suggestions appear after 3 typed characters, while new queries start only at 4
                // characters.
                tv.setThreshold(3);
            }
        });


    }

    /**
     * On success, the chosen city is saved as JSON under the same key that onCreate parses on the
     * next launch. The form is then reset, and the success screen is opened with request code 3003
     * so that returning from it reloads the list. Any other status shows a generic toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendDataJobCompletedEvent(final MessageResult result) {

        if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                JSONObject cityJson = new JSONObject();
                // A city whose getters fail is silently not saved, but the form reset below still
                // runs.
                cityJson.put("id", selectedCity.getId());
                cityJson.put("name", selectedCity.getName());
                cityJson.put("latitude", selectedCity.getLatitude());
                cityJson.put("longitude", selectedCity.getLongitude());
                cityJson.put("recordStatus", selectedCity.getRecordStatus());
                cityJson.put("createdDate", selectedCity.getCreatedDate());
                preferencesEditor.putString("SAVED_PHARMACY_CITY", cityJson.toString());
                preferencesEditor.commit();
            }catch (Exception e){

            }
            fileNameText.setText(getString(R.string.take_a_photo_of_prescription));
            descriptionEdit.setText("");
            filePath = null;
            consentCheckBox.setChecked(false);
            updateSubmitButton();
            hideLoading();
            startActivityForResult(new Intent(this, MedicineSearchRequestSuccessActivity.class), 3003);
        }
            else {
                Toast.makeText(this, getString(R.string.default_error_message), Toast.LENGTH_SHORT).show();

        }
        hideLoading();
    }


    /**
     * Records the fetch time after every successful response. A non-empty page replaces the list
     * on a first load and is appended otherwise. A page with fewer than 10 items sets reachedEnd.
     * An empty page leaves the adapter unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllMedicineRequest(final ItemsResult result) {
        hideLoading();
        if (result.getLabel().equalsIgnoreCase(AppConstants.SUCCESS) &&
                result.getItems() != null) {
            Long updatedTime = System.currentTimeMillis();
            preferencesEditor.putLong(AppConstants.MED_REQUESTS_LAST_FETCHED_TIME, updatedTime);
            preferencesEditor.commit();
            if (result.getItems().length() > 0) {
                if (result.getItems().length() < 10) {
                    reachedEnd = true;
                }
                if (firstLoad) {
                    recentRequestAdapter.setRequests(result.getItems());
                } else {
                    recentRequestAdapter.addRequests(result.getItems());

                }
                recentRequestAdapter.notifyDataSetChanged();
            }
        } else {
            // A non-success label or a null item array shows a generic error dialog.
            showErrorDialog(this,"", getString(R.string.default_error_message), getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
        // Reset after every response, so later pages append until one of the refresh paths sets it
        // back to true.
        firstLoad = false;
    }

    /**
     * Clears the pending selection whatever the outcome. On success, the list is reloaded from
     * page 0. On failure, the server message is shown unless it is null, empty or the literal
     * "null", in which case the default message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRemoveMedicineRequestWebJobCompletedEvent(final ScopedText result) {
        hideLoading();
        selectedRequest = null;
        if (result.getScope().equalsIgnoreCase(AppConstants.SUCCESS)) {

            pageNumber = 0;
            firstLoad = true;
            reachedEnd = false;
            recentRequestAdapter.setRequests(new JSONArray());
            recentRequestAdapter.notifyDataSetChanged();
            fetchRequests();
        }
        else {
            String message = "";
            if (result.getText() != null && !result.getText().equalsIgnoreCase("") && !result.getText().equalsIgnoreCase("null"))
                message = result.getText();
            else
                message = getString(R.string.default_error_message);
            showErrorDialog(this,"", message, getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    /**
     * Registers for job results on every start. Any throwable is ignored, such as EventBus
     * refusing a second registration of the same subscriber.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        }
        catch (Throwable e){}
    }
}

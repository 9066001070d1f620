/*
 * Shows one doctor's sessions at one hospital, and opens the patient-details screen for the
 * session the user taps. onCreate reads the doctor (PersonalDetails under "DATA") and the hospital
 * (UserDetails under "HOSPITAL") from the intent and fills the header. It then posts a sessions
 * job and a rating job, whose results come back as EventBus events handled on the UI thread. The
 * sessionsPending flag ties each sessions request to the one response it accepts. onStop and
 * onStart carry that flag over, so a request still open when the screen stops is sent again when
 * it starts, since events reach this screen only between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.adapters.SessionAdapter;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.DetailRecord;
import app.events.GetDoctorRatingWebJobCompletedEvent;
import app.events.NamedKeyList;
import app.jobs.DoctorsRatingJob;
import app.jobs.GetDoctorsSessionsJob;
import app.model.PaymentDetails;
import app.model.PersonalDetails;
import app.model.UserDetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EChannellingBookNowListActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener{

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private SessionAdapter doctorAdapter;
    private RecyclerView recyclerView;
    private CustomFontTextView doctorNameText;
    private CustomFontTextView hospitalNameText;
    private CustomFontTextView doctorNotesText;
    private CustomFontTextView specialtyText;
    private LinearLayout doctorNotesLayout;
    private CustomFontButton submitButton;
    private ArrayList<UserDetails> hospitalsList = new ArrayList<>();
    private PersonalDetails channelData;
    private UserDetails hospital;
    private String doctorId = "";
    private String scheduleId = "";
    private String hospitalId = "";
    private String date = "";
    private String time = "";
    private String sessionCode = "";
    private PaymentDetails selectedDoctor = null;
    private RatingBar ratingBar;
    /**
     * True from the moment requestDoctors posts a job until the first sessions event is handled;
     * events arriving while it is false are ignored, so a second response to one request, or a
     * response with no request open, changes nothing.
     */
    private boolean sessionsPending = false;
    /**
     * Set in onStop from sessionsPending and cleared in onStart when it triggers a new request; it
     * is needed because events posted while this screen is unregistered are not delivered to it,
     * so the open response would never arrive.
     */
    private boolean resendSessions = false;

    @Override
    public void setTabSelected(boolean tab){

    }

    @Override
    public void onBackClicked(){
        finish();
    }

    @Override
    public void onDrawerClicked(){
        // The drawer slides from the right edge; closeDrawer uses the same gravity.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Only when the flag is true is the transaction added to the back stack, with the tag
     * recorded. Any exception is printed and swallowed, so onCreate carries on even if the
     * drawer fragment is not placed.
     */
    private void replaceFragment(Fragment fragment, int included_Layout, boolean addToBackStack, String tag){
        try{
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(included_Layout, fragment);
            if(addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationsUpdated(){
        // The count is computed but this screen shows no notification item
        int notification_count = 0;
        String notifications = preferences.getString("in_app_notifications", "");
        // The length check keeps an empty preference at 0, since splitting "" yields one empty
        // element; "a\n \nb" gives 2.
        if(notifications.length() > 0){
            String[] temp = notifications.split("\n \n");
            notification_count = temp.length;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request code, including 66 from the session screen, returning only closes
        // the drawer and hides the keyboard; the result data is not read.
        closeDrawer();
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_echannelling_book_now_list);

        doctorId = "";
        scheduleId = "";
        hospitalId = "";
        date = "";
        time = "";
        sessionCode = "";
        selectedDoctor = null;
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);
        doctorNameText = findViewById(R.id.tvDoctorName);
        hospitalNameText = findViewById(R.id.tvHospitalName);
        specialtyText = findViewById(R.id.tvSpecialty);
        doctorNotesText = findViewById(R.id.tvDoctorNotes);
        doctorNotesLayout = findViewById(R.id.llDoctorNotes);
        ratingBar = findViewById(R.id.rating_bar);
        submitButton = findViewById(R.id.btnSubmit);

        setTabSelectionListener(this);

        // The drawer menu fragment goes into container_view without a back-stack entry, so the
        // back key does not pop it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false,  false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        doctorAdapter = new SessionAdapter(this);
        doctorAdapter.setListener(new SessionAdapter.SessionSelectListener() {
            @Override
            public void onSessionSelected(PaymentDetails session) {
                // The tapped session is kept in selectedDoctor and sent twice, under "DATA" and
                // "selectedBookNow"; hospital and channelData are null if onCreate found no
                // matching extras.
                selectedDoctor = session;
                Intent intent = new Intent(EChannellingBookNowListActivity.this, EChannellingPatientDetailsActivity.class);
                intent.putExtra("DATA", session);
                intent.putExtra("hospital", hospital);
                intent.putExtra("searchResult", channelData);
                intent.putExtra("selectedBookNow", selectedDoctor);
                startActivityForResult(intent,66);
            }
        });

        // Header fields come from PersonalDetails getters under other names: getBankName is the
        // specialty, getAccountName the doctor name, getAccountNumber the doctor id and
        // getSpecializationId the schedule id; both ids feed the jobs started at the end of
        // onCreate.
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().getSerializable("DATA") != null) {
                channelData = (PersonalDetails) getIntent().getExtras().getSerializable("DATA");
                // HOSPITALS_LIST is cast without a check and is null if that extra is absent.
                hospitalsList = (ArrayList<UserDetails>) getIntent().getExtras().getSerializable("HOSPITALS_LIST");
                // The notes row is shown only for non-null, non-empty notes; null or "" hides it.
                if (channelData.getDoctorNotes() != null && !channelData.getDoctorNotes().equalsIgnoreCase("")){
                    doctorNotesText.setText(channelData.getDoctorNotes());
                    doctorNotesLayout.setVisibility(View.VISIBLE);
                } else {
                    doctorNotesLayout.setVisibility(View.GONE);
                }
                specialtyText.setText(channelData.getBankName());
                doctorNameText.setText(channelData.getAccountName());
                doctorId = channelData.getAccountNumber();
                scheduleId = channelData.getSpecializationId();
            }
        }

        if(getIntent().getExtras() != null){
            // The hospital id is read from getFirstName and the name from getLastName; with no
            // HOSPITAL extra, hospitalId stays "" for both jobs.
            if(getIntent().getExtras().getSerializable("HOSPITAL") != null) {
                hospital = (UserDetails) getIntent().getExtras().getSerializable("HOSPITAL");
                hospitalNameText.setText(hospital.getLastName());
                hospitalId = hospital.getFirstName();
            }
        }

        // The adapter starts with an empty list, so the RecyclerView is bound before the sessions
        // response arrives.
        ArrayList<PaymentDetails> tempArray = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        doctorAdapter.addSessions(tempArray);
        recyclerView.setAdapter(doctorAdapter);
        doctorAdapter.notifyDataSetChanged();

        // Both requests use the ids set above, so they must run after the extras are read; date,
        // time and sessionCode are still "" here.
        requestDoctors();
        requestDoctorRating();
    }

    public void closeDrawer(){
        if(drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Subscribe
    public void onGetDoctorRatingWebJobCompletedEvent(final GetDoctorRatingWebJobCompletedEvent event){
        // A non-success status leaves the bar at its current rating; this handler has no pending
        // guard, so any rating event delivered while registered updates the bar.
        this.runOnUiThread(new Runnable(){
            public void run(){
                if(event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                    ratingBar.setRating(event.getRating());
                }
            }
        });
    }

    @Subscribe
    public void onGetDoctorsWebJobCompletedEvent(final NamedKeyList event){
        this.runOnUiThread(new Runnable(){
            public void run(){
                // Clearing the flag before anything else makes the first response to an open
                // request the only one acted on.
                if(!sessionsPending)
                    return;
                sessionsPending = false;
                hideLoading();
                if(event.getName().equalsIgnoreCase(AppConstants.SUCCESS)){
                    // On success the adapter is always given a list, empty when the response has
                    // none, so an empty result still refreshes the view; on failure the list is
                    // left as it was and a generic error dialog shows.
                    if(event.getKeys() != null && event.getKeys().size() > 0)
                        doctorAdapter.addSessions(event.getKeys());
                    else
                        doctorAdapter.addSessions(new ArrayList<PaymentDetails>());
                    recyclerView.setAdapter(doctorAdapter);
                    doctorAdapter.notifyDataSetChanged();
                }
                else{
                    showErrorDialog(EChannellingBookNowListActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    @Subscribe
    public void onPostCreateBookingWebJobCompletedEvent(final DetailRecord event){
        this.runOnUiThread(new Runnable(){
            public void run(){
                // Loading is hidden for every DetailRecord event delivered, whatever its code.
                hideLoading();
                // Success opens the pay screen with the record's fields as extras, the payload
                // sent as its toString text; otherwise the record's status text is shown when
                // non-empty, else the default error message.
                if(event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)){
                    Intent intent = new Intent(EChannellingBookNowListActivity.this, EChannellingPayActivity.class);
                        intent.putExtra("NAME", event.getTitle());
                        intent.putExtra("NUMBER", event.getSubtitle());
                        intent.putExtra("DATA", event.getPhoto());
                        intent.putExtra("APPOINTMENT", event.getPayload().toString());
                        intent.putExtra("NIC", event.getNote());
                        intent.putExtra("EMAIL", event.getFooter());
                        startActivity(intent);
                } else if (event.getStatus() != null && event.getStatus().length() > 0) {
                    showErrorDialog(EChannellingBookNowListActivity.this, "", event.getStatus(), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
                } else {
                    showErrorDialog(EChannellingBookNowListActivity.this, "", getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    private void requestDoctorRating(){
        // Offline, no job is posted and a no-connection snackbar shows; the rating bar keeps its
        // layout value.
        if(requiresNetwork()){
            DoctorsRatingJob job = new DoctorsRatingJob(doctorId, hospitalId);
            jobManager.addJobInBackground(job);
        } else {
            hideLoading();
            showSnackbar(doctorNameText, getString(R.string.no_internet_connetion));
        }
    }

    private void requestDoctors(){
        if(requiresNetwork()){
            // The flag is set before the job is posted so that the response handler, which checks
            // it, accepts the result.
            showLoading();
            sessionsPending = true;
            GetDoctorsSessionsJob job = new GetDoctorsSessionsJob(doctorId, hospitalId, scheduleId, date, time, sessionCode);
            jobManager.addJobInBackground(job);
        } else {
            // Offline, sessionsPending is left unchanged, so a request already open stays open.
            hideLoading();
            showSnackbar(doctorNameText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart(){
        super.onStart();
        try{
            // Any error from register is swallowed so the screen still starts.
            EventBus.getDefault()
                    .register(this);
        }
        catch(Throwable e){}
        // Re-sends a request that was still open at the last onStop; this runs after register so
        // that the new response can be delivered.
        if(resendSessions){
            resendSessions = false;
            requestDoctors();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Recorded before unregistering: the response to an open request is missed while stopped,
        // so onStart must ask again.
        resendSessions = sessionsPending;
        EventBus.getDefault()
                .unregister(this);
    }

}

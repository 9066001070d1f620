/*
 * Lets the user build an appointment search from up to four optional criteria (doctor, hospital,
 * specialty and date), and shows two paged lists beside it: the user's appointments and doctors to
 * channel again. Doctor, hospital and specialty are each picked in
 * EChannellingUpdateWithListActivity through startActivityForResult, and the picked value returns
 * to onActivityResult under request codes 40, 41 and 42. The date comes from a DatePickerDialog
 * through onDateSet. Each list page is requested by a background job, and the result arrives as an
 * EventBus event handled on the main thread, which adds the page and decides whether another page
 * may follow. Subscription exists only between onStart and onStop, so the handlers run only while
 * the activity is started.
 */
package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.AppointmentsAdapter;
import app.adapters.DoctorAdapter2;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.NamedJsonArray2;
import app.events.NamedOptionList;
import app.jobs.AppointmentsJob;
import app.jobs.GetRechannelAppointmentsJob;
import app.model.FaqGroup;
import app.model.Specialty;
import app.model.UserDetails;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the drawer, tab and date-set callbacks itself, so it is passed as the listener to the
 * date picker and to setTabSelectionListener.
 */
public class EChannellingAdvancedSearchActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener {
    private DrawerMenuFragment loadingDialog;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;

    private LinearLayout appointmentsLayout;
    private RelativeLayout doctorSelector;
    private CustomFontTextView doctorText;
    /**
     * Each selected* field holds the chosen criterion, or null (empty string for the date) when
     * the user chose nothing or picked the "Any" entry; updateSubmitButton reads all four.
     */
    private FaqGroup selectedDoctor;
    private RelativeLayout hospitalSelector;
    private CustomFontTextView hospitalText;
    private UserDetails selectedHospital;
    private RelativeLayout specialtySelector;
    private CustomFontTextView specialtyText;
    private Specialty selectedSpecialty;
    private RelativeLayout dateSelector;
    private CustomFontTextView dateText;
    /**
     * Kept as text in dd-MM-yyyy form as built by onDateSet, or as received in the DATE extra; it
     * is sent unchanged to the results screen.
     */
    private String selectedDate = "";

    private CustomFontButton submitButton;

    private RecyclerView appointmentsRecycler,channelAgainRecycler;
    private RelativeLayout emptyAppointmentsLayout;
    private RelativeLayout emptyChannelAgainLayout;
    private AppointmentsAdapter appointmentsAdapter;
    /**
     * Holds every appointment received so far; page 0 replaces it and later pages are appended to
     * it, and each new AppointmentsAdapter is built over it.
     */
    private JSONArray appointments;
    private DoctorAdapter2 channelAgainAdapter;
    /**
     * Page numbers start at 0 and go up by one each time a list is scrolled to its end; the
     * loading flags block a second request until the pending event arrives, and the last-page
     * flags stop requests once a page comes back with fewer than 10 items.
     */
    private int appointmentsPage = 0;
    private int channelAgainPage = 0;
    private boolean appointmentsLoading, appointmentsLastPage;
    private boolean channelAgainLoading, channelAgainLastPage;

    private LinearLayout searchIconLayout;
    private LinearLayout backButton;

    /**
     * Closes the drawer on the right edge, which onDrawerClicked opens; the null check covers
     * calls made before onCreate has found the layout.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }


    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // The picker gives a zero-based month, so 1 is added before formatting.
        monthOfYear = monthOfYear + 1;
        String date = "";
        String monthString = "";
        // Month and day are padded to two digits; a zero-based month of 2 and a day of 5 give
        // "05-03-" followed by the year.
        if (monthOfYear < 10) {
            monthString = "0" + monthOfYear;
        } else {
            monthString = "" + monthOfYear;
        }

        if (dayOfMonth < 10) {
            date = "0" + dayOfMonth;
        } else {
            date = "" + dayOfMonth;
        }
        date = date + "-" + monthString + "-" + year;
        selectedDate = date;
        dateText.setText(date);
        // A date alone is enough to enable the submit button.
        updateSubmitButton();
    }


    @Override
    public void onBackClicked() {
        // Closes this screen instead of opening the drawer or going to another tab.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String notification = preferences.getString("in_app_notifications", "");
        if (notification.length() > 0) {
            String[] list = notification.split("\n \n");
            int count = list.length;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Doctor picked in the list screen (code 40); the result is read from the "VALUE" extra
        // and cast to FaqGroup, and a label of "Any" clears the doctor rather than storing it.
        if (requestCode == 40 && resultCode == Activity.RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            FaqGroup selectedObject = (FaqGroup) data.getExtras().getSerializable("VALUE");
            if (!selectedObject.getLabel().equals("Any")) {
                selectedDoctor = selectedObject;
                // The shown text joins label, English name and Sinhala name with spaces, the same
                // as when a doctor comes in through the DOCTOR extra in onCreate.
                doctorText.setText(selectedDoctor.getLabel() + " " + selectedDoctor.getNameEn() + " " + selectedDoctor.getNameSi());
            } else {
                selectedDoctor = null;
                doctorText.setText("");
            }
            updateSubmitButton();
        }
        // Hospital picked (code 41); here the "Any" entry is recognised by its last name, and that
        // last name is the only text shown.
        if (requestCode == 41 && resultCode == Activity.RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            UserDetails selectedObject = (UserDetails) data.getExtras().getSerializable("VALUE");
            if (!selectedObject.getLastName().equals("Any")) {
                selectedHospital = selectedObject;
                hospitalText.setText(selectedHospital.getLastName());
            } else {
                selectedHospital = null;
                hospitalText.setText("");
            }
            updateSubmitButton();
        }
        // Specialty picked (code 42); "Any" is recognised by its value, which is also the text
        // shown.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            Specialty selectedObject = (Specialty) data.getExtras().getSerializable("VALUE");
            if (!selectedObject.getValue().equals("Any")) {
                selectedSpecialty = selectedObject;
                specialtyText.setText(selectedSpecialty.getValue());
            } else {
                selectedSpecialty = null;
                specialtyText.setText("");
            }
            updateSubmitButton();
        }

        // 555 is used when a completed appointment is opened; on RESULT_OK the appointments are
        // fetched again from the first page.
        if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            // Resetting to page 0 makes the event handler replace the stored appointments instead
            // of appending to them.
            appointmentsPage = 0;
            loadAppointments(appointmentsPage);
        }
        // Runs for every result, including cancelled ones and unknown request codes.
        closeDrawer();
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        emptyChannelAgainLayout = findViewById(R.id.llEmptyChannelAgain);
        emptyAppointmentsLayout = findViewById(R.id.llEmptyAppointments);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        appointmentsRecycler = findViewById(R.id.appointmentsRv);
        channelAgainRecycler = (RecyclerView) findViewById(R.id.rvChannelAgain);
        appointmentsLayout = findViewById(R.id.appointmentsLl);
        // The search icon opens the list screen without a request code and without waiting for a
        // result.
        searchIconLayout = findViewById(R.id.llSearchIcon);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingUpdateWithListActivity.class);
                startActivity(intent);
            }
        });

        // Appointments scroll sideways and channel-again doctors scroll downwards, so each list's
        // end check in its scroll listener uses the matching direction.
        RecyclerView.LayoutManager horizontal_layoutManager = new LinearLayoutManager(EChannellingAdvancedSearchActivity.this, LinearLayoutManager.HORIZONTAL, false);
        appointmentsRecycler.setLayoutManager(horizontal_layoutManager);
        RecyclerView.LayoutManager verticalLayoutManager = new LinearLayoutManager(EChannellingAdvancedSearchActivity.this, LinearLayoutManager.VERTICAL, false);
        channelAgainRecycler.setLayoutManager(verticalLayoutManager);

        appointmentsPage = 0;
        // Both loading flags start as true so the scroll listeners cannot request a page before
        // the first responses arrive; if the network is unavailable here, the load methods leave
        // them true and scrolling requests nothing.
        channelAgainLoading = true;
        channelAgainLastPage = false;
        channelAgainPage = 0;
        appointmentsLoading = true;
        appointmentsLastPage = false;

        // load the next page once the end of the list is reached
        appointmentsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollHorizontally(1) is false once the last item is fully in view, so page +
                // 1 is requested only at the end, and only when the previous page was full and no
                // request is pending.
                if (!appointmentsRecycler.canScrollHorizontally(1)) {
                    if (!appointmentsLastPage && !appointmentsLoading) {
                        appointmentsPage = appointmentsPage + 1;
                        loadAppointments(appointmentsPage);
                    }
                }
            }
        });

        channelAgainRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same paging rule as the appointments list, checked in the vertical direction.
                if (!channelAgainRecycler.canScrollVertically(1)) {
                    if (!channelAgainLastPage && !channelAgainLoading) {
                        channelAgainPage = channelAgainPage + 1;
                        loadChannelAgain(channelAgainPage);
                    }
                }
            }
        });


        doctorSelector = findViewById(R.id.llDoctorSelector);
        doctorText = findViewById(R.id.tvDoctor);
        submitButton = findViewById(R.id.btnSubmit);
        doctorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingUpdateWithListActivity.class);
                // The request code goes both in the extra and in startActivityForResult, so the
                // list screen can tell which list to show and the result returns to the matching
                // branch of onActivityResult.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });

        hospitalSelector = findViewById(R.id.llHospitalSelector);
        hospitalText = findViewById(R.id.tvHospital);
        hospitalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 41);
                startActivityForResult(intent, 41);
            }
        });

        dateSelector = findViewById(R.id.rlDateSelector);
        dateText = findViewById(R.id.tvDate);
        dateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, and setMinDate with the same calendar prevents
                // past dates from being picked.
                DatePickerDialog dpd = DatePickerDialog.newInstance(EChannellingAdvancedSearchActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                // getResources().getColor reads the accent from the app's colour resources.
                dpd.setAccentColor(EChannellingAdvancedSearchActivity.this.getResources().getColor(R.color.app_color_blue));
                dpd.setMinDate(calendar);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        specialtySelector = findViewById(R.id.rlSpecialtySelector);
        specialtyText = findViewById(R.id.tvSpecialty);
        specialtySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 42);
                startActivityForResult(intent, 42);
            }
        });

        setTabSelectionListener(this);
        loadingDialog = DrawerMenuFragment.newInstance(true, false, false);
        // Criteria passed in by the caller prefill the form; each is applied only when its extra
        // is present and non-null, and the display text is built the same way as in
        // onActivityResult.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DOCTOR") && getIntent().getExtras().getSerializable("DOCTOR") != null) {
                selectedDoctor = (FaqGroup) getIntent().getExtras().getSerializable("DOCTOR");
                doctorText.setText(selectedDoctor.getLabel() + " " + selectedDoctor.getNameEn() + " " + selectedDoctor.getNameSi());
            }
            if (getIntent().hasExtra("HOSPITAL") && getIntent().getExtras().getSerializable("HOSPITAL") != null) {
                selectedHospital = (UserDetails) getIntent().getExtras().getSerializable("HOSPITAL");
                hospitalText.setText(selectedHospital.getLastName());
            }
            if (getIntent().hasExtra("SPECIALTY") && getIntent().getExtras().getSerializable("SPECIALTY") != null) {
                selectedSpecialty = (Specialty) getIntent().getExtras().getSerializable("SPECIALTY");
                specialtyText.setText(selectedSpecialty.getValue());
            }
            if (getIntent().hasExtra("DATE") && getIntent().getExtras().getSerializable("DATE") != null) {
                // Checked with getSerializable but read back with getString, so the DATE extra is
                // expected to hold a String.
                selectedDate = getIntent().getExtras().getString("DATE");
                dateText.setText(selectedDate);
            }
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // All four criteria go to the results screen, including those still null or empty
                // when not chosen.
                Intent i = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingSearchResultsActivity.class);
                i.putExtra("DOCTOR", selectedDoctor);
                i.putExtra("HOSPITAL", selectedHospital);
                i.putExtra("SPECIALTY", selectedSpecialty);
                i.putExtra("DATE", selectedDate);
                startActivity(i);
            }
        });

        // Sets the button state once after prefilling, since extras may already hold criteria.
        updateSubmitButton();

        // The first page of both lists is requested when the screen is created.
        loadAppointments(appointmentsPage);
        loadChannelAgain(channelAgainPage);

    }


    /**
     * The button is enabled, with the active blue background, as soon as any one of the four
     * criteria is set, and disabled with the inactive background when none is.
     */
    private void updateSubmitButton() {
        if (selectedDoctor != null || selectedHospital != null || selectedSpecialty != null || !selectedDate.equalsIgnoreCase("")) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveAppointmentsForRechannellingCompletedEvent(NamedOptionList event) {
        // The loading flag is cleared before the outcome is checked, so whatever the result, the
        // next scroll to the end may start another request.
        channelAgainLoading = false;
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The adapter is built on the first success, and later pages are appended to it with
            // addDoctors.
            if (channelAgainAdapter == null) {
                channelAgainAdapter = new DoctorAdapter2(this);
            }
            // The click listener is set again on each successful page; tapping a doctor opens the
            // channel-again screen with that doctor in the DATA extra.
            channelAgainAdapter.setClickListener(new DoctorAdapter2.OnDoctorClickListener() {
                @Override
                public void onDoctorClick(FaqGroup doctor) {
                    Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingChannelAgainActivity.class);
                    intent.putExtra("DATA", doctor);
                    startActivity(intent);
                }
            });
            if (event.getOptions() != null) {
                // A page of exactly 10 doctors means more may follow; fewer, for example 7 or 0,
                // marks the last page, and an empty page adds nothing to the adapter.
                if (event.getOptions().size() == 10) {
                    channelAgainLastPage = false;
                    channelAgainAdapter.addDoctors(event.getOptions());
                    channelAgainRecycler.setAdapter(channelAgainAdapter);
                    channelAgainAdapter.notifyDataSetChanged();

                } else {
                    channelAgainLastPage = true;
                    if (event.getOptions().size() > 0) {
                        channelAgainAdapter.addDoctors(event.getOptions());
                        channelAgainRecycler.setAdapter(channelAgainAdapter);
                        channelAgainAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The empty-state layout replaces the list when no doctor has been received across all
            // pages so far.
            if (channelAgainAdapter.getItemCount() > 0) {
                channelAgainRecycler.setVisibility(View.VISIBLE);
                emptyChannelAgainLayout.setVisibility(View.GONE);
            } else {
                channelAgainRecycler.setVisibility(View.GONE);
                emptyChannelAgainLayout.setVisibility(View.VISIBLE);
            }
            hideLoading();
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            // Any other response, including one with a null name, shows the default error message.
            showSnackbar(appointmentsRecycler, getString(R.string.default_error_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveEChannellingAppointmentsCompletedEvent(NamedJsonArray2 event) {
        // Cleared first for the same reason as in the channel-again handler.
        appointmentsLoading = false;
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The first page starts the list, and a later page's appointments are added after
            // those already shown.
            if (appointmentsPage == 0) {
                appointments = event.getArray();
            } else {
                for (int i = 0; i < event.getArray().length(); i++) {
                    appointments.put(event.getArray().opt(i));
                }
            }
            // A new adapter is built over the whole accumulated array on every successful page,
            // not only the first.
            appointmentsAdapter = new AppointmentsAdapter(this, appointments);
            appointmentsAdapter.setListener(new AppointmentsAdapter.AppointmentListener() {
                @Override
                public void onAppointmentAction(JSONObject data, int type) {
                    // Type 1 opens the completed-appointment screen for a result under code 555,
                    // so a RESULT_OK there reloads this list from page 0; any other type opens the
                    // upcoming-appointment screen without waiting for a result.
                    if (type == 1) {
                        Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingCompletedAppointmentActivity.class);
                        // The appointment is passed as its JSON text.
                        intent.putExtra("DATA", data.toString());
                        startActivityForResult(intent, 555);
                    } else {
                        Intent intent = new Intent(EChannellingAdvancedSearchActivity.this, EChannellingUpcomingAppointmentActivity.class);
                        intent.putExtra("DATA", data.toString());
                        startActivity(intent);
                    }
                }
            });
            if (event.getArray() != null) {
                // Same page-size rule as the channel-again list: a full page of 10 keeps paging
                // open, and a shorter page ends it.
                if (event.getArray().length() == 10) {
                    appointmentsLastPage = false;
                    appointmentsRecycler.setAdapter(appointmentsAdapter);
                    appointmentsAdapter.notifyDataSetChanged();
                } else {
                    appointmentsLastPage = true;
                    if (event.getArray().length() > 0) {
                        appointmentsRecycler.setAdapter(appointmentsAdapter);
                        appointmentsAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The appointments section becomes visible only after the first successful response.
            appointmentsLayout.setVisibility(View.VISIBLE);
            if (appointmentsAdapter.getItemCount() > 0) {
                appointmentsRecycler.setVisibility(View.VISIBLE);
                emptyAppointmentsLayout.setVisibility(View.GONE);
            } else {
                appointmentsRecycler.setVisibility(View.GONE);
                emptyAppointmentsLayout.setVisibility(View.VISIBLE);
            }
            hideLoading();
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showSnackbar(searchIconLayout, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any exception or error thrown while registering is caught and ignored, so starting
            // the activity goes on.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().unregister(this);
    }


    private void loadAppointments(int page) {
        if (requiresNetwork()) {
            // Marks a request as pending, so the scroll listener waits for the response before
            // asking for the next page.
            appointmentsLoading = true;
            // The job runs in the background; its outcome comes back as a NamedJsonArray2 event to
            // onRetrieveEChannellingAppointmentsCompletedEvent.
            jobManager.addJobInBackground(new AppointmentsJob(page));
            showLoading();
        } else {
            // Without a network connection nothing is requested and the loading flag is left as it
            // was.
            hideLoading();
            showSnackbar(searchIconLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void loadChannelAgain(int page) {
        if (requiresNetwork()) {
            channelAgainLoading = true;
            // Requests the given page of doctors to channel again; the outcome comes back as a
            // NamedOptionList event to onRetrieveAppointmentsForRechannellingCompletedEvent.
            GetRechannelAppointmentsJob job = new GetRechannelAppointmentsJob( page, 1);
            jobManager.addJobInBackground(job);
            showLoading();
        } else {
            hideLoading();
            showSnackbar(appointmentsRecycler, getString(R.string.no_internet_connetion));
        }
    }
}

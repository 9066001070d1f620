/*
 * Runs a doctor-channelling search screen whose four filters (doctor, hospital, specialty, date)
 * come from the launching intent, from picker activities that report back through
 * onActivityResult, and from a date picker dialog. Each filter change calls updateSubmitButton to
 * decide whether a search may be submitted. Searches are queued as FetchSearchResultsJob instances
 * on jobManager, and their results come back as NamedEntryList2 events on the default EventBus.
 * The activity only receives these events between onStart and onStop, and it renders them into a
 * RecyclerView through SearchResultAdapter. Tapping a result opens the booking list, and the
 * advanced-search link forwards the current filters.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchSearchResultsJob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.SearchResultAdapter;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import app.events.NamedEntryList2;

import app.dialog.DrawerMenuFragment;

import app.model.FaqGroup;
import app.model.FaqSection;
import app.model.Specialty;
import app.model.UserDetails;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as drawer listener, tab listener and date-set callback, so the drawer fragment,
 * BaseActivity and the date dialog all call back into this one instance.
 */
public class EChannellingSearchResultsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener {

    private DrawerMenuFragment menuFragment;
    private PlaceHolderView drawerPlaceholderView;
    private DrawerLayout drawerLayout;

    private RecyclerView resultsList;
    private SearchResultAdapter adapter;

    private RelativeLayout doctorSelector;
    private CustomFontTextView doctorText;

    /**
     * A null value means no doctor filter. It is set from the intent or from request 40, and reset
     * to null when the picker returns a label of "Any".
     */
    private FaqGroup doctor;

    private RelativeLayout hospitalSelector;
    private CustomFontTextView hospitalText;

    /**
     * A null value means no hospital filter. It is filled by request 41 and cleared when the
     * returned last name is "Any".
     */
    private UserDetails hospital;

    private RelativeLayout specialtySelector;
    private CustomFontTextView specialtyText;

    /**
     * A null value means no specialty filter. It is filled by request 42 and cleared when the
     * returned value is "Any".
     */
    private Specialty specialty;

    private RelativeLayout dateSelector;
    private CustomFontTextView dateText;

    /**
     * An empty string means no date filter. Otherwise it holds the dd-MM-yyyy text built by
     * onDateSet, or whatever string the intent carried under "DATE".
     */
    private String date = "";

    private CustomFontButton submitButton;

    private TextView advancedSearchText;

    private LinearLayout emptyView;

    /**
     * Page index passed to each search request. It is set to 0 in onCreate before the first
     * search.
     */
    private int page = 0;
    /**
     * Becomes true when a successful response has fewer than 10 entries or none. It is reset to
     * false before each fresh search.
     */
    private boolean lastPageReached = false;
    /**
     * Selects appendItems over appendItemsSafely for the next result and is reset to false after
     * every result.
     */
    private boolean appending = false;

    /**
     * The button is enabled when at least one filter is set. For example, a chosen specialty alone
     * enables it, while all three objects null plus an empty date disables it and swaps in the
     * inactive drawable.
     */
    private void updateSubmitButton() {
        if (doctor == null && hospital == null && specialty == null && date.equalsIgnoreCase("")) {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        } else {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the activity, so no fragment back-stack handling takes place here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_doctor_search_result);

        advancedSearchText = findViewById(R.id.tvAdvancedSearch);
        drawerPlaceholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        resultsList = findViewById(R.id.rvChannelAgain);
        emptyView = findViewById(R.id.llEmpty);

        doctorSelector = findViewById(R.id.llDoctorSelector);
        doctorText = findViewById(R.id.tvDoctor);
        submitButton = findViewById(R.id.btnSubmit);

        // Passes the current filters under the same keys onCreate reads, so the advanced screen
        // can start with them. Unset filters go in as null extras.
        advancedSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingAdvancedSearchActivity.class);

                intent.putExtra("DOCTOR", doctor);
                intent.putExtra("HOSPITAL", hospital);
                intent.putExtra("SPECIALTY", specialty);
                intent.putExtra("DATE", date);

                startActivity(intent);
            }
        });

        doctorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                // The same number is sent as an extra and used as the request code;
                // onActivityResult relies on 40, 41 and 42 to know which filter a returned VALUE
                // belongs to.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });

        hospitalSelector = findViewById(R.id.llHospitalSelector);
        hospitalText = findViewById(R.id.tvHospital);
        hospitalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 41);
                startActivityForResult(intent, 41);
            }
        });

        dateSelector = findViewById(R.id.rlDateSelector);
        dateText = findViewById(R.id.tvDate);
        dateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time serves as both the initial selection and the minimum date, so
                // days before today cannot be chosen.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(EChannellingSearchResultsActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.setLocale(Locale.ENGLISH);
                datePickerDialog.setCancelText("Cancel");
                datePickerDialog.setAccentColor(getResources().getColor(R.color.app_color_blue));
                datePickerDialog.setMinDate(calendar);

                datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        specialtySelector = findViewById(R.id.rlSpecialtySelector);
        specialtyText = findViewById(R.id.tvSpecialty);
        specialtySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingUpdateWithListActivity.class);
                intent.putExtra("REQUEST_CODE", 42);
                startActivityForResult(intent, 42);
            }
        });

        setTabSelectionListener(this);

        // Places the drawer menu in container_view without adding it to the back stack, so Back
        // does not remove it.
        showFragment(menuFragment = DrawerMenuFragment.newInstance(true, false, false), R.id.container_view, false, "drawer_menu_fragment");

        adapter = new SearchResultAdapter(this);
        // The selected item's personal details and the first element of its items list are
        // forwarded, so each result is expected to carry at least one hospital entry; an empty
        // list would make get(0) throw.
        adapter.setListener(new SearchResultAdapter.SearchResultListener() {
            @Override
            public void onItemSelected(FaqSection item) {
                Intent intent = new Intent(EChannellingSearchResultsActivity.this, EChannellingBookNowListActivity.class);
                intent.putExtra("DATA", item.getPersonalDetails());
                intent.putExtra("HOSPITAL", (Serializable) item.getItems().get(0));
                startActivity(intent);
            }
        });

        resultsList.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(linearLayoutManager);

        // Each filter is restored only when its key exists and holds a non-null value. The doctor
        // text joins getLabel, getNameEn and getNameSi with spaces, the same format
        // onActivityResult uses.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DOCTOR") && getIntent().getExtras().getSerializable("DOCTOR") != null) {
                doctor = (FaqGroup) getIntent().getExtras().getSerializable("DOCTOR");
                doctorText.setText(doctor.getLabel() + " " + doctor.getNameEn() + " " + doctor.getNameSi());
            }

            if (getIntent().hasExtra("HOSPITAL") && getIntent().getExtras().getSerializable("HOSPITAL") != null) {
                hospital = (UserDetails) getIntent().getExtras().getSerializable("HOSPITAL");
                hospitalText.setText(hospital.getLastName());
            }

            if (getIntent().hasExtra("SPECIALTY") && getIntent().getExtras().getSerializable("SPECIALTY") != null) {
                specialty = (Specialty) getIntent().getExtras().getSerializable("SPECIALTY");
                specialtyText.setText(specialty.getValue());
            }

            if (getIntent().hasExtra("DATE") && getIntent().getExtras().getSerializable("DATE") != null) {
                date = getIntent().getExtras().getString("DATE");
                dateText.setText(date);
            }
        }

        // Runs after restoring extras so the button reflects filters passed in by the caller.
        updateSubmitButton();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears old rows before a new search, so the response handler's appendItemsSafely
                // starts from an empty list.
                adapter.clear();
                adapter.notifyDataSetChanged();
                lastPageReached = false;
                requestSearchResults("", page);
            }
        });

        // The first search runs immediately with whatever filters were restored, even when none
        // were.
        lastPageReached = false;
        page = 0;

        requestSearchResults("", page);
    }

    @Subscribe()
    public void onGetSearchResultsWebJobCompletedEvent(final NamedEntryList2 result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                if (result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Page size is 10, matching requestSearchResults. A response of 7 entries
                    // marks the last page and still adds them, while a full 10 leaves paging open.
                    // A null or empty list only marks the last page.
                    if (result.getEntries() != null && result.getEntries().size() > 0) {
                        // Fewer results than the requested page size means there are no more pages
                        if (result.getEntries().size() < 10) {
                            lastPageReached = true;
                        }

                        if (appending) {
                            adapter.appendItems(result.getEntries());
                        } else {
                            adapter.appendItemsSafely(result.getEntries());
                        }
                    } else {
                        lastPageReached = true;
                    }

                    adapter.notifyDataSetChanged();

                    // The empty view follows the adapter's total count, so earlier rows keep it
                    // hidden even when this response added nothing.
                    if (adapter.getItemCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A non-success name clears all rows and shows the empty view regardless of
                    // what was listed before.
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

                appending = false;
            }
        });
    }

    /**
     * Search values are taken from fields other than the displayed ones: hospital uses
     * getFirstName rather than getLastName, and specialty uses getLabel rather than getValue. The
     * doctor value joins getNameEn and getNameSi with a space, and any unset filter is sent as an
     * empty string.
     */
    private void requestSearchResults(String doctorName, int page) {

        if (requiresNetwork()) {
            showLoading();

            String hospitalSearch = hospital != null ? hospital.getFirstName() : "";
            String specialtySearch = specialty != null ? specialty.getLabel() : "";
            String doctorSearch = doctor != null ? doctor.getNameEn() + " " + doctor.getNameSi() : "";

            // The trailing 10 is the page size that the result handler compares against to detect
            // the last page.
            jobManager.addJobInBackground(new FetchSearchResultsJob(doctorName, page, hospitalSearch, specialtySearch, date, doctorSearch, 10));
        } else {
            // Without a network, loading is hidden and a snackbar anchored on the doctor text
            // reports it, so no job is queued and no event will arrive.
            hideLoading();
            showSnackbar(doctorText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Replaces whatever is in the container; only when addToBackStack is true is the transaction
     * added to the back stack, under the tag.
     */
    private void showFragment(Fragment frag, int container, boolean addToBackStack, String tag) {

        // Any exception from building or committing the transaction is printed and swallowed, so
        // the fragment just does not appear.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, frag);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTabSelected(boolean isMineSelected) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration errors, such as registering an already registered subscriber, are swallowed
        // so onStart cannot crash.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unregistering, search results posted while the activity is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDrawerClicked() {
        // Uses the right edge, the same gravity that closeDrawer uses.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeDrawer() {
        // The null check lets closeDrawer be called before the layout has been looked up.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are separated by newline, space, newline, so splitting on that
        // gives the entry count when the string is not empty.
        String notifications = preferences.getString("in_app_notifications", "");

        if (notifications.length() > 0) {
            int count = notifications.split("\n \n").length;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each picker returns its choice under "VALUE". A doctor whose label is "Any" clears the
        // filter and its text instead of setting it.
        if (requestCode == 40 && resultCode == RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            FaqGroup doctor = (FaqGroup) data.getExtras().getSerializable("VALUE");

            if (!doctor.getLabel().equals("Any")) {
                this.doctor = doctor;
                doctorText.setText(this.doctor.getLabel() + " " + this.doctor.getNameEn() + " " + this.doctor.getNameSi());
            } else {
                this.doctor = null;
                doctorText.setText("");
            }

            updateSubmitButton();
        }

        // For hospitals, the "Any" sentinel is checked on getLastName, the same field shown in
        // hospitalText.
        if (requestCode == 41 && resultCode == RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            UserDetails hospital = (UserDetails) data.getExtras().getSerializable("VALUE");

            if (!hospital.getLastName().equals("Any")) {
                this.hospital = hospital;
                hospitalText.setText(hospital.getLastName());
            } else {
                this.hospital = null;
                hospitalText.setText("");
            }

            updateSubmitButton();
        }

        // For specialties, the "Any" sentinel is checked on getValue, the same field shown in
        // specialtyText.
        if (requestCode == 42 && resultCode == RESULT_OK && data != null && data.getExtras().getSerializable("VALUE") != null) {
            Specialty specialty = (Specialty) data.getExtras().getSerializable("VALUE");

            if (!specialty.getValue().equals("Any")) {
                this.specialty = specialty;
                specialtyText.setText(specialty.getValue());
            } else {
                this.specialty = null;
                specialtyText.setText("");
            }

            updateSubmitButton();
        }

        // Runs for every activity result, including cancelled or unrelated ones.
        closeDrawer();
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1. For example, monthOfYear 2 and dayOfMonth 7
        // become "03" and "07", giving "07-03-" followed by the year.
        String monthString = "" + (monthOfYear + 1);
        String dayString = "" + dayOfMonth;

        if ((monthOfYear + 1) < 10) {
            monthString = "0" + monthString;
        }

        if (dayOfMonth < 10) {
            dayString = "0" + dayString;
        }

        date = dayString + "-" + monthString + "-" + year;

        dateText.setText(date);

        // Choosing a date alone is enough to enable submission.
        updateSubmitButton();
    }
}

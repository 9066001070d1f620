/*
 * Runs a picker screen where the user chooses a doctor, specialty or hospital from a horizontal
 * category strip, or, when launched with REQUEST_CODE 29 or 35, one of four fixed labels. Choosing
 * a category goes through updateCategoryUi, which clears the lists and queues a background job;
 * the job's EventBus event comes back to one of the @Subscribe handlers. Each handler sorts the
 * data, puts an "Any" entry first and installs it as the search box's autocomplete. Picking a
 * suggestion runs searchDoctors, whose results are appended to searchResultsAdapter, while
 * pressing Done runs refreshList. Tapping a row in that list hands the item back through setResult
 * and finishes.
 */
package com.zenvinix.mobile.activity;

import app.adapters.AutoCompleteAdapter2;
import app.adapters.AutoCompleteAdapter3;
import app.adapters.AutoCompleteAdapter5;
import app.adapters.DoctorAdapter;
import app.adapters.DoctorAdapter3;
import app.adapters.HistoryCategoryAdapter;
import app.adapters.UpdateListAdapter2;
import app.adapters.UpdateListAdapter4;
import app.adapters.UpdateWithListAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.events.NamedBlockList;
import app.events.NamedEntryList2;
import app.events.OptionListB;
import app.events.OptionListRecord;
import app.events.TermListRecord;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.dialog.DrawerMenuFragment;
import notification.NotificationHelper;
import app.jobs.FetchHospitalsJob;
import app.jobs.FetchSearchResultsJob;
import app.jobs.GetDoctorsJob;
import app.jobs.SpecializationsJob;
import app.model.AccountInfo;
import app.model.FaqGroup;
import app.model.FaqSection;
import app.model.LabeledValue;
import app.model.ProfileUpdate;
import app.model.Specialty;
import app.model.TransactionCategory;
import app.model.UserDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class EChannellingUpdateWithListActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {
    private LinearLayout backButton;
    private RecyclerView policiesList;
    private CustomFontTextView titleText;
    private CustomFontTextView categoryTitle;
    /**
     * Set back to 0 whenever the category changes, the search is closed or a type 9 push arrives.
     */
    private int pageIndex;
    private UpdateWithListAdapter hospitalAdapter;
    /**
     * Replaced by the hospital event's list, sorted by last name with an "Any" entry at index 0;
     * empty until that event succeeds.
     */
    private List<UserDetails> hospitals = new ArrayList<>();
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private AutoCompleteTextView searchInput;
    private RelativeLayout searchBar;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    /**
     * Filled in onCreate only for REQUEST_CODE 29 or 35, with four fixed entries that replace the
     * category list's adapter.
     */
    ArrayList<LabeledValue> choices = new ArrayList<>();
    private UpdateListAdapter4 choiceAdapter;
    private RecyclerView categoriesList;
    private HistoryCategoryAdapter categoryAdapter;
    /**
     * Holds the three fixed categories built in onCreate, with ids 1 doctor, 2 specialty and 3
     * hospital.
     */
    private final ArrayList<TransactionCategory> categories = new ArrayList<>();
    /**
     * Set to the first category in onCreate and changed only by the category listener, so it is
     * non-null by the time updateCategoryUi or refreshList read it.
     */
    private TransactionCategory selectedCategory;
    private DoctorAdapter3 doctorAdapter;
    /**
     * Replaced by each successful doctor event: sorted by summary, with the "Any" doctor inserted
     * at index 0.
     */
    private ArrayList<FaqGroup> doctors = new ArrayList<>();
    private final boolean initialized = true;
    private final String defaultText = "";
    /**
     * Set when a doctor is picked from the autocomplete. When it is set, searchDoctors sends its
     * English and Sinhala names as the doctor filter.
     */
    private FaqGroup selectedDoctor = null;
    /**
     * Set when a hospital is picked from the autocomplete. searchDoctors sends its first name as
     * the hospital id; the other category loads reset it to null.
     */
    private UserDetails selectedHospital = null;
    private LinearLayout searchCloseLayout;
    private RelativeLayout emptyChannelLayout;
    /**
     * The adapter placed on policiesList in onCreate. It collects the paged results of
     * searchDoctors, and tapping a row opens the booking screen.
     */
    private DoctorAdapter searchResultsAdapter;
    private List<Specialty> specialties = new ArrayList<>();
    private UpdateListAdapter2 specialtyAdapter;
    /**
     * Set when a specialty is picked from the autocomplete. searchDoctors sends its label as the
     * specialty id; loading doctors or hospitals clears it.
     */
    private Specialty selectedSpecialty = null;

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // When the keyboard closes on an empty search box, collapsing the search also re-clears
        // the text and hides the keyboard from focus.
        if (!isVisible && searchInput.getText().length() == 0) {
            applySearchVisibility(false);
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string with entries separated by a blank line "\n \n".
        // For example, "a\n \nb" splits into 2 entries.
        String notiString = preferences.getString("in_app_notifications", "");
        int notiDataSize = 0;
        // The length check is needed because splitting an empty string yields one empty element,
        // which would count 1 where there are none.
        if (notiString.length() > 0) {
            String[] notiArray = notiString.split("\n \n");
            notiDataSize = notiArray.length;
        }

        // The drawer item at the fixed notification position is removed and a new one is added, so
        // the badge shows the fresh count. Nothing happens before the drawer view is bound.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notiDataSize));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so unless a pick already set RESULT_OK the caller
        // receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_update_with_list);

        // Registered here and unregistered in onDestroy, so pushes are received for the whole life
        // of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        backButton = findViewById(R.id.llBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        policiesList = findViewById(R.id.rvPolicies);
        categoriesList = findViewById(R.id.rvCategories);

        searchBar = findViewById(R.id.rlSearchBar);
        emptyChannelLayout = findViewById(R.id.llEmptyChannelAgain);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        // Accepts an inserted chunk only if every character is a letter or a space; otherwise the
        // whole chunk is dropped. Typing "Dr." keeps "Dr" and discards the ".", and pasting "Dr.
        // Silva" inserts nothing.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion, so it must pass through or backspace would stop
                // working.
                if(source.equals(""))
                    return source;
                if(source.toString().matches("[a-zA-Z ]+"))
                    return source;
                return "";
            }
        };

        searchInput.setFilters(new InputFilter[]{ filter });

        // Toggles the clear button with the text: it appears when the first character goes in and
        // disappears when the box becomes empty, for example after setText of an empty string.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // show the clear button only while there is text
                if (searchInput.getText().toString().length() > 0) {
                    // The early returns skip setVisibility when the button is already in the
                    // wanted state, so it isn't reset on every keystroke.
                    if (searchCloseLayout.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    searchCloseLayout.setVisibility(View.VISIBLE);
                } else {
                    if (searchCloseLayout.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    searchCloseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleText = findViewById(R.id.title_tv);
        categoryTitle = findViewById(R.id.tvCategoryTitle);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, true, false);
        // Not added to the back stack, so the back button closes the activity instead of removing
        // the drawer menu.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);


        // All three category adapters are created here, before updateCategoryUi runs at the end of
        // onCreate. That method clears each of them, so they must exist first.
        policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        doctorAdapter = new DoctorAdapter3(this, new ArrayList<FaqGroup>());
        specialtyAdapter = new UpdateListAdapter2(this, new ArrayList<Specialty>());
        hospitalAdapter = new UpdateWithListAdapter(this, new ArrayList<UserDetails>());
        searchResultsAdapter = new DoctorAdapter(this);
        // A tapped result passes the personal details, the first entry of the section's items as
        // the hospital, and the whole item list to EChannellingBookNowListActivity.
        searchResultsAdapter.setListener(new DoctorAdapter.DoctorSelectListener() {
            @Override
            public void onDoctorSelected(FaqSection section) {
                Intent intent = new Intent(EChannellingUpdateWithListActivity.this, EChannellingBookNowListActivity.class);
                intent.putExtra("DATA", section.getPersonalDetails());
                intent.putExtra("HOSPITAL", (Serializable) section.getItems().get(0));
                intent.putExtra("HOSPITALS_LIST", section.getItems());
                startActivity(intent);
            }
        });
        // searchResultsAdapter is the list's starting adapter. refreshList and the REQUEST_CODE
        // branches later swap in other adapters on the same RecyclerView.
        policiesList.setAdapter(searchResultsAdapter);
        pageIndex = 0;

        categoriesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoryAdapter = new HistoryCategoryAdapter(this);
        categoriesList.setAdapter(categoryAdapter);

        // The ids set here are what updateCategoryUi and refreshList switch on. All three language
        // names use the same localized resource string.
        TransactionCategory category1 = new TransactionCategory();
        category1.setCategoryId(1);
        category1.setEnglishName(getResources().getString(R.string.doctor));
        category1.setTamilName(getResources().getString(R.string.doctor));
        category1.setSinhalaName(getResources().getString(R.string.doctor));

        TransactionCategory category2 = new TransactionCategory();
        category2.setCategoryId(2);
        category2.setEnglishName(getResources().getString(R.string.specialty));
        category2.setTamilName(getResources().getString(R.string.specialty));
        category2.setSinhalaName(getResources().getString(R.string.specialty));

        TransactionCategory category3 = new TransactionCategory();
        category3.setCategoryId(3);
        category3.setEnglishName(getResources().getString(R.string.hospital));
        category3.setTamilName(getResources().getString(R.string.hospital));
        category3.setSinhalaName(getResources().getString(R.string.hospital));

        categories.add(category1);
        categories.add(category2);
        categories.add(category3);


        // The doctor category starts selected, so the first load at the end of onCreate fetches
        // doctors.
        selectedCategory = categories.get(0);
        categoryAdapter.setSelectedCategory(categories.get(0));
        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();

        categoryAdapter.setListener(new HistoryCategoryAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(TransactionCategory category) {
                // Switching category highlights the new one, empties the search box, and then
                // reloads through updateCategoryUi, which clears every list and fetches the new
                // category's data.
                selectedCategory = category;
                categoryAdapter.setSelectedCategory(selectedCategory);
                categoryAdapter.notifyDataSetChanged();
                searchInput.setText(defaultText);
                pageIndex = 0;
                updateCategoryUi();
            }
        });


        // getInt returns 0 when REQUEST_CODE is absent, so only callers that pass 29 or 35 get the
        // fixed lists; everyone else gets the normal category flow.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getInt("REQUEST_CODE") == 29) {
                titleText.setText("Select Title");
                // All four title entries share id 1. Only the label is returned to the caller, so
                // the id plays no part in the result.
                LabeledValue choice1 = new LabeledValue(1, "Mr");
                choices.add(choice1);
                LabeledValue choice2 = new LabeledValue(1, "Ms");
                choices.add(choice2);
                LabeledValue choice3 = new LabeledValue(1, "Mrs");
                choices.add(choice3);
                LabeledValue choice4 = new LabeledValue(1, "Rev");
                choices.add(choice4);
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                choiceAdapter = new UpdateListAdapter4(this, new ArrayList<LabeledValue>());
                policiesList.setAdapter(choiceAdapter);
                choiceAdapter.setListener(new UpdateListAdapter4.UpdateListListener() {
                    @Override
                    public void onItemSelected(LabeledValue value) {
                        // The launching intent is reused as the result, so the caller gets its own
                        // extras, such as REQUEST_CODE, back along with VALUE.
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("VALUE", value.getLabel());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                choiceAdapter.setItems(choices);
                choiceAdapter.notifyDataSetChanged();

            } else if (getIntent().getExtras().getInt("REQUEST_CODE") == 35) {
                titleText.setText(getResources().getString(R.string.reason));
                LabeledValue choice1 = new LabeledValue(1, "Reason 1");
                choices.add(choice1);
                LabeledValue choice2 = new LabeledValue(2, "Reason 2");
                choices.add(choice2);
                LabeledValue choice3 = new LabeledValue(3, "Reason 3");
                choices.add(choice3);
                LabeledValue choice4 = new LabeledValue(4, "Reason 4");
                choices.add(choice4);
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                choiceAdapter = new UpdateListAdapter4(this, new ArrayList<LabeledValue>());
                policiesList.setAdapter(choiceAdapter);
                choiceAdapter.setListener(new UpdateListAdapter4.UpdateListListener() {
                    @Override
                    public void onItemSelected(LabeledValue value) {
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("VALUE", value.getLabel());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                choiceAdapter.setItems(choices);
                choiceAdapter.notifyDataSetChanged();
            }
        }


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Closing the search clears the text, reloads the current category and empties the search
        // results. The empty-state layout is then set from the adapter's remaining count.
        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySearchVisibility(false);
                pageIndex = 0;
                updateCategoryUi();
                searchResultsAdapter.clear();
                searchResultsAdapter.notifyDataSetChanged();
                if (searchResultsAdapter.getItemCount() > 0) {
                    emptyChannelLayout.setVisibility(View.GONE);
                } else {
                    emptyChannelLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Opening the search focuses the box and brings up the soft keyboard.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySearchVisibility(true);
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done filters the current category's loaded list locally through refreshList; it
                // does not start a network search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshList();
                }
                // Returning false leaves the action unconsumed, so the IME's default handling
                // still runs.
                return false;
            }
        });

        // Starts from the adapter's count, which is 0 at this point, so the empty-state layout is
        // shown until results arrive.
        if (searchResultsAdapter.getItemCount() > 0) {
            emptyChannelLayout.setVisibility(View.GONE);
        } else {
            emptyChannelLayout.setVisibility(View.VISIBLE);
        }

        // Collapsing the search first clears the box. updateCategoryUi then loads the default
        // category, so the screen opens with an empty search and doctors loading.
        applySearchVisibility(false);
        updateCategoryUi();
        setKeyboardVisibilityListener(this);
    }

    /**
     * Shows an in-app banner for a push whose payload is a ProfileUpdate (its address) or an
     * AccountInfo (its account name). Payloads of any other type show nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate object = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(policiesList, EChannellingUpdateWithListActivity.this, NotificationHelper.TYPE_DEFAULT, object.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo object = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(policiesList, EChannellingUpdateWithListActivity.this, NotificationHelper.TYPE_DEFAULT, object.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            // A push of type 9 only resets the page index; the list itself isn't reloaded here.
            if (pushType == 9) {
                pageIndex = 0;
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Case-insensitive substring match on each doctor's summary; the order of the input is kept.
     * An empty text matches every entry, since every string contains "".
     */
    public static List<FaqGroup> filterDoctors(final List<FaqGroup> doctors, String text) {
        text = text.toLowerCase();
        final List<FaqGroup> filteredDoctorList = new ArrayList<>();

        for (final FaqGroup doctor : doctors) {

            // For example, "sil" matches a summary of "Dr Silva". The "Any" entry's summary "Any
            // Any Any" matches "any".
            if (doctor.getSummary().toLowerCase().contains(text)) {
                filteredDoctorList.add(doctor);
            }
        }
        return filteredDoctorList;
    }

    /**
     * Same case-insensitive substring rule, applied to each hospital's last name.
     */
    public static List<UserDetails> filterHospitals(List<UserDetails> hospitals, String text) {
        text = text.toLowerCase();
        final List<UserDetails> filteredHospitalList = new ArrayList<>();

        for (final UserDetails hospital : hospitals) {

            if (hospital.getLastName().toLowerCase().contains(text)) {
                filteredHospitalList.add(hospital);
            }
        }
        return filteredHospitalList;
    }

    /**
     * Same case-insensitive substring rule, applied to each specialty's value.
     */
    public static List<Specialty> filterSpecialties(List<Specialty> specialties, String text) {
        text = text.toLowerCase();
        final List<Specialty> filteredSpecialtyList = new ArrayList<>();

        for (final Specialty specialty : specialties) {

            if (specialty.getValue().toLowerCase().contains(text)) {
                filteredSpecialtyList.add(specialty);
            }
        }
        return filteredSpecialtyList;
    }

    @Subscribe
    public void onGetDoctorsWebJobCompletedEvent(
            final TermListRecord event) {
        // EventBus calls a plain @Subscribe method on the thread that posted the event, which may
        // be a job thread, so the UI work is moved onto the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // The event's list becomes the field itself, so the sort and the inserted
                    // "Any" entry also change the list the event carries.
                    doctors = event.getTerms();
                    // compareTo is case-sensitive, so names that start with an uppercase letter
                    // sort before those that start with a lowercase one.
                    Collections.sort(doctors, new Comparator<FaqGroup>() {
                        @Override
                        public int compare(final FaqGroup s1, final FaqGroup s2) {
                            return s1.getSummary().compareTo(s2.getSummary());
                        }
                    });

                    // "Any" is inserted after sorting, so it always stays at index 0 whatever the
                    // names are.
                    FaqGroup doctor = new FaqGroup();
                    doctor.setLabel("Any");
                    doctor.setNameEn("Any");
                    doctor.setNameSi("Any");
                    doctor.setNameTa("Any");
                    doctor.setCode("Any");
                    // The summary built here is "Any Any Any", which is the text autocomplete and
                    // filterDoctors match against.
                    doctor.setSummary(doctor.getLabel() + " " + doctor.getNameEn() + " " + doctor.getNameSi());
                    doctors.add(0, doctor);

                    AutoCompleteAdapter2 adapter = new AutoCompleteAdapter2(EChannellingUpdateWithListActivity.this, R.layout.activity_main, R.id.tvTextView, doctors);
                    searchInput.setAdapter(adapter);
                    // Picking a suggestion stores it, shows its summary in the box and starts a
                    // fresh network search at page 0.
                    searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                            selectedDoctor = (FaqGroup) adapterView.getItemAtPosition(itemIndex);
                            searchInput.setText(selectedDoctor.getSummary());
                            searchDoctors("", 0);
                        }
                    });
                    // Suggestions appear only after three characters have been typed.
                    searchInput.setThreshold(3);
                    // Loading doctors drops any specialty or hospital picked earlier, so the next
                    // search filters by doctor only. An earlier doctor pick is kept.
                    selectedSpecialty = null;
                    selectedHospital = null;
                } else {
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "", getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });
    }

    @Subscribe
    public void onGetHospitalWebJobCompletedEvent(
            final OptionListRecord event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // As with doctors, the event's list is sorted in place and becomes the field.
                    hospitals = event.getOptions();
                    Collections.sort(hospitals, new Comparator<UserDetails>() {
                        @Override
                        public int compare(final UserDetails s1, final UserDetails s2) {
                            return s1.getLastName().compareTo(s2.getLastName());
                        }
                    });

                    // The "Any" hospital sets only a last name. Its first name is what
                    // searchDoctors would send as the hospital id.
                    UserDetails hospital = new UserDetails();
                    hospital.setLastName("Any");
                    hospitals.add(0, hospital);

                    AutoCompleteAdapter3 adapter = new AutoCompleteAdapter3(EChannellingUpdateWithListActivity.this, R.layout.activity_main, R.id.tvTextView, hospitals);
                    searchInput.setAdapter(adapter);
                    searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                            // A picked hospital replaces the box text with its last name, then a
                            // search at page 0 runs.
                            selectedHospital = (UserDetails) adapterView.getItemAtPosition(itemIndex);
                            searchInput.setText(selectedHospital.getLastName());
                            searchDoctors("", 0);
                        }
                    });
                    searchInput.setThreshold(3);
                    // Loading hospitals drops the doctor and specialty picks.
                    selectedDoctor = null;
                    selectedSpecialty = null;
                } else {
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "", getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });
    }

    @Subscribe
    public void onGetSearchResultsWebJobCompletedEvent(
            final NamedEntryList2 event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // A success with no entries leaves the adapter's rows as they are, and the
                    // empty-state layout follows from the current count.
                    if (event.getEntries() != null && event.getEntries().size() > 0) {
                        // New entries are appended to what the adapter already holds. searchDoctors
                        // empties it for a new search at page 0, so a later page adds to the earlier
                        // pages of the same search.
                        searchResultsAdapter.addDoctors(event.getEntries());
                    }
                    searchResultsAdapter.notifyDataSetChanged();
                    if (searchResultsAdapter.getItemCount() > 0) {
                        emptyChannelLayout.setVisibility(View.GONE);
                    } else {
                        emptyChannelLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure, any earlier rows are discarded and the empty state is shown.
                    emptyChannelLayout.setVisibility(View.VISIBLE);
                    searchResultsAdapter.clear();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void onGetSpecializationWebJobCompletedEvent(
            final NamedBlockList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // The event's list is sorted by value in place and becomes the field.
                    specialties = event.getBlocks();
                    Collections.sort(specialties, new Comparator<Specialty>() {
                        @Override
                        public int compare(final Specialty s1, final Specialty s2) {
                            return s1.getValue().compareTo(s2.getValue());
                        }
                    });

                    // The "Any" specialty has only a value. Its label, sent as the specialty id by
                    // searchDoctors, is left unset.
                    Specialty specialty = new Specialty();
                    specialty.setValue("Any");
                    specialties.add(0, specialty);

                    AutoCompleteAdapter5 adapter = new AutoCompleteAdapter5(EChannellingUpdateWithListActivity.this, R.layout.activity_main, R.id.tvTextView, specialties);
                    searchInput.setAdapter(adapter);
                    searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                            selectedSpecialty = (Specialty) adapterView.getItemAtPosition(itemIndex);
                            searchInput.setText(selectedSpecialty.getValue());
                            searchDoctors("", 0);
                        }
                    });
                    searchInput.setThreshold(3);
                    // Loading specialties drops the doctor and hospital picks.
                    selectedDoctor = null;
                    selectedHospital = null;
                } else {
                    showErrorDialog(EChannellingUpdateWithListActivity.this, "", getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveAppointmentsForRechannellingForListCompletedEvent(
            OptionListB event) {

    }


    /**
     * Registered in onStart and removed in onStop, so job results that are posted while the
     * activity is stopped are not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A background job is queued only when requiresNetwork() returns true. Otherwise the loader is
     * hidden and a snackbar reports no connection.
     */
    private void fetchDoctors(String searchText, int page) {
        if (requiresNetwork()) {
            showLoading();
            // The result comes back as a TermListRecord event, which
            // onGetDoctorsWebJobCompletedEvent handles.
            jobManager.addJobInBackground(new GetDoctorsJob(searchText, page));
        } else {
            hideLoading();
            showSnackbar(policiesList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The result comes back as an OptionListRecord event, which onGetHospitalWebJobCompletedEvent
     * handles.
     */
    private void fetchHospitals(String searchText) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchHospitalsJob(searchText));
        } else {
            hideLoading();
            showSnackbar(policiesList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Builds the search from whichever picks are set. A pick left null is sent as an empty string,
     * so a doctor-only pick sends "" for both the hospital and the specialty.
     */
    private void searchDoctors(String searchText, int page) {
        if (requiresNetwork()) {
            showLoading();
            // A new search starts at page 0 and replaces the rows of the previous one.
            if (page == 0) {
                searchResultsAdapter.clear();
            }
            String hospitalId = "";
            if (selectedHospital != null) {
                hospitalId = selectedHospital.getFirstName();
            }
            String specialtyId = "";
            if (selectedSpecialty != null) {
                specialtyId = selectedSpecialty.getLabel();
            }
            String doctorName = "";
            if (selectedDoctor != null) {
                // For the "Any" doctor this gives "Any Any".
                doctorName = selectedDoctor.getNameEn() + " " + selectedDoctor.getNameSi();
            }
            // The result comes back as a NamedEntryList2 event, which appends the rows through
            // onGetSearchResultsWebJobCompletedEvent.
            jobManager.addJobInBackground(new FetchSearchResultsJob(searchText, page, hospitalId, specialtyId, "", doctorName, 10));
        } else {
            hideLoading();
            showSnackbar(categoriesList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The result comes back as a NamedBlockList event, which
     * onGetSpecializationWebJobCompletedEvent handles.
     */
    private void fetchSpecialties(String searchText) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new SpecializationsJob(searchText));
        } else {
            hideLoading();
            showSnackbar(policiesList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Any exception from the transaction is printed and swallowed, in which case the drawer menu
     * fragment is simply not shown.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean shouldAddToBackStack, String backStackName) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);
            // Only when shouldAddToBackStack is true is the transaction added to the back stack,
            // under backStackName.
            if (shouldAddToBackStack) {
                transaction.addToBackStack(backStackName);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshList() {
        // Category ids are fixed in onCreate: 1 is doctor, 2 is specialty and 3 is hospital. Any
        // other id leaves the list unchanged. Until the matching fetch has succeeded, the source
        // list is empty.
        if (selectedCategory.getCategoryId() == 1) {
            // A non-empty box gives the adapter a new filtered list. An empty box gives it the
            // field list itself. Each call installs a new adapter and layout manager.
            if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                List<FaqGroup> finalDoctors = filterDoctors(doctors, searchInput.getText().toString());
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                doctorAdapter = new DoctorAdapter3(this, finalDoctors);
                policiesList.setAdapter(doctorAdapter);
            } else {
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                doctorAdapter = new DoctorAdapter3(this, doctors);
                policiesList.setAdapter(doctorAdapter);
            }
            doctorAdapter.setListener(new DoctorAdapter3.DoctorClickListener() {
                @Override
                public void onDoctorSelected(FaqGroup doctor) {
                    // Choosing a row returns that item under VALUE on the launching intent and
                    // closes the screen. The hospital and specialty branches below do the same
                    // with their own types.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("VALUE", doctor);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            doctorAdapter.notifyDataSetChanged();
        } else if (selectedCategory.getCategoryId() == 3) {
            if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                List<UserDetails> finalHospitals = filterHospitals(hospitals, searchInput.getText().toString());
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                hospitalAdapter = new UpdateWithListAdapter(this, finalHospitals);
                policiesList.setAdapter(hospitalAdapter);
            } else {
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                hospitalAdapter = new UpdateWithListAdapter(this, hospitals);
                policiesList.setAdapter(hospitalAdapter);
            }
            hospitalAdapter.setListener(new UpdateWithListAdapter.UpdateWithListClickListener() {
                @Override
                public void onSectionClicked(UserDetails userDetails) {
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("VALUE", userDetails);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            hospitalAdapter.notifyDataSetChanged();
        } else if (selectedCategory.getCategoryId() == 2) {
            if (searchInput.getText() != null && searchInput.getText().length() > 0) {
                List<Specialty> finalSpecialties = filterSpecialties(specialties, searchInput.getText().toString());
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                specialtyAdapter = new UpdateListAdapter2(this, finalSpecialties);
                policiesList.setAdapter(specialtyAdapter);
            } else {
                policiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                specialtyAdapter = new UpdateListAdapter2(this, specialties);
                policiesList.setAdapter(specialtyAdapter);
            }
            specialtyAdapter.setClickListener(new UpdateListAdapter2.ItemClickListener() {
                @Override
                public void onItemClick(Specialty specialty) {
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("VALUE", specialty);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            specialtyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Showing focuses the box and opens the keyboard. Hiding clears the text and hides the
     * keyboard. In both cases the bar and underline are left visible.
     */
    private void applySearchVisibility(boolean shouldShow) {
        if (shouldShow) {
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            showSoftKeyboard(this, searchInput);
        } else {
            // Clearing the text also fires the first text watcher, which hides the clear button.
            searchInput.setText("");
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            hideKeyboardFromFocus(this);
        }
    }

    /**
     * Does nothing while no category is selected. Otherwise it empties all three category
     * adapters, sets the title and hint, and fetches the selected category's full data; the
     * matching event later installs the autocomplete.
     */
    private void updateCategoryUi() {
        if (selectedCategory == null) {
            return;
        }
        doctorAdapter.clearDoctors();
        hospitalAdapter.clearSections();
        specialtyAdapter.clearItems();
        if (selectedCategory.getCategoryId() == 1) {
            titleText.setText(getResources().getString(R.string.select_a_doctor));
            searchInput.setHint(R.string.search_doctor);
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String searchTerm = searchInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Doctors are fetched from page 0 with an empty search text, which loads the full list
            // for the autocomplete.
            fetchDoctors(defaultText, 0);

        } else if (selectedCategory.getCategoryId() == 3) {
            titleText.setText(getResources().getString(R.string.select_a_hospital));
            searchInput.setHint(R.string.search_hospital);
            fetchHospitals(defaultText);
        } else if (selectedCategory.getCategoryId() == 2) {
            titleText.setText(getResources().getString(R.string.select_a_specialty));
            searchInput.setHint(R.string.search_specialty);
            fetchSpecialties(defaultText);
        }
    }

}

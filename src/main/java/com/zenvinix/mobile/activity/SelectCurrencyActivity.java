/*
 * Lets the user pick one Country from a searchable list grouped by first letter and returns the
 * choice to the calling activity. onCreate reads any earlier choice from the "COUNTRY" extra,
 * starts a background ForeignCurrenciesJob behind a loading indicator, and wires the RecyclerView
 * adapter, the search field and the buttons. When a SectionRecord event arrives on the main
 * thread, a name equal to AppConstants.SUCCESS loads the built-in country table from
 * populateCountries into the adapter, and any other name shows an error dialog. Tapping a row
 * stores it in selectedCountry, which controls whether OK is enabled. OK returns the country as
 * the "DATA" extra with RESULT_OK, while close, back and the drawer's back action finish without
 * calling setResult.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CityGroupAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.events.SectionRecord;
import app.jobs.ForeignCurrenciesJob;
import app.model.Country;
import app.model.ItemList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the DrawerMenuFragment.DrawerListener. Its drawer callbacks near the end hide the
 * keyboard, and the back callback also closes the screen.
 */
public class SelectCurrencyActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener
{
    /**
     * Full table of letter groups. Every populateCountries call replaces it with a new list, so
     * the adapter keeps showing the old list until setGroups is called again.
     */
    private ArrayList<ItemList> countryGroups = new ArrayList<>();
    private ArrayList<ItemList> searchGroups = new ArrayList<>();
    private RecyclerView countryList;
    private CityGroupAdapter adapter;
    /**
     * The user's current choice, where null means nothing is chosen and OK stays disabled. It is
     * set from the incoming intent extra or from a row tap, and nothing shown resets it to null.
     */
    private Country selectedCountry;
    private CustomFontButton okButton;
    private CustomFontEditText searchField;
    /**
     * The group whose one-letter name starts the search text. It is cleared on every keystroke
     * before the lookup.
     */
    private ItemList selectedGroup = null;
    /**
     * List handed to the adapter while a search is active. It never holds more than one group.
     */
    ArrayList<ItemList> filteredGroups = new ArrayList<>();
    ArrayList<Country> filteredCountries = new ArrayList<>();
    private LinearLayout closeButton;

    /**
     * Builds 24 letter groups in alphabetical order, with no W or X group, from fresh ItemList and
     * Country objects on each call. Fresh objects matter because the search filter overwrites a
     * group's items with setItems, so each keystroke and each success event starts from the
     * complete table again.
     */
    private void populateCountries() {
        countryGroups = new ArrayList<>();

        // A
        ItemList group = new ItemList();
        group.setName("A");
        addCountry(group, "Afghanistan", "+93");
        addCountry(group, "Albania", "+355");
        addCountry(group, "Algeria", "+213");
        addCountry(group, "Andorra", "+376");
        addCountry(group, "Angola", "+244");
        addCountry(group, "Antigua and Barbuda", "+1 268");
        addCountry(group, "Argentina", "+54");
        addCountry(group, "Armenia", "+374");
        addCountry(group, "Australia", "+61");
        addCountry(group, "Austria", "+43");
        addCountry(group, "Azerbaijan", "+994");
        countryGroups.add(group);

        // B
         group = new ItemList();
        group.setName("B");
        addCountry(group, "Bahamas", "+1 242");
        addCountry(group, "Bahrain", "+973");
        addCountry(group, "Bangladesh", "+880");
        addCountry(group, "Barbados", "+1 246");
        addCountry(group, "Belarus", "+375");
        addCountry(group, "Belgium", "+32");
        addCountry(group, "Belize", "+501");
        addCountry(group, "Benin", "+229");
        addCountry(group, "Bhutan", "+975");
        addCountry(group, "Bolivia", "+591");
        addCountry(group, "Bosnia and Herzegovina", "+387");
        addCountry(group, "Botswana", "+267");
        addCountry(group, "Brazil", "+55");
        addCountry(group, "Brunei", "+673");
        addCountry(group, "Bulgaria", "+359");
        addCountry(group, "Burkina Faso", "+226");
        addCountry(group, "Burundi", "+257");
        countryGroups.add(group);

        // C
        group = new ItemList();
        group.setName("C");
        addCountry(group, "Cabo Verde", "+238");
        addCountry(group, "Cambodia", "+855");
        addCountry(group, "Cameroon", "+237");
        // Dialing codes are not unique in this table: Canada and the United States both use "+1",
        // and Kazakhstan and Russia both use "+7". Entries can therefore only be told apart by
        // name.
        addCountry(group, "Canada", "+1");
        addCountry(group, "Central African Republic", "+236");
        addCountry(group, "Chad", "+235");
        addCountry(group, "Chile", "+56");
        addCountry(group, "China", "+86");
        addCountry(group, "Colombia", "+57");
        addCountry(group, "Comoros", "+269");
        addCountry(group, "Congo (Congo-Brazzaville)", "+242");
        addCountry(group, "Costa Rica", "+506");
        addCountry(group, "Croatia", "+385");
        addCountry(group, "Cuba", "+53");
        addCountry(group, "Cyprus", "+357");
        addCountry(group, "Czechia (Czech Republic)", "+420");
        countryGroups.add(group);

        // D
        group = new ItemList();
        group.setName("D");
        addCountry(group, "Democratic Republic of the Congo", "+243");
        addCountry(group, "Denmark", "+45");
        addCountry(group, "Djibouti", "+253");
        addCountry(group, "Dominica", "+1 767");
        // Each of the three dialing codes gets its own row, with the code written into the name. A
        // name search can then tell the rows apart, e.g. "dominican republic +1 8" matches all
        // three and "...829" matches one.
        addCountry(group, "Dominican Republic +1 809", "+1 809");
        addCountry(group, "Dominican Republic +1 829", "+1 829");
        addCountry(group, "Dominican Republic +1 849", "+1 849");
        countryGroups.add(group);

        // E
        group = new ItemList();
        group.setName("E");
        addCountry(group, "East Timor (Timor-Leste)", "+670");
        addCountry(group, "Ecuador", "+593");
        addCountry(group, "Egypt", "+20");
        addCountry(group, "El Salvador", "+503");
        addCountry(group, "Equatorial Guinea", "+240");
        addCountry(group, "Eritrea", "+291");
        addCountry(group, "Estonia", "+372");
        addCountry(group, "Eswatini", "+268");
        addCountry(group, "Ethiopia", "+251");
        countryGroups.add(group);

        // F
        group = new ItemList();
        group.setName("F");
        addCountry(group, "Fiji", "+679");
        addCountry(group, "Finland", "+358");
        addCountry(group, "France", "+33");
        countryGroups.add(group);

        // G
        group = new ItemList();
        group.setName("G");
        addCountry(group, "Gabon", "+241");
        addCountry(group, "Gambia", "+220");
        addCountry(group, "Georgia", "+995");
        addCountry(group, "Germany", "+49");
        addCountry(group, "Ghana", "+233");
        addCountry(group, "Greece", "+30");
        addCountry(group, "Grenada", "+1 473");
        addCountry(group, "Guatemala", "+502");
        addCountry(group, "Guinea", "+224");
        addCountry(group, "Guinea-Bissau", "+245");
        addCountry(group, "Guyana", "+592");
        countryGroups.add(group);

        // H
        group = new ItemList();
        group.setName("H");
        addCountry(group, "Haiti", "+509");
        addCountry(group, "Honduras", "+504");
        addCountry(group, "Hungary", "+36");
        countryGroups.add(group);

        // I
        group = new ItemList();
        group.setName("I");
        addCountry(group, "Iceland", "+354");
        addCountry(group, "India", "+91");
        addCountry(group, "Indonesia", "+62");
        addCountry(group, "Iran", "+98");
        addCountry(group, "Iraq", "+964");
        addCountry(group, "Ireland", "+353");
        addCountry(group, "Israel", "+972");
        addCountry(group, "Italy", "+39");
        addCountry(group, "Ivory Coast", "+225");
        countryGroups.add(group);

        // J
        group = new ItemList();
        group.setName("J");
        addCountry(group, "Jamaica", "+1 876");
        addCountry(group, "Japan", "+81");
        addCountry(group, "Jordan", "+962");
        countryGroups.add(group);

        // K
        group = new ItemList();
        group.setName("K");
        addCountry(group, "Kazakhstan", "+7");
        addCountry(group, "Kenya", "+254");
        addCountry(group, "Kiribati", "+686");
        addCountry(group, "Kosovo", "+383");
        addCountry(group, "Kuwait", "+965");
        addCountry(group, "Kyrgyzstan", "+996");
        countryGroups.add(group);

        // L
        group = new ItemList();
        group.setName("L");
        addCountry(group, "Laos", "+856");
        addCountry(group, "Latvia", "+371");
        addCountry(group, "Lebanon", "+961");
        addCountry(group, "Lesotho", "+266");
        addCountry(group, "Liberia", "+231");
        addCountry(group, "Libya", "+218");
        addCountry(group, "Liechtenstein", "+423");
        addCountry(group, "Lithuania", "+370");
        addCountry(group, "Luxembourg", "+352");
        countryGroups.add(group);

        // M
        group = new ItemList();
        group.setName("M");
        addCountry(group, "Madagascar", "+261");
        addCountry(group, "Malawi", "+265");
        addCountry(group, "Malaysia", "+60");
        addCountry(group, "Maldives", "+960");
        addCountry(group, "Mali", "+223");
        addCountry(group, "Malta", "+356");
        addCountry(group, "Marshall Islands", "+692");
        addCountry(group, "Mauritania", "+222");
        addCountry(group, "Mauritius", "+230");
        addCountry(group, "Mexico", "+52");
        addCountry(group, "Micronesia", "+691");
        addCountry(group, "Moldova", "+373");
        addCountry(group, "Monaco", "+377");
        addCountry(group, "Mongolia", "+976");
        addCountry(group, "Montenegro", "+382");
        addCountry(group, "Morocco", "+212");
        addCountry(group, "Mozambique", "+258");
        addCountry(group, "Myanmar (formerly Burma)", "+95");
        countryGroups.add(group);

        // N
        group = new ItemList();
        group.setName("N");
        addCountry(group, "Namibia", "+264");
        addCountry(group, "Nauru", "+674");
        addCountry(group, "Nepal", "+977");
        addCountry(group, "Netherlands", "+31");
        addCountry(group, "New Zealand", "+64");
        addCountry(group, "Nicaragua", "+505");
        addCountry(group, "Niger", "+227");
        addCountry(group, "Nigeria", "+234");
        addCountry(group, "North Korea", "+850");
        addCountry(group, "North Macedonia (formerly Macedonia)", "+389");
        addCountry(group, "Norway", "+47");
        countryGroups.add(group);

        // O
        group = new ItemList();
        group.setName("O");
        addCountry(group, "Oman", "+968");
        countryGroups.add(group);

        // P
        group = new ItemList();
        group.setName("P");
        addCountry(group, "Pakistan", "+92");
        addCountry(group, "Palau", "+680");
        addCountry(group, "Palestine", "+970");
        addCountry(group, "Panama", "+507");
        addCountry(group, "Papua New Guinea", "+675");
        addCountry(group, "Paraguay", "+595");
        addCountry(group, "Peru", "+51");
        addCountry(group, "Philippines", "+63");
        addCountry(group, "Poland", "+48");
        addCountry(group, "Portugal", "+351");
        countryGroups.add(group);

        // Q
        group = new ItemList();
        group.setName("Q");
        addCountry(group, "Qatar", "+974");
        countryGroups.add(group);

        // R
        group = new ItemList();
        group.setName("R");
        addCountry(group, "Romania", "+40");
        addCountry(group, "Russia", "+7");
        addCountry(group, "Rwanda", "+250");
        countryGroups.add(group);

        // S
        group = new ItemList();
        group.setName("S");
        addCountry(group, "Saint Kitts and Nevis", "+1 869");
        addCountry(group, "Saint Lucia", "+1 758");
        addCountry(group, "Saint Vincent and the Grenadines", "+1 784");
        addCountry(group, "Samoa", "+685");
        addCountry(group, "San Marino", "+378");
        addCountry(group, "Sao Tome and Principe", "+239");
        addCountry(group, "Saudi Arabia", "+966");
        addCountry(group, "Senegal", "+221");
        addCountry(group, "Serbia", "+381");
        addCountry(group, "Seychelles", "+248");
        addCountry(group, "Sierra Leone", "+232");
        addCountry(group, "Singapore", "+65");
        addCountry(group, "Slovakia", "+421");
        addCountry(group, "Slovenia", "+386");
        addCountry(group, "Solomon Islands", "+677");
        addCountry(group, "Somalia", "+252");
        addCountry(group, "South Africa", "+27");
        addCountry(group, "South Korea", "+82");
        addCountry(group, "South Sudan", "+211");
        addCountry(group, "Spain", "+34");
        addCountry(group, "Sri Lanka", "+94");
        addCountry(group, "Sudan", "+249");
        addCountry(group, "Suriname", "+597");
        addCountry(group, "Sweden", "+46");
        addCountry(group, "Switzerland", "+41");
        addCountry(group, "Syria", "+963");
        countryGroups.add(group);

        // T
        group = new ItemList();
        group.setName("T");
        addCountry(group, "Taiwan", "+886");
        addCountry(group, "Tajikistan", "+992");
        addCountry(group, "Tanzania", "+255");
        addCountry(group, "Thailand", "+66");
        addCountry(group, "Togo", "+228");
        addCountry(group, "Tonga", "+676");
        addCountry(group, "Trinidad and Tobago", "+1 868");
        addCountry(group, "Tunisia", "+216");
        addCountry(group, "Turkey", "+90");
        addCountry(group, "Turkmenistan", "+993");
        addCountry(group, "Tuvalu", "+688");
        countryGroups.add(group);

        // U
        group = new ItemList();
        group.setName("U");
        addCountry(group, "Uganda", "+256");
        addCountry(group, "Ukraine", "+380");
        addCountry(group, "United Arab Emirates", "+971");
        addCountry(group, "United Kingdom", "+44");
        addCountry(group, "United States of America", "+1");
        addCountry(group, "Uruguay", "+598");
        addCountry(group, "Uzbekistan", "+998");
        countryGroups.add(group);

        // V
        group = new ItemList();
        group.setName("V");
        addCountry(group, "Vanuatu", "+678");
        addCountry(group, "Vatican City (Holy See)", "+379");
        addCountry(group, "Venezuela", "+58");
        addCountry(group, "Vietnam", "+84");
        countryGroups.add(group);

        // Y
        group = new ItemList();
        group.setName("Y");
        addCountry(group, "Yemen", "+967");
        countryGroups.add(group);

        // Z
        group = new ItemList();
        group.setName("Z");
        addCountry(group, "Zambia", "+260");
        addCountry(group, "Zimbabwe", "+263");
        countryGroups.add(group);

    }

    /**
     * Wraps a name and code in a Country and appends it to the group. Row order inside a group is
     * therefore the order of these calls.
     */
    private static void addCountry(ItemList group, String name, String countryCode) {
        Country country = new Country(name, countryCode);
        group.addItem(country);
    }

    /**
     * Changes the drawable and the enabled flag together, so the button's look always matches
     * whether it can be clicked. It needs okButton to be assigned, so onCreate calls it only at
     * the end, and the row listener calls it after each selection.
     */
    private void updateOkButtonState() {

        if (selectedCountry != null) {
            okButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
            okButton.setEnabled(true);
        } else {
            okButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
            okButton.setEnabled(false);
        }
    }

    /**
     * Shows the loading indicator before queuing the job. hideLoading is only called in the
     * SectionRecord handler, so the indicator stays up until that event arrives.
     */
    private void requestCountries() {
        showLoading();
        jobManager.addJobInBackground(new ForeignCurrenciesJob());
    }

    /**
     * requestCountries runs before the adapter and buttons are assigned. That order works because
     * the event handler runs on the main thread, which cannot process it until onCreate has
     * returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_currency);

        //get the current country selection if any
        if(getIntent().hasExtra("COUNTRY"))
                selectedCountry = (Country)getIntent().getSerializableExtra("COUNTRY");


        //request the list of countries
        requestCountries();

        okButton = findViewById(R.id.btnOk);

        countryList = findViewById(R.id.rvCountries);

        adapter = new CityGroupAdapter(this);
        countryList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        countryList.setAdapter(adapter);
        // The adapter starts with the incoming selection and with countryGroups, which is still
        // empty at this point. The list therefore stays blank until the success event fills it.
        adapter.setSelectedCity(selectedCountry);
        adapter.setGroups(countryGroups);
        // On a tap, the new country is stored and pushed to the adapter, and every row is redrawn
        // so the previous highlight clears. The keyboard is then hidden and the OK button
        // refreshed.
        adapter.setListener(new CityGroupAdapter.CitySelectListener() {
            @Override
            public void onCitySelected(Country city) {
                selectedCountry = city;
                adapter.setSelectedCity(selectedCountry);
                adapter.notifyDataSetChanged();
                hideKeyboardFromFocus(SelectCurrencyActivity.this);
                updateOkButtonState();
            }
        });

        searchField = findViewById(R.id.etSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The table must be rebuilt first because the step further down replaces the
                // matching group's items with the filtered subset. Without the rebuild, each new
                // keystroke would filter a group that an earlier keystroke had already narrowed.
                populateCountries();
                selectedGroup = null;
                filteredGroups = new ArrayList<>();
                if (searchField.getText().toString().length() > 0) {
                    for (ItemList g : countryGroups){
                        // The group is chosen only by the first character of the text, compared
                        // without regard to case against the one-letter group names. For "ca",
                        // group C is picked, and only names inside C are searched after that. For
                        // "land", only group L is searched, so Finland, Iceland and Poland are not
                        // listed.
                        if (searchField.getText().toString().toLowerCase().startsWith(g.getName().toLowerCase())){
                            Log.d(TAG, "onTextChanged1: " + g.getName());
                            Log.d(TAG, "onTextChanged2: " + searchField.getText().toString());
                            selectedGroup = g;
                            break;
                        }
                    }
                    // If the first character matches no group, for example a digit or "x", the
                    // method returns here after giving the adapter an empty list.
                    if(selectedGroup == null){
                        adapter.setGroups(filteredGroups);
                        return;
                    }
                    // A new list is built on each keystroke, so results from an earlier keystroke
                    // are never carried over.
                    filteredCountries = new ArrayList<>();
                    Log.d(TAG, "onTextChanged3: " + searchField.getText().toString());
                    for (Country f : selectedGroup.getItems()){
                        // Substring match without regard to case, anywhere in the name and not
                        // just at its start. For "ca" in group C this keeps Cabo Verde, Cambodia,
                        // Cameroon, Canada, Central African Republic (from "african") and Costa
                        // Rica (from "rica"), and drops Chad, Chile, China and the others.
                        if (f.getName().toLowerCase().contains(searchField.getText().toString().toLowerCase())){
                           Log.d(TAG, "filtered country: " + f.getName());
                            filteredCountries.add(f);
                        }
                    }
                    Log.d(TAG, "filteredCountries1: " + filteredCountries.size());
                    Log.d(TAG, "filteredCountries2: " + countryGroups.get(0).getItems().size());
                    // This also changes the group inside countryGroups, because it is the same
                    // object. The full item list comes back on the next keystroke or success
                    // event, when populateCountries rebuilds the table.
                    selectedGroup.setItems(filteredCountries);
                    // The group is added even when no name matched, so the adapter then receives
                    // one group with zero items.
                    filteredGroups.add(selectedGroup);
                    adapter.setGroups(filteredGroups);
                }else  {
                    Log.d(TAG, "filtered no search text2: ");
                    // Empty search text shows the freshly built full table, and selectedGroup
                    // stays null.
                    adapter.setGroups(countryGroups);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        closeButton = findViewById(R.id.llClose);
        // Closes the screen without calling setResult, so the caller gets no "DATA" extra.
        // applyCloseTransition is called right after finish, the same way on every exit path in
        // this class.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                CryptoUtils.applyCloseTransition(SelectCurrencyActivity.this);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent();
                // selectedCountry is non-null whenever this runs, because updateOkButtonState
                // enables the button only in that case.
                i.putExtra("DATA",  selectedCountry);

                setResult(Activity.RESULT_OK,i);

                finish();
                CryptoUtils.applyCloseTransition(SelectCurrencyActivity.this);
            }
        });

        updateOkButtonState();


    }

    /**
     * Only the event's name is checked, with case ignored, against AppConstants.SUCCESS. No other
     * data from the event is read, and the rows always come from the built-in table in
     * populateCountries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTAddCardCurrenciesWebJobCompletedEvent(SectionRecord event)
    {
        hideLoading();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS))
        {
            // Replaces whatever the adapter shows with the full table. Any active search filter is
            // dropped, even if the search field still contains text.
            populateCountries();
            adapter.setGroups(countryGroups);

        }
        else
        {
            // Any name other than success shows the default error message with an OK button. The
            // adapter is left unchanged, which at startup means an empty list.
            showErrorDialog(this, "", getString(R.string.default_error_message), getString(R.string.ok), "", null, false, 0, false, 0L, false);
        }
    }

    // MARK: - Overrides: OnBackPressed

    @Override
    public void onBackPressed()
    {
        // Replaces the default back behaviour without calling super. It hides the keyboard, then
        // finishes without a result and applies the same close transition as the close button.
        hideKeyboardFromFocus(this);

        finish();
        CryptoUtils.applyCloseTransition(SelectCurrencyActivity.this);
    }

    // MARK: - Overrides: Drawer Events

    @Override
    public void onDrawerClicked()
    {
        // Opening the drawer only hides the keyboard, so the keyboard does not stay over the
        // drawer.
        hideKeyboardFromFocus(this);
    }

    /**
     * Left empty because nothing in this activity depends on notification state.
     */
    @Override
    public void onNotificationsUpdated()
    {

    }

    @Override
    public void onBackClicked()
    {
        // Behaves the same as the hardware back handler: hide the keyboard, finish without a
        // result, then apply the close transition.
        hideKeyboardFromFocus(this);

        finish();
        CryptoUtils.applyCloseTransition(SelectCurrencyActivity.this);
    }

    @Override
    public void onStart()
    {
        // onStart and onStop only call through to the superclass and add no behaviour of their
        // own.
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

    }
}

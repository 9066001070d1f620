/*
 * Shows a searchable list of countries with their phone codes, grouped by first letter, and
 * returns the one the user picks to the calling activity. onCreate builds the groups with
 * loadCountries, hands them to a CityGroupAdapter, and wires a selection listener that stores the
 * choice and enables the OK button. A text watcher rebuilds every group on each keystroke and
 * narrows the list to the single letter group matching the query. OK returns the country as the
 * "DATA" extra with RESULT_OK, while back, drawer-back and close just finish, each followed by
 * CryptoUtils.applyCloseTransition.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CityGroupAdapter;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.model.Country;
import app.model.ItemList;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;

import java.util.ArrayList;

/**
 * Implements DrawerMenuFragment.DrawerListener so the drawer's back and drawer callbacks below can
 * close the screen or hide the keyboard.
 */
public class SelectCountryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener{
    private RecyclerView countryList;
    private CustomFontEditText searchField;
    private CustomFontButton okButton;
    private LinearLayout closeLayout;

    /**
     * Null until a country is chosen or passed in through the "COUNTRY" extra. It drives the OK
     * button's enabled state and is the value returned under "DATA".
     */
    private Country selectedCountry;
    private CityGroupAdapter countryAdapter;

    /**
     * Replaced with a new list by every loadCountries call rather than cleared, so filtering one
     * keystroke's copy never changes the next keystroke's copy.
     */
    private ArrayList<ItemList> countryGroups = new ArrayList<>();
    private ArrayList<ItemList> unusedGroups = new ArrayList<>();
    /**
     * The letter group whose name starts the current query, or null when the query is empty or
     * matches no group.
     */
    private ItemList selectedGroup = null;

    /**
     * Holds at most one group, because the search loop stops at the first matching group.
     */
    ArrayList<ItemList> filteredGroups = new ArrayList<>();
    ArrayList<Country> filteredCountries = new ArrayList<>();

    /**
     * Builds 24 groups from A to Z with no W or X group, each filled through addCountry. Every
     * call creates new ItemList and Country objects, which the search relies on to undo the item
     * lists that an earlier filter replaced. Some codes repeat across names, such as "+1" for
     * Canada and the United States and "+7" for Kazakhstan and Russia. Codes may contain a space,
     * as in "+1 268".
     */
    private void loadCountries() {
        countryGroups = new ArrayList<>();

        // Country groups by first letter, with phone codes

        ItemList groupA = new ItemList();
        groupA.setName("A");
        addCountry(groupA, "Afghanistan", "+93");
        addCountry(groupA, "Albania", "+355");
        addCountry(groupA, "Algeria", "+213");
        addCountry(groupA, "Andorra", "+376");
        addCountry(groupA, "Angola", "+244");
        addCountry(groupA, "Antigua and Barbuda", "+1 268");
        addCountry(groupA, "Argentina", "+54");
        addCountry(groupA, "Armenia", "+374");
        addCountry(groupA, "Australia", "+61");
        addCountry(groupA, "Austria", "+43");
        addCountry(groupA, "Azerbaijan", "+994");
        countryGroups.add(groupA);

        ItemList groupB = new ItemList();
        groupB.setName("B");
        addCountry(groupB, "Bahamas", "+1 242");
        addCountry(groupB, "Bahrain", "+973");
        addCountry(groupB, "Bangladesh", "+880");
        addCountry(groupB, "Barbados", "+1 246");
        addCountry(groupB, "Belarus", "+375");
        addCountry(groupB, "Belgium", "+32");
        addCountry(groupB, "Belize", "+501");
        addCountry(groupB, "Benin", "+229");
        addCountry(groupB, "Bhutan", "+975");
        addCountry(groupB, "Bolivia", "+591");
        addCountry(groupB, "Bosnia and Herzegovina", "+387");
        addCountry(groupB, "Botswana", "+267");
        addCountry(groupB, "Brazil", "+55");
        addCountry(groupB, "Brunei", "+673");
        addCountry(groupB, "Bulgaria", "+359");
        addCountry(groupB, "Burkina Faso", "+226");
        addCountry(groupB, "Burundi", "+257");
        countryGroups.add(groupB);

        ItemList groupC = new ItemList();
        groupC.setName("C");
        addCountry(groupC, "Cabo Verde", "+238");
        addCountry(groupC, "Cambodia", "+855");
        addCountry(groupC, "Cameroon", "+237");
        addCountry(groupC, "Canada", "+1");
        addCountry(groupC, "Central African Republic", "+236");
        addCountry(groupC, "Chad", "+235");
        addCountry(groupC, "Chile", "+56");
        addCountry(groupC, "China", "+86");
        addCountry(groupC, "Colombia", "+57");
        addCountry(groupC, "Comoros", "+269");
        addCountry(groupC, "Congo (Congo-Brazzaville)", "+242");
        addCountry(groupC, "Costa Rica", "+506");
        addCountry(groupC, "Croatia", "+385");
        addCountry(groupC, "Cuba", "+53");
        addCountry(groupC, "Cyprus", "+357");
        addCountry(groupC, "Czechia (Czech Republic)", "+420");
        countryGroups.add(groupC);

        ItemList groupD = new ItemList();
        groupD.setName("D");
        addCountry(groupD, "Democratic Republic of the Congo", "+243");
        addCountry(groupD, "Denmark", "+45");
        addCountry(groupD, "Djibouti", "+253");
        addCountry(groupD, "Dominica", "+1 767");
        addCountry(groupD, "Dominican Republic +1 809", "+1 809");
        addCountry(groupD, "Dominican Republic +1 829", "+1 829");
        addCountry(groupD, "Dominican Republic +1 849", "+1 849");
        countryGroups.add(groupD);

        ItemList groupE = new ItemList();
        groupE.setName("E");
        addCountry(groupE, "East Timor (Timor-Leste)", "+670");
        addCountry(groupE, "Ecuador", "+593");
        addCountry(groupE, "Egypt", "+20");
        addCountry(groupE, "El Salvador", "+503");
        addCountry(groupE, "Equatorial Guinea", "+240");
        addCountry(groupE, "Eritrea", "+291");
        addCountry(groupE, "Estonia", "+372");
        addCountry(groupE, "Eswatini", "+268");
        addCountry(groupE, "Ethiopia", "+251");
        countryGroups.add(groupE);

        ItemList groupF = new ItemList();
        groupF.setName("F");
        addCountry(groupF, "Fiji", "+679");
        addCountry(groupF, "Finland", "+358");
        addCountry(groupF, "France", "+33");
        countryGroups.add(groupF);

        ItemList groupG = new ItemList();
        groupG.setName("G");
        addCountry(groupG, "Gabon", "+241");
        addCountry(groupG, "Gambia", "+220");
        addCountry(groupG, "Georgia", "+995");
        addCountry(groupG, "Germany", "+49");
        addCountry(groupG, "Ghana", "+233");
        addCountry(groupG, "Greece", "+30");
        addCountry(groupG, "Grenada", "+1 473");
        addCountry(groupG, "Guatemala", "+502");
        addCountry(groupG, "Guinea", "+224");
        addCountry(groupG, "Guinea-Bissau", "+245");
        addCountry(groupG, "Guyana", "+592");
        countryGroups.add(groupG);

        ItemList groupH = new ItemList();
        groupH.setName("H");
        addCountry(groupH, "Haiti", "+509");
        addCountry(groupH, "Honduras", "+504");
        addCountry(groupH, "Hungary", "+36");
        countryGroups.add(groupH);

        ItemList groupI = new ItemList();
        groupI.setName("I");
        addCountry(groupI, "Iceland", "+354");
        addCountry(groupI, "India", "+91");
        addCountry(groupI, "Indonesia", "+62");
        addCountry(groupI, "Iran", "+98");
        addCountry(groupI, "Iraq", "+964");
        addCountry(groupI, "Ireland", "+353");
        addCountry(groupI, "Israel", "+972");
        addCountry(groupI, "Italy", "+39");
        addCountry(groupI, "Ivory Coast", "+225");
        countryGroups.add(groupI);

        ItemList groupJ = new ItemList();
        groupJ.setName("J");
        addCountry(groupJ, "Jamaica", "+1 876");
        addCountry(groupJ, "Japan", "+81");
        addCountry(groupJ, "Jordan", "+962");
        countryGroups.add(groupJ);

        ItemList groupK = new ItemList();
        groupK.setName("K");
        addCountry(groupK, "Kazakhstan", "+7");
        addCountry(groupK, "Kenya", "+254");
        addCountry(groupK, "Kiribati", "+686");
        addCountry(groupK, "Kosovo", "+383");
        addCountry(groupK, "Kuwait", "+965");
        addCountry(groupK, "Kyrgyzstan", "+996");
        countryGroups.add(groupK);

        ItemList groupL = new ItemList();
        groupL.setName("L");
        addCountry(groupL, "Laos", "+856");
        addCountry(groupL, "Latvia", "+371");
        addCountry(groupL, "Lebanon", "+961");
        addCountry(groupL, "Lesotho", "+266");
        addCountry(groupL, "Liberia", "+231");
        addCountry(groupL, "Libya", "+218");
        addCountry(groupL, "Liechtenstein", "+423");
        addCountry(groupL, "Lithuania", "+370");
        addCountry(groupL, "Luxembourg", "+352");
        countryGroups.add(groupL);

        ItemList groupM = new ItemList();
        groupM.setName("M");
        addCountry(groupM, "Madagascar", "+261");
        addCountry(groupM, "Malawi", "+265");
        addCountry(groupM, "Malaysia", "+60");
        addCountry(groupM, "Maldives", "+960");
        addCountry(groupM, "Mali", "+223");
        addCountry(groupM, "Malta", "+356");
        addCountry(groupM, "Marshall Islands", "+692");
        addCountry(groupM, "Mauritania", "+222");
        addCountry(groupM, "Mauritius", "+230");
        addCountry(groupM, "Mexico", "+52");
        addCountry(groupM, "Micronesia", "+691");
        addCountry(groupM, "Moldova", "+373");
        addCountry(groupM, "Monaco", "+377");
        addCountry(groupM, "Mongolia", "+976");
        addCountry(groupM, "Montenegro", "+382");
        addCountry(groupM, "Morocco", "+212");
        addCountry(groupM, "Mozambique", "+258");
        addCountry(groupM, "Myanmar (formerly Burma)", "+95");
        countryGroups.add(groupM);

        ItemList groupN = new ItemList();
        groupN.setName("N");
        addCountry(groupN, "Namibia", "+264");
        addCountry(groupN, "Nauru", "+674");
        addCountry(groupN, "Nepal", "+977");
        addCountry(groupN, "Netherlands", "+31");
        addCountry(groupN, "New Zealand", "+64");
        addCountry(groupN, "Nicaragua", "+505");
        addCountry(groupN, "Niger", "+227");
        addCountry(groupN, "Nigeria", "+234");
        addCountry(groupN, "North Korea", "+850");
        addCountry(groupN, "North Macedonia (formerly Macedonia)", "+389");
        addCountry(groupN, "Norway", "+47");
        countryGroups.add(groupN);

        ItemList groupO = new ItemList();
        groupO.setName("O");
        addCountry(groupO, "Oman", "+968");
        countryGroups.add(groupO);

        ItemList groupP = new ItemList();
        groupP.setName("P");
        addCountry(groupP, "Pakistan", "+92");
        addCountry(groupP, "Palau", "+680");
        addCountry(groupP, "Palestine", "+970");
        addCountry(groupP, "Panama", "+507");
        addCountry(groupP, "Papua New Guinea", "+675");
        addCountry(groupP, "Paraguay", "+595");
        addCountry(groupP, "Peru", "+51");
        addCountry(groupP, "Philippines", "+63");
        addCountry(groupP, "Poland", "+48");
        addCountry(groupP, "Portugal", "+351");
        countryGroups.add(groupP);

        ItemList groupQ = new ItemList();
        groupQ.setName("Q");
        addCountry(groupQ, "Qatar", "+974");
        countryGroups.add(groupQ);

        ItemList groupR = new ItemList();
        groupR.setName("R");
        addCountry(groupR, "Romania", "+40");
        addCountry(groupR, "Russia", "+7");
        addCountry(groupR, "Rwanda", "+250");
        countryGroups.add(groupR);

        ItemList groupS = new ItemList();
        groupS.setName("S");
        addCountry(groupS, "Saint Kitts and Nevis", "+1 869");
        addCountry(groupS, "Saint Lucia", "+1 758");
        addCountry(groupS, "Saint Vincent and the Grenadines", "+1 784");
        addCountry(groupS, "Samoa", "+685");
        addCountry(groupS, "San Marino", "+378");
        addCountry(groupS, "Sao Tome and Principe", "+239");
        addCountry(groupS, "Saudi Arabia", "+966");
        addCountry(groupS, "Senegal", "+221");
        addCountry(groupS, "Serbia", "+381");
        addCountry(groupS, "Seychelles", "+248");
        addCountry(groupS, "Sierra Leone", "+232");
        addCountry(groupS, "Singapore", "+65");
        addCountry(groupS, "Slovakia", "+421");
        addCountry(groupS, "Slovenia", "+386");
        addCountry(groupS, "Solomon Islands", "+677");
        addCountry(groupS, "Somalia", "+252");
        addCountry(groupS, "South Africa", "+27");
        addCountry(groupS, "South Korea", "+82");
        addCountry(groupS, "South Sudan", "+211");
        addCountry(groupS, "Spain", "+34");
        addCountry(groupS, "Sri Lanka", "+94");
        addCountry(groupS, "Sudan", "+249");
        addCountry(groupS, "Suriname", "+597");
        addCountry(groupS, "Sweden", "+46");
        addCountry(groupS, "Switzerland", "+41");
        addCountry(groupS, "Syria", "+963");
        countryGroups.add(groupS);

        ItemList groupT = new ItemList();
        groupT.setName("T");
        addCountry(groupT, "Taiwan", "+886");
        addCountry(groupT, "Tajikistan", "+992");
        addCountry(groupT, "Tanzania", "+255");
        addCountry(groupT, "Thailand", "+66");
        addCountry(groupT, "Togo", "+228");
        addCountry(groupT, "Tonga", "+676");
        addCountry(groupT, "Trinidad and Tobago", "+1 868");
        addCountry(groupT, "Tunisia", "+216");
        addCountry(groupT, "Turkey", "+90");
        addCountry(groupT, "Turkmenistan", "+993");
        addCountry(groupT, "Tuvalu", "+688");
        countryGroups.add(groupT);

        ItemList groupU = new ItemList();
        groupU.setName("U");
        addCountry(groupU, "Uganda", "+256");
        addCountry(groupU, "Ukraine", "+380");
        addCountry(groupU, "United Arab Emirates", "+971");
        addCountry(groupU, "United Kingdom", "+44");
        addCountry(groupU, "United States of America", "+1");
        addCountry(groupU, "Uruguay", "+598");
        addCountry(groupU, "Uzbekistan", "+998");
        countryGroups.add(groupU);

        ItemList groupV = new ItemList();
        groupV.setName("V");
        addCountry(groupV, "Vanuatu", "+678");
        addCountry(groupV, "Vatican City (Holy See)", "+379");
        addCountry(groupV, "Venezuela", "+58");
        addCountry(groupV, "Vietnam", "+84");
        countryGroups.add(groupV);

        ItemList groupY = new ItemList();
        groupY.setName("Y");
        addCountry(groupY, "Yemen", "+967");
        countryGroups.add(groupY);
        
        ItemList groupZ = new ItemList();
        groupZ.setName("Z");
        addCountry(groupZ, "Zambia", "+260");
        addCountry(groupZ, "Zimbabwe", "+263");
        countryGroups.add(groupZ);
    }


    /**
     * Static helper that wraps a name and phone code in a Country and appends it to the group, so
     * groups keep the order of the calls.
     */
    private static void addCountry(ItemList group, String name, String phoneCode) {
        group.addItem(new Country(name, phoneCode));
    }

    /**
     * Called after every selection and once at the end of onCreate, so a country passed in by the
     * caller enables OK at once. It needs okButton to be bound first.
     */
    private void updateOkButton(){
        if(selectedCountry != null) {
            okButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
            okButton.setEnabled(true);
        } else {
            okButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
            okButton.setEnabled(false);
        }
    }

    /**
     * Drawer callback for its back control. It closes without calling setResult, so the caller
     * receives Android's default RESULT_CANCELED and no "DATA" extra.
     */
    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        // Each exit path calls finish and then CryptoUtils.applyCloseTransition. Any new exit path should
        // keep that pairing.
        finish();
        CryptoUtils.applyCloseTransition(this);
    }

    /**
     * Only hides the keyboard, so the search field's keyboard does not stay over the opened
     * drawer.
     */
    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
    }

    /**
     * No notification state is shown on this screen, so the callback does nothing.
     */
    @Override
    public void onNotificationsUpdated() {}

    /**
     * Same steps as onBackClicked: hide the keyboard, finish without a result, then run the close
     * transition.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        finish();
        CryptoUtils.applyCloseTransition(this);
    }

    /**
     * Order matters here: the groups must exist before setGroups, okButton must be bound before
     * updateOkButton runs at the end, and the adapter is attached before the selection is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        // The extra is cast straight to Country, so the caller must put a Serializable Country
        // under "COUNTRY". Without it the screen starts with nothing selected and OK disabled.
        if(getIntent().hasExtra("COUNTRY")) {
            selectedCountry = (Country) getIntent().getSerializableExtra("COUNTRY");
        }

        loadCountries();

        okButton = findViewById(R.id.btnOk);

        countryList = findViewById(R.id.rvCountries);
        countryAdapter = new CityGroupAdapter(this);
        countryList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        countryList.setAdapter(countryAdapter);
        // The adapter is given the current selection before its groups, so an incoming country is
        // marked on first display.
        countryAdapter.setSelectedCity(selectedCountry);
        countryAdapter.setGroups(countryGroups);
        countryAdapter.setListener(new CityGroupAdapter.CitySelectListener() {
            @Override
            public void onCitySelected(Country city) {
                // The tapped country replaces any earlier choice. Only one country is held at a
                // time.
                selectedCountry = city;
                countryAdapter.setSelectedCity(selectedCountry);
                // A full refresh is used because the highlight can move between any two rows,
                // possibly in different groups.
                countryAdapter.notifyDataSetChanged();

                hideKeyboardFromFocus(SelectCountryActivity.this);

                updateOkButton();
            }
        });

        searchField = findViewById(R.id.etSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Example: typing "ge" rebuilds the groups, matches group "G" because "ge" starts with
            // "g", and keeps only names containing "ge", which are Georgia and Germany. Because
            // the test is contains and not startsWith, "ua" picks group U and shows Uruguay. Only
            // the group named by the query's first letter is ever searched.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuild the full list, since filtering replaces a group's items
                loadCountries();
                selectedGroup = null;
                filteredGroups = new ArrayList<>();

                // The field's current text is read rather than the s argument. Both hold the same
                // text during this callback.
                if (searchField.getText().toString().length() > 0) {
                    for (ItemList group : countryGroups) {
                        // Both sides are lowercased, so "G" and "g" pick the same group. A leading
                        // space or digit matches no group.
                        if (searchField.getText().toString().toLowerCase().startsWith(group.getName().toLowerCase())) {
                            Log.d(TAG, "onTextChanged1: " + group.getName());
                            Log.d(TAG, "onTextChanged2: " + searchField.getText().toString());
                            selectedGroup = group;
                            break;
                        }
                    }

                    // When no group name starts the query (for example a leading digit, "+", or
                    // "w", which has no group), the adapter is given the empty list and the method
                    // returns, so no matches are shown.
                    if(selectedGroup == null) {
                        countryAdapter.setGroups(filteredGroups);
                        return;
                    }

                    // A new list is made for each keystroke, so the list given to the previous
                    // group is not changed after the fact.
                    filteredCountries = new ArrayList<>();

                    Log.d(TAG, "onTextChanged3: " + searchField.getText().toString());

                    for(Country country : selectedGroup.getItems()) {
                        // Lowercased again for each country. The value does not change inside the
                        // loop.
                        String searchStr = searchField.getText().toString().toLowerCase();
                        if(country.getName().toLowerCase().contains(searchStr)) {
                            Log.d(TAG, "filtered country: " + country.getName());
                            filteredCountries.add(country);
                        }
                    }

                    Log.d(TAG, "filteredCountries1: " + filteredCountries.size());
                    // Always logs the item count of the first group (A), which is the filtered
                    // count only when the query starts with "a".
                    Log.d(TAG, "filteredCountries2: " + countryGroups.get(0).getItems().size());

                    // This replaces the matched group's items in countryGroups itself. That is why
                    // each keystroke reloads the list before filtering.
                    selectedGroup.setItems(filteredCountries);
                    filteredGroups.add(selectedGroup);

                    // The adapter now shows one group containing only the matches. It may be an
                    // empty group when no name in that letter contains the query.
                    countryAdapter.setGroups(filteredGroups);
                } else {
                    Log.d(TAG, "filtered no search text2: ");
                    countryAdapter.setGroups(countryGroups);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        // The close area finishes without setting a result, like the back paths.
        closeLayout = findViewById(R.id.llClose);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                CryptoUtils.applyCloseTransition(SelectCountryActivity.this);
            }
        });

        // The button is enabled only when selectedCountry is non-null, so a click always returns a
        // country under "DATA" with RESULT_OK before closing.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("DATA", selectedCountry);
                setResult(RESULT_OK, intent);
                finish();
                CryptoUtils.applyCloseTransition(SelectCountryActivity.this);
            }
        });

        // Sets the button's first state from whatever the "COUNTRY" extra supplied.
        updateOkButton();
    }

    /**
     * Only calls super. There is nothing to start or restore when the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Only calls super. The selection and filter state stay in the fields until the activity
     * finishes.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Shows a searchable, sectioned list of bill packages and returns the one the user picks. onCreate
 * reads the full product list and an optional preselected product from the launching intent, then
 * wires a RecyclerView adapter, a search box, a close control and a confirm button. groupPackages
 * buckets products by integer type codes 1 to 8 into titled sections. The search watcher rebuilds
 * those sections, keeping only products whose English name starts with the typed text. Confirm
 * puts the current selection back under the "DATA" extra with RESULT_OK and closes; the close
 * control, back press and back click close without setting a result.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.SpacingItemDecoration;

import app.adapters.CountryLetterAdapter2;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.model.ItemSection;
import app.model.Product;

import java.util.ArrayList;

public class SelectBillPackageActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private CustomFontButton confirmButton;
    private RecyclerView recyclerView;
    private CountryLetterAdapter2 adapter;
    private ArrayList<ItemSection> groupedPackages = new ArrayList<>();
    /**
     * Current choice, set from the "SELECTED_PACKAGE" extra or by a tap in the list; while null
     * the confirm button stays disabled.
     */
    private Product selectedPackage;
    private ItemSection selectedGroup = null;
    private CustomFontEditText searchEditText;
    ArrayList<ItemSection> filteredGroups = new ArrayList<>();
    ArrayList<Product> packageList = new ArrayList<>();
    /**
     * Full input list from the "DATA" extra, assigned only in onCreate; both the unfiltered
     * grouping and every search pass read from it.
     */
    private ArrayList<Product> allPackages = new ArrayList<>();
    private LinearLayout closeLayout;

    /**
     * Needs confirmButton to be assigned first, so onCreate calls this only after findViewById; a
     * preselected package from the intent therefore opens with the button already enabled.
     */
    private void updateConfirmButtonState() {
        if (selectedPackage != null) {
            confirmButton.setEnabled(true);
            confirmButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Scans allPackages once for each type code 1 to 8 and turns each non-empty bucket into a
     * section titled by a string resource, always in that fixed order. Products with any other
     * type are left out, and an empty input yields no sections. For example, types [3, 1, 3, 9]
     * give an electricity section with one product and a telephone section with two, and the type
     * 9 product is dropped.
     */
    private void groupPackages() {
        groupedPackages = new ArrayList<>();
        ArrayList<Product> packages = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 1) {
                packages.add(voiceProduct);
            }
        }
        if (packages.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.electricity), packages));
        }

        ArrayList<Product> packages1 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 2) {
                packages1.add(voiceProduct);
            }
        }
        if (packages1.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.water), packages1));
        }

        ArrayList<Product> packages2 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 3) {
                packages2.add(voiceProduct);
            }
        }
        if (packages2.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.telephone), packages2));
        }

        ArrayList<Product> packages3 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 4) {
                packages3.add(voiceProduct);
            }
        }
        if (packages3.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.broadband), packages3));
        }

        ArrayList<Product> packages4 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 5) {
                packages4.add(voiceProduct);
            }
        }
        if (packages4.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.tv), packages4));
        }

        ArrayList<Product> packages5 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 6) {
                packages5.add(voiceProduct);
            }
        }
        if (packages5.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.rider), packages5));
        }

        ArrayList<Product> packages6 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 7) {
                packages6.add(voiceProduct);
            }
        }
        if (packages6.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.postpaid), packages6));
        }

        ArrayList<Product> packages7 = new ArrayList<>();
        for (Product voiceProduct : allPackages) {
            if (voiceProduct.getType() == 8) {
                packages7.add(voiceProduct);
            }
        }
        if (packages7.size() > 0) {
            groupedPackages.add(new ItemSection(getString(R.string.insurance_company), packages7));
        }

        ArrayList<ItemSection> list = new ArrayList<>();
        list.addAll(groupedPackages);
        groupedPackages = list;
        // Requires adapter to be non-null, which is why onCreate runs this grouping only after the
        // adapter is built.
        adapter.setGroups(groupedPackages);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        // Closing here sets no result, so the caller receives Android's default cancelled result.
        CryptoUtils.closeActivity(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_bill_package);

        confirmButton = findViewById(R.id.btnOk);
        recyclerView = findViewById(R.id.rvCountries);

        // If the extra is absent, allPackages stays the empty list from its initializer, so the
        // size log below still works and no sections are built.
        if (getIntent().hasExtra("DATA")) {
            allPackages = (ArrayList<Product>) getIntent().getSerializableExtra("DATA");
        }
        if (getIntent().hasExtra("SELECTED_PACKAGE")) {
            selectedPackage = (Product) getIntent().getSerializableExtra("SELECTED_PACKAGE");
        }
        Log.d(TAG, "voicePackages1: " + allPackages.size());

        adapter = new CountryLetterAdapter2(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 16));

        // Set initial state
        adapter.setSelectedCountry(selectedPackage);
        // groupedPackages is still empty at this point; the real sections arrive from the
        // groupPackages call at the end of onCreate.
        adapter.setGroups(groupedPackages);

        adapter.setListener(new CountryLetterAdapter2.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(Product pkg) {
                // The tapped product becomes the value returned on confirm, replacing any
                // preselected one.
                selectedPackage = pkg;
                adapter.setSelectedCountry(selectedPackage);
                adapter.notifyDataSetChanged(); // Refresh to update selection
                hideKeyboardFromFocus(SelectBillPackageActivity.this);
                updateConfirmButtonState();
            }
        });

        searchEditText = findViewById(R.id.etSearch);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke first rebuilds the full grouping, so groupedPackages is current
                // for the empty-search branch below.
                groupPackages();
                selectedGroup = null;
                filteredGroups = new ArrayList<>();
                // An empty box restores all sections; otherwise only the matching products are
                // shown, grouped in the same type order as groupPackages.
                if (searchEditText.getText().toString().length() > 0) {
                    String searchText = searchEditText.getText().toString();
                    ArrayList<ItemSection> groupsList = new ArrayList<>();
                    Log.d(TAG, "onTextChanged2: " + searchEditText.getText().toString());

                    // Check and create sections if items match the search text
                    ArrayList<Product> packages = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        // Matching is a case-insensitive prefix test on the English name. For
                        // example, with "Alpha" (type 2), "Alps" (type 5) and "Beta" (type 2),
                        // typing "al" becomes "AL", giving a water section with Alpha and a tv
                        // section with Alps, while Beta is excluded.
                        if (voiceProduct.getType() == 1 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages.add(voiceProduct);
                        }
                    }
                    if (packages.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.electricity), packages);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages1 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 2 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages1.add(voiceProduct);
                        }
                    }
                    if (packages1.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.water), packages1);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages2 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 3 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages2.add(voiceProduct);
                        }
                    }
                    if (packages2.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.telephone), packages2);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages3 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 4 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages3.add(voiceProduct);
                        }
                    }
                    if (packages3.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.broadband), packages3);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages4 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 5 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages4.add(voiceProduct);
                        }
                    }
                    if (packages4.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.tv), packages4);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages5 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 6 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages5.add(voiceProduct);
                        }
                    }
                    if (packages5.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.rider), packages5);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages6 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 7 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages6.add(voiceProduct);
                        }
                    }
                    if (packages6.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.postpaid), packages6);
                        groupsList.add(section);
                    }

                    ArrayList<Product> packages7 = new ArrayList<>();
                    for (Product voiceProduct : allPackages) {
                        if (voiceProduct.getType() == 8 && voiceProduct.getNameEn().toUpperCase().startsWith(searchText.toUpperCase())) {
                            packages7.add(voiceProduct);
                        }
                    }
                    if (packages7.size() > 0) {
                        ItemSection section = new ItemSection(getString(R.string.insurance_company), packages7);
                        groupsList.add(section);
                    }

                    // When nothing matches, groupsList is empty and the list shows no sections.
                    adapter.clearGroups();
                    adapter.setGroups(groupsList);
                } else {
                    Log.d(TAG, "filtered no search text2: ");
                    adapter.setGroups(groupedPackages);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        closeLayout = findViewById(R.id.llClose);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CryptoUtils.closeActivity(SelectBillPackageActivity.this);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The button is enabled only when selectedPackage is non-null, so the result
                // carries the last tapped or preselected product, under the same "DATA" key the
                // list arrived with.
                intent.putExtra("DATA", selectedPackage);
                // RESULT_OK is set only on this path; every other way of leaving the screen
                // returns without a result.
                setResult(RESULT_OK, intent);
                CryptoUtils.closeActivity(SelectBillPackageActivity.this);
            }
        });

        groupPackages();
        updateConfirmButtonState();
    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration is paired with unregister in onStop, and any exception it throws is
            // swallowed so the activity still starts.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {

    }

    @Override
    public void onBackClicked() {
        // Behaves like the system back press: hides the keyboard and closes without setting a
        // result.
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }
}

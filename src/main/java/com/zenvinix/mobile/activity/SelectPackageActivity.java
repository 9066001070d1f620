/*
 * Lets the user pick a top-up package from voice and data lists passed in the launching intent, or
 * type a custom amount, and returns the choice to the caller as an activity result. The list is
 * shown through CountryLetterAdapter3 as two category groups, rebuilt from the full lists on every
 * search keystroke and then narrowed by label prefix. Package selection and the amount field
 * exclude each other: typing an amount clears the selected package, and emptying the field
 * restores the last package picked from the list. Every change goes through updateConfirmButton,
 * which runs validateAmount to decide whether the confirm button is enabled.
 */
package com.zenvinix.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.CountryLetterAdapter3;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.model.CategoryGroup;
import app.model.ItemInfo;

import java.util.ArrayList;
import java.util.Locale;

public class SelectPackageActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private LinearLayout closeLayout;
    private CustomFontEditText searchEditText;
    private CountryLetterAdapter3 packageAdapter;
    private RecyclerView packageRecyclerView;
    /**
     * Package that confirm will return; null means the typed custom amount is returned instead.
     */
    private ItemInfo selectedPackage;
    private CustomFontButton confirmButton;
    private TextInputLayout amountLayout;
    private LinearLayout errorLayout;
    /**
     * Last package picked from the list or passed in, kept so that emptying the amount field can
     * reselect it.
     */
    private ItemInfo initialPackage;
    private CustomFontTextView notFoundTextView;
    /**
     * Full voice and data groups as last built by buildPackageGroups, replaced on every call.
     */
    private ArrayList<CategoryGroup> packageGroups = new ArrayList<>();
    private CategoryGroup selectedGroup = null;
    ArrayList<CategoryGroup> searchGroups = new ArrayList<>();
    /**
     * Amount strings here are in hundredths: validation and the prefill both divide them by 100
     * before comparing or showing.
     */
    private ArrayList<ItemInfo> voicePackages = new ArrayList<>();
    private ArrayList<ItemInfo> dataPackages = new ArrayList<>();

    @Override
    public void onNotificationsUpdated() {
    }

    /**
     * Back behaves like the close button and the drawer back action: hide the keyboard, then close
     * through CryptoUtils.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_topup_package);

        notFoundTextView = findViewById(R.id.tvDidntFindPackage);
        notFoundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(SelectPackageActivity.this);
                shareViaWhatsApp(getString(R.string.please_add_the_package));
            }
        });

        errorLayout = findViewById(R.id.llError1);
        amountLayout = findViewById(R.id.tilEtAmount);
        confirmButton = findViewById(R.id.btnOk);
        packageRecyclerView = findViewById(R.id.rvCountries);

        // A package id of -1 marks a custom amount from an earlier confirm; it only prefills the
        // amount field, so no package is selected. Any other id becomes both the current and the
        // initial selection.
        if (getIntent().hasExtra("PACKAGE")) {
            ItemInfo packageInfo = (ItemInfo) getIntent().getSerializableExtra("PACKAGE");
            if (packageInfo != null) {
                if (packageInfo.getOrder() == -1) {
                    // Converts hundredths back to whole units, e.g. "15000" becomes 150.0 and
                    // prints as "150". The amount watcher is attached further down, so this
                    // setText does not clear the selection or touch the adapter, which does not
                    // exist yet.
                    amountLayout.getEditText().setText(String.format(Locale.ENGLISH, "%.0f",Double.parseDouble(packageInfo.getKey()) / 100));
                } else {
                    selectedPackage = (ItemInfo) getIntent().getSerializableExtra("PACKAGE");
                    initialPackage = (ItemInfo) getIntent().getSerializableExtra("PACKAGE");
                }
            }
        }

        // When an extra is absent the field keeps its empty list, so the size logging and the
        // loops below never see null.
        if (getIntent().hasExtra("VOICE")) {
            voicePackages = (ArrayList<ItemInfo>) getIntent().getSerializableExtra("VOICE");
        }

        if (getIntent().hasExtra("DATA")) {
            dataPackages = (ArrayList<ItemInfo>) getIntent().getSerializableExtra("DATA");
        }

        Log.d(TAG, "voicePackages1: " + voicePackages.size());
        Log.d(TAG, "voicePackages2: " + dataPackages.size());

        packageAdapter = new CountryLetterAdapter3(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        packageRecyclerView.setLayoutManager(linearLayoutManager);
        packageRecyclerView.setAdapter(packageAdapter);
        packageRecyclerView.setNestedScrollingEnabled(false);
        packageRecyclerView.addItemDecoration(new com.zenvinix.mobile.custom.SpacingItemDecoration(this, 16));

        // packageGroups is still empty here; buildPackageGroups at the end of onCreate fills the
        // adapter.
        packageAdapter.setSelectedCountry(selectedPackage);
        packageAdapter.setLetters(packageGroups);
        packageAdapter.setListener(new CountryLetterAdapter3.CountryClickListener() {
            @Override
            public void onCountrySelected(ItemInfo selected) {
                // Emptying the amount fires the amount watcher, which briefly restores the old
                // initialPackage; the next two lines then overwrite both fields with the new pick.
                amountLayout.getEditText().setText("");
                selectedPackage = selected;
                initialPackage = selected;
                packageAdapter.setSelectedCountry(selectedPackage);
                packageAdapter.notifyDataSetChanged();
                hideKeyboardFromFocus(SelectPackageActivity.this);
                updateConfirmButton();
            }
        });

        /**
         * Search field
         */
        searchEditText = findViewById(R.id.etSearch);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilding first resets the adapter to the full lists, so an empty query shows
                // everything and a non-empty one is filtered from the full lists rather than the
                // previous result.
                buildPackageGroups();
                selectedGroup = null;
                searchGroups = new ArrayList<>();
                Log.d(TAG, "onTextChanged1: " + searchEditText.getText().toString());
                if (searchEditText.getText().toString().length() > 0) {
                    Log.d(TAG, "onTextChanged2: " + searchEditText.getText().toString());

                    // These locals shadow the fields; the loops read the full lists through
                    // SelectPackageActivity.this.
                    ArrayList<ItemInfo> voicePackages = new ArrayList<>();
                    ArrayList<ItemInfo> dataPackages = new ArrayList<>();

                    for (ItemInfo packageInfo : SelectPackageActivity.this.voicePackages) {
                        // Matches a case-sensitive label prefix, e.g. query "1" keeps labels "100"
                        // and "1GB" but not "Day 1".
                        if (packageInfo.getTitle().startsWith(searchEditText.getText().toString())) {
                            voicePackages.add(packageInfo);
                        }
                    }

                    for (ItemInfo packageInfo : SelectPackageActivity.this.dataPackages) {
                        if (packageInfo.getTitle().startsWith(searchEditText.getText().toString())) {
                            dataPackages.add(packageInfo);
                        }
                    }

                    ArrayList<CategoryGroup> groups = new ArrayList<>();

                    // Both groups are always added, even when a filtered list is empty, so the two
                    // headers stay visible.
                    groups.add(new CategoryGroup(getString(R.string.voice) + " (" + getString(R.string.lkr) + ")", voicePackages));
                    groups.add(new CategoryGroup(getString(R.string.data) + " (" + getString(R.string.lkr) + ")", dataPackages));

                    packageAdapter.clearLetters();
                    packageAdapter.setLetters(groups);

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        closeLayout = findViewById(R.id.llClose);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CryptoUtils.closeActivity(SelectPackageActivity.this);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();

                // With no package selected, a synthetic ItemInfo with id -1 carries the typed
                // amount; that id is what the prefill branch in onCreate checks on the next
                // launch.
                ItemInfo packageInfo;
                if (selectedPackage != null) {
                    packageInfo = selectedPackage;
                } else {
                    packageInfo = new ItemInfo();
                    packageInfo.setOrder(-1);
                    packageInfo.setTitle(getString(R.string.custom));
                    packageInfo.setSubtitle(getString(R.string.custom));
                    packageInfo.setHint(getString(R.string.custom));
                    // Appends "00" to store the amount in hundredths, e.g. "150" becomes "15000",
                    // matching the division by 100 used in the prefill and in validateAmount.
                    packageInfo.setKey(amountLayout.getEditText().getText().toString() + "00");
                    packageInfo.setNote("2");
                }
                // Returned under the key "DATA", the same key the launching intent uses for the
                // data package list.
                returnIntent.putExtra("DATA", packageInfo);

                setResult(RESULT_OK, returnIntent);
                finish();
                CryptoUtils.closeActivity(SelectPackageActivity.this);
            }
        });

        amountLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A non-empty amount always wins over a list selection; an empty field falls back
                // to initialPackage, which may itself be null.
                if (amountLayout.getEditText().getText().toString().length() > 0) {
                    selectedPackage = null;
                    packageAdapter.setSelectedCountry(selectedPackage);
                } else {
                    selectedPackage = initialPackage;
                    packageAdapter.setSelectedCountry(selectedPackage);
                }
                packageAdapter.notifyDataSetChanged();
                updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Runs on both gaining and losing focus and only shows or clears the error; the boolean
        // result is ignored here.
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateAmount(amountLayout);
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // DONE rechecks the button; returning false leaves the action unconsumed so the
                // default editor handling still runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        updateConfirmButton();
                        return false;
                    default:
                        return false;
                }
            }
        });

        buildPackageGroups();

        updateConfirmButton();
    }

    /**
     * Returns true only for a parsable amount that is at most 25000 and either equals some package
     * amount divided by 100 or is strictly greater than the stored minimum. It also shows or
     * clears the field error as a side effect, so each call updates the screen. Any layout other
     * than amountLayout skips validation and returns true.
     */
    private boolean validateAmount(TextInputLayout textInputLayout) {
        if (textInputLayout == amountLayout) {
            if (amountLayout.getEditText().getText().toString().length() > 0) {
                EditText editText = amountLayout.getEditText();
                if (editText.getText() != null && editText.getText().length() > 0) {
                    double topUpAmount = Double.parseDouble(editText.getText().toString());

                    SharedPreferences sharedPref = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

                    // The minimum is read from shared preferences on each call, defaulting to "50"
                    // when no value is stored.
                    int minAmount = Integer.parseInt(sharedPref.getString(AppConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC, "50"));

                    boolean valid = false;

                    // Exact matches against package amounts allow values below the minimum, e.g.
                    // 40 passes when some package amount is "4000".
                    for (ItemInfo packageInfo : this.dataPackages) {
                        if (topUpAmount == Double.parseDouble(packageInfo.getKey()) / 100) {
                            valid = true;
                        }
                    }

                    for (ItemInfo packageInfo : this.voicePackages) {
                        if (topUpAmount == Double.parseDouble(packageInfo.getKey()) / 100) {
                            valid = true;
                        }
                    }

                    // The comparison is strict, so with the default minimum 50 an amount of
                    // exactly 50 passes only if it matches a package.
                    if (!valid && topUpAmount > minAmount) {
                        valid = true;
                    }
                    if (valid) {
                        // Upper bound applies to both package matches and free amounts, e.g. 30000
                        // shows the maximum-allowed error and returns false.
                        if (topUpAmount <= 25000.00) {
                            CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
                        } else {
                            CryptoUtils.showFieldError(textInputLayout,
                                    getString(R.string.max_allowed_is_25000), errorLayout, this);
                            return false;
                        }

                    } else {
                        CryptoUtils.showFieldError(textInputLayout,
                                getString(R.string.invalid_amount), errorLayout, this);
                        return false;
                    }
                } else {
                    CryptoUtils.showFieldError(textInputLayout,
                            getString(R.string.invalid_amount), errorLayout, this);
                }
                CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
                return true;
            } else {
                // An empty field clears the error but still returns false, so the button then
                // depends only on a selected package.
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(textInputLayout,
                            getString(R.string.invalid_amount),
                            errorLayout, this);
                    return false;
                }
            }
        }

        return true;
    }

    private void updateConfirmButton() {
        // validateAmount is called first and always, so the error display refreshes even when a
        // package is already selected.
        if (validateAmount(amountLayout) || selectedPackage != null) {
            confirmButton.setEnabled(true);
            confirmButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Wraps the current voice and data field lists, not copies of their elements, in two labelled
     * groups and hands them to the adapter. The group titles repeat the ones built in the search
     * filter, so both views look the same.
     */
    private void buildPackageGroups() {
        packageGroups = new ArrayList<>();

        packageGroups.add(new CategoryGroup(getString(R.string.voice) + " (" + getString(R.string.lkr) + ")", voicePackages));
        packageGroups.add(new CategoryGroup(getString(R.string.data) + " (" + getString(R.string.lkr) + ")", dataPackages));

        ArrayList<CategoryGroup> letters = new ArrayList<>();
        letters.addAll(packageGroups);

        packageGroups = letters;

        packageAdapter.setLetters(packageGroups);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any Throwable from this call is caught and dropped, so onStart always completes.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ex) {
            /* registration errors are ignored */
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unlike onStart, this call is not wrapped, so an exception here propagates out of onStop.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    /**
     * The drawer click only hides the keyboard; it does not close the screen.
     */
    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
    }
}

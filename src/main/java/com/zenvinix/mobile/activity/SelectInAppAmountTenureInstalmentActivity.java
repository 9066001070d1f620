/*
 * Lets the user pick an amount, a tenure and an instalment plan from lists passed in as
 * Serializable extras, with any earlier choices preselected. It returns the three choices under
 * AMOUNT, TENURE and INSTALMENT with RESULT_OK. Each list is a flexbox RecyclerView whose listener
 * stores the pick, marks it in its adapter and redraws it. The instalment list shows only the
 * selected tenure's options: choosing a tenure replaces that list and preselects its first option,
 * or none. The OK button is enabled only while an amount is selected, so tenure and instalment may
 * still be null in the result.
 */
package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AmountAdapter;
import app.adapters.CategoryAdapter;
import app.adapters.CountryAdapter;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.model.DisplayItem;
import app.model.LoanPlan;
import app.model.TierRate;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SelectInAppAmountTenureInstalmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private LinearLayout closeButton;
    private RecyclerView tenuresRecycler, instalmentsRecycler;
    private CustomFontButton okButton;
    private CountryAdapter instalmentAdapter;
    private CategoryAdapter tenureAdapter;

    private AmountAdapter amountAdapter;
    private RecyclerView amountsRecycler;

    /**
     * These stay empty unless the matching extra is present, which keeps the size logs and the
     * adapters from reading a null list.
     */
    private ArrayList<TierRate> amounts = new ArrayList<>();
    private ArrayList<DisplayItem> tenures = new ArrayList<>();
    private ArrayList<LoanPlan> instalments = new ArrayList<>();

    /**
     * Each selection starts null unless its SELECTED_ extra carries it, and may stay null until
     * the user picks one.
     */
    private TierRate selectedAmount;
    private DisplayItem selectedTenure;
    private LoanPlan selectedInstalment;

    /**
     * Only the amount decides the button state. A missing tenure or instalment still allows OK.
     */
    private void updateOkButton() {
        if (selectedAmount != null) {
            okButton.setEnabled(true);
            okButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            okButton.setEnabled(false);
            okButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onNotificationsUpdated() {
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_in_app_amount_tenure_instalment);

        instalmentsRecycler = (RecyclerView) findViewById(R.id.rvInstalments);
        tenuresRecycler = findViewById(R.id.rvTenures);
        okButton = findViewById(R.id.btnOk);
        amountsRecycler = findViewById(R.id.rvAmounts);

        // Lists and selections are replaced only when their extra is present, so the defaults
        // above hold otherwise.
        if (getIntent().hasExtra("AMOUNTS")) {
            amounts = (ArrayList<TierRate>) getIntent().getSerializableExtra("AMOUNTS");
        }

        if (getIntent().hasExtra("TENURES")) {
            tenures = (ArrayList<DisplayItem>) getIntent().getSerializableExtra("TENURES");
        }

        if (getIntent().hasExtra("INSTALMENTS")) {
            instalments = (ArrayList<LoanPlan>) getIntent().getSerializableExtra("INSTALMENTS");
        }

        if (getIntent().hasExtra("SELECTED_AMOUNT")) {
            selectedAmount = (TierRate) getIntent().getSerializableExtra("SELECTED_AMOUNT");
        }

        if (getIntent().hasExtra("SELECTED_TENURE")) {
            selectedTenure = (DisplayItem) getIntent().getSerializableExtra("SELECTED_TENURE");
        }

        if (getIntent().hasExtra("SELECTED_INSTALMENT")) {
            selectedInstalment = (LoanPlan) getIntent().getSerializableExtra("SELECTED_INSTALMENT");
        }

        Log.d(TAG, "availableInstallments1: " + amounts.size());
        Log.d(TAG, "inAppCreditTenures1: " + tenures.size());
        Log.d(TAG, "availableInstallments1: " + instalments.size());

        // Tenures are set up before instalments. setupInstalmentList reads selectedTenure's
        // options, so a tenure must be selected by then. The tenure listener uses
        // instalmentAdapter, which exists by the time any click is handled after onCreate.
        setupAmountList();
        setupTenureList();
        setupInstalmentList();

        closeButton = findViewById(R.id.llClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CryptoUtils.closeActivity(SelectInAppAmountTenureInstalmentActivity.this);
            }
        });

        // The selections go back exactly as they stand, nulls included, and the screen then
        // closes.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("AMOUNT", selectedAmount);
                resultIntent.putExtra("TENURE", selectedTenure);
                resultIntent.putExtra("INSTALMENT", selectedInstalment);
                setResult(Activity.RESULT_OK, resultIntent);
                CryptoUtils.closeActivity(SelectInAppAmountTenureInstalmentActivity.this);
            }
        });

        // Sets the first button state from any preselected amount.
        updateOkButton();
    }

    private void setupAmountList() {
        // All three lists use this layout: items placed in a row, starting from the leading edge.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        amountAdapter = new AmountAdapter(this);
        amountsRecycler.setLayoutManager(layoutManager);
        amountsRecycler.setAdapter(amountAdapter);

        amountAdapter.setSelectedCountry(selectedAmount);
        amountAdapter.setCountries(amounts);
        // A pick stores the amount, marks it in the adapter and redraws the whole list, then
        // refreshes the OK button.
        amountAdapter.setListener(new AmountAdapter.AmountSelectListener() {
            @Override
            public void onCountrySelected(TierRate amount) {
                selectedAmount = amount;
                amountAdapter.setSelectedCountry(selectedAmount);
                amountAdapter.notifyDataSetChanged();
                updateOkButton();
            }
        });
    }

    private void setupInstalmentList() {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        instalmentAdapter = new CountryAdapter(this);
        instalmentsRecycler.setLayoutManager(layoutManager);
        instalmentsRecycler.setAdapter(instalmentAdapter);

        instalmentAdapter.setSelectedCountry(selectedInstalment);
        // Starts with the options of the preselected tenure, so the SELECTED_TENURE extra must be
        // present or this call fails on null.
        instalmentAdapter.setCountries(selectedTenure.getOptions());
        instalmentAdapter.setListener(new CountryAdapter.CountrySelectListener() {
            @Override
            public void onCountrySelected(LoanPlan item) {
                selectedInstalment = item;
                instalmentAdapter.setSelectedCountry(selectedInstalment);
                instalmentAdapter.notifyDataSetChanged();

                updateOkButton();
            }
        });
    }

    private void setupTenureList() {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        tenureAdapter = new CategoryAdapter(this, preferences);
        tenuresRecycler.setLayoutManager(layoutManager);
        tenuresRecycler.setAdapter(tenureAdapter);

        tenureAdapter.setSelectedCategory(selectedTenure);
        tenureAdapter.setCategories(tenures);
        tenureAdapter.setListener(new CategoryAdapter.CategorySelectListener() {
            @Override
            public void onCategoryClick(DisplayItem categoryItem) {
                selectedTenure = categoryItem;
                tenureAdapter.setSelectedCategory(selectedTenure);
                tenureAdapter.notifyDataSetChanged();

                // Changing tenure resets the instalment. For example, a tenure with options [A, B]
                // selects A, while one with no options leaves no instalment selected.
                if (selectedTenure.getOptions().size() > 0) {
                    selectedInstalment = selectedTenure.getOptions().get(0);
                } else {
                    selectedInstalment = null;
                }
                instalmentAdapter.setSelectedCountry(selectedInstalment);
                // The instalment list now shows only the new tenure's options, with the reset
                // choice marked.
                instalmentAdapter.setCountries(selectedTenure.getOptions());

                updateOkButton();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Any failure to register is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the register in onStart, so events reach this screen only while it is
        // started.
        EventBus.getDefault().unregister(this);
    }
}

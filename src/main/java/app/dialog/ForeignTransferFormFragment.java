/*
 * Runs the form for a foreign money transfer. It checks the beneficiary name, account number,
 * bank, amount and mobile number, and shows the fee and the converted amount, along with a paged
 * list of saved favourites. The host creates it with newInstance, and onCreate unpacks that
 * bundle. The host must also call setters such as setBankList, setExchangeRate, setHasRate,
 * setBankCode and setPrefillJson before the view is created, because onViewCreated reads them
 * once. All checks go through validateField, and for the amount that can start a fee request; the
 * fee and favourites results arrive in the @Subscribe handlers, which then refresh the summary or
 * the list. updateSubmitState passes overall validity to whichever host activity addNewAccountMode
 * selects.
 */
package app.dialog;

import app.adapters.AutoCompleteAdapter;
import app.adapters.FavoriteAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.JsonArrayEntry;
import app.events.TextValue;
import app.events.ValueAmountB;
import app.jobs.DeleteForeignFavouritesJob;
import app.jobs.FeeJob;
import app.jobs.ForeignMtFavouritesJob;
import app.model.Bank;
import app.model.PaymentCard;
import app.model.TransferAccount;
import app.model.TransferFee;
import app.text.SpacingTextWatcher;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.AddNewForeignFundTransferAccountActivity;
import com.zenvinix.mobile.activity.ForeignFundTransferActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be ForeignFundTransferActivity, or
 * AddNewForeignFundTransferAccountActivity when addNewAccountMode is set, because
 * updateSubmitState casts getActivity() to one of them.
 */
public class ForeignTransferFormFragment extends AppBaseFragment {

    public TextInputLayout requestersNoteInput;
    public LinearLayout requestersNoteLayout;
    public LinearLayout error8Layout;

    /**
     * newInstance writes the arguments under these keys and onCreate reads them back, so both must
     * use the same constant for each value.
     */
    private static final String ARG_ID = "param0";
    private static final String ARG_NAME = "param1";
    private static final String ARG_ACCOUNT_NUMBER = "param2";
    private static final String ARG_BANK = "param3";
    private static final String ARG_AMOUNT = "param4";
    private static final String ARG_MOBILE_NUMBER = "param5";
    private static final String ARG_NOTE = "param6";
    private static final String ARG_CURRENCY_CODE = "param7";

    private static final String TAG = "ForeignTransferFormFragment";
    private static final String ARG_SELECTED_CARD = "param9";
    /**
     * Holds the service fee passed in by the host; onCreate copies it into serviceFee, which is
     * used as the fee whenever hasRate is true.
     */
    private static final String ARG_FAILED_TRANSFER_SERVICE_FEE = "param10";
    private LinearLayout favouritesLayout;
    private LinearLayout lkrAmountLayout, exchangeRateFeesLayout, bankLayout, recipientMobileLayout, accountNameContainer, accountNameLayout;
    private RelativeLayout totalConvertLayout;
    private CustomFontTextView totalToConvertText;
    private CustomFontTextView exchangeRateText;
    private CustomFontTextView conversionRateText;
    private CustomFontEditText lkrAmountEdit;
    public LinearLayout feeLayout;
    private CustomFontTextView usdLabel;
    public TextInputLayout nameLayoutInput, accountNumberLayout;
    public LinearLayout nameErrorLayout, accountNumberErrorLayout;
    public TextInputLayout nameLayout, amountLayout, noteLayout, mobileNumberLayout;
    public LinearLayout bankErrorLayout, amountErrorLayout, noteErrorLayout, mobileErrorLayout;
    public CustomFontTextView feeValueText, maxTransferText;
    private RecyclerView favouritesRecycler;
    private CustomFontTextView emptyFavouritesText;
    private RelativeLayout removeFavouritesLayout;
    private CustomFontButton confirmButton, cancelButton;
    private FavoriteAdapter favouritesAdapter;
    private LinearLayoutManager layoutManager;
    private CustomFontTextView convertedAmountText;
    /**
     * Values from the arguments bundle, written into the fields once in onViewCreated.
     */
    private String beneficiaryName, accountNumber;
    private Bank preselectedBank;
    private double presetAmount;
    private String presetMobileNumber, presetNote, currencyCode;

    private PaymentCard selectedCard;
    /**
     * Used as feeAmount when hasRate is true, in place of a fee fetched from the server.
     */
    private double serviceFee;

    // Transfer amount limits
    double maxAmount = 950.00;
    /**
     * These starting values are replaced in onViewCreated by the stored preference limits, whose
     * defaults there are 50 and 500.
     */
    double minAmount = 50.00;
    /**
     * Read only in onViewCreated, where it disables the amount field, so it must be set before the
     * view is created.
     */
    boolean amountLocked = false;
    public int transferId;
    private int selectedIndex;
    public Bank selectedBank;
    /**
     * favouriteJson supplies the id that the confirm button sends for removal; prefillJson holds
     * beneficiary details to fill in and is set to null once applyPrefill has used them.
     */
    private JSONObject favouriteJson = null,

    prefillJson = null ;

    /**
     * currentPage is the favourites page last asked for. favouritesLoading is cleared when a
     * favourites response arrives, and paging moves on only while it is false.
     * showingMobileFavourites becomes true once a page comes back with fewer than ten items, which
     * stops further paging.
     */
    private int currentPage = 0;
    private boolean favouritesLoading = true;
    private boolean showingMobileFavourites = false;
    /**
     * exchangeRate turns the amount into the local amount. feeAmount is the fee last received, or
     * serviceFee. lastAmount is the amount last checked, so an unchanged amount does not request
     * the fee again.
     */
    private double exchangeRate = 0.00,
            feeAmount = 0.00, lastAmount = 0.00;
    private ArrayList<TransferFee> feeList = new ArrayList<>();
    private ArrayList<Bank> bankList = new ArrayList<>();
    /**
     * The amount field as text, or "0" when the field is empty. updateSummary parses it, so it
     * must always hold a number.
     */
    public String amountText = "0";
    public String bankCode = "";
    /**
     * When true, an offered rate applies: the fee comes from serviceFee and not from FeeJob, and
     * bankCode picks the bank.
     */
    public boolean hasRate = false;
    private boolean detailsHidden = false;
    private boolean addNewAccountMode = false;
    public boolean prefilled = false;

    /*
     * Pending transfers
     */
    private ArrayList<TransferAccount> pendingTransfers;

    /**
     * Starts the delete job only when isLoadingEnabled allows it, and shows a progress indicator
     * until onRemoveBillFavouriteWebJobCompletedEvent hides it. Otherwise it shows the
     * no-connection message under the favourites list.
     */
    private void removeFavourite(int id) {

        if (isLoadingEnabled()) {
            showProgress();
            jobManager.addJobInBackground(new DeleteForeignFavouritesJob(id));

        } else {

            showSnackbar(favouritesRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requests one page of favourites; the result arrives in
     * onGetForeignMTFavouritesWebJobCompletedEvent. When isLoadingEnabled is false nothing is sent
     * and favouritesLoading keeps its value.
     */
    private void loadFavourites(int page) {
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new ForeignMtFavouritesJob(page));
        }
    }

    /**
     * Sets up the phone field's spacing watcher, keyboard type, hint and length limit. Twelve
     * characters fit ten digits plus the two spaces in the "xxx xxx xxxx" pattern, and
     * validateField removes the spaces before it checks the number.
     */
    private void setupInputListeners() {
        // Mobile number
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        // Field validations
        nameLayoutInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(nameLayoutInput);
            }
        });
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(accountNumberLayout);
            }
        });
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(amountLayout);
            }
        });

         // On the Done key these editor listeners recheck the whole form. They return false, so
         // the action is not consumed and the keyboard's normal handling still runs.
         nameLayoutInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         if (actionId == EditorInfo.IME_ACTION_DONE) {
         updateSubmitState();
         }
         return false;
         }
         });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         if (actionId == EditorInfo.IME_ACTION_DONE) {
         updateSubmitState();
         }
         return false;
         }
         });

        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         if (actionId == EditorInfo.IME_ACTION_DONE) {
         updateSubmitState();
         }
         return false;
         }
         });
    }

    /**
     * Builds a horizontal list, resets paging to page 0 and asks for the first page.
     * favouritesLoading starts true, so scrolling cannot request a second page before the first
     * reply comes back.
     */
    private void setupFavouritesList() {
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        currentPage = 0;
        favouritesLoading = true;
        favouritesRecycler.setLayoutManager(layoutManager);
        favouritesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When the list can no longer scroll right, the next page is requested, but only
                // if the last reply did not end paging and a reply has arrived since setup.
                if (!favouritesRecycler.canScrollHorizontally(1)) {
                    // Reached the end of the list, load the next page
                    if (showingMobileFavourites == false) {
                        if (favouritesLoading == false) {
                            favouritesLoading = true;
                            currentPage++;
                            loadFavourites(currentPage);
                        }
                    }
                }
            }
        });
        favouritesAdapter = new FavoriteAdapter(getActivity());
        favouritesRecycler.setAdapter(favouritesAdapter);
        loadFavourites(currentPage);
    }

    /**
     * Fills the name, account number and mobile fields from prefillJson and picks the bank whose
     * code matches beneficiaryBankCode, ignoring case. getString throws when a key is missing, and
     * the catch then ends the prefill early: prefilled stays false and prefillJson is not cleared.
     */
    private void applyPrefill() {
        try {
            if (prefillJson != null) {
                String name = prefillJson.getString("beneficiaryAccountName");
                String accountNumber = prefillJson.getString("beneficiaryAccountNumber");
                String mobileNumber = prefillJson.getString("mobileNumber");
                String bankCode = prefillJson.getString("beneficiaryBankCode");
                nameLayoutInput.getEditText().setText(name);
                accountNumberLayout.getEditText().setText(accountNumber);
                mobileNumberLayout.getEditText().setText(mobileNumber);
                for (Bank bank : bankList) {
                    if (bank.getBankCode().equalsIgnoreCase(bankCode)) {
                        selectedBank = bank;
                        nameLayout.getEditText().setText(selectedBank.getBankName());
                        break;
                    }
                }
                // Clearing prefillJson makes the prefill happen only once; it also means
                // selectPresetBank must run before this method, because it reads productId from
                // the same object.
                prefilled = true;
                prefillJson = null;
                updateSubmitState();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Connects the bank list to the bank field's drop-down, then picks a bank in three passes,
     * each able to override the last: the preset bank, the prefilled bank code, and finally the
     * bankCode of the offered rate when hasRate is set.
     */
    private void setupBankSelector() {

        AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(getActivity(), R.layout.activity_main, R.id.tvTextView, bankList);
        AutoCompleteTextView autocompleteTextView = (AutoCompleteTextView) nameLayout.getEditText();
        autocompleteTextView.setAdapter(autoCompleteAdapter);
        autocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedBank = (Bank) parent.getItemAtPosition(position);
                nameLayout.getEditText().setText(selectedBank.getBankName());
                updateSubmitState();
            }
        });
        // A threshold of one makes suggestions appear after the first character typed.
        autocompleteTextView.setThreshold(1);
        selectPresetBank();
        applyPrefill();
        if (hasRate) {
            for (Bank bank : bankList) {
                if (bank.getBankCode().equalsIgnoreCase( bankCode)) {
                    selectedBank = bank;
                    nameLayout.getEditText().setText(selectedBank.getBankName());
                    break;
                }
            }
        }
        updateSubmitState();
    }

    /**
     * Showing the remove panel waits 170 milliseconds before it swaps the list for the panel,
     * while going back to the list happens at once.
     */
    private void toggleFavouritesView(boolean show) {
        if (show) {
            // Show the remove panel after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    favouritesRecycler.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            // Show the favourites list
            favouritesRecycler.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For example, with amountText "100", feeAmount 2.5 and exchangeRate 300, the fee reads
     * "2.500" and the total to convert reads "97.500", both after the currency code. The local
     * amount is (100 - 2.5) * 300 = 29250, formatted by CryptoUtils.formatAmount.
     */
    private void updateSummary() {
        // Check the fee
        if ((selectedCard != null || hasRate) && Double.parseDouble(amountText) > 0.00) {
            feeLayout.setVisibility(View.VISIBLE);
            totalConvertLayout.setVisibility(View.VISIBLE);
            feeValueText.setText(currencyCode + " " + String.format(Locale.ENGLISH, "%.3f", feeAmount));
            totalToConvertText.setText(currencyCode + " " + String.format(Locale.ENGLISH, "%.3f", (Double.parseDouble(amountText) - feeAmount)));
            lkrAmountEdit.setText(CryptoUtils.formatAmount((Double.parseDouble(amountText) - feeAmount) * exchangeRate));
        } else {
            showZeroSummary();
        }

        // Converted amount
        convertedAmountText.setText("= " + getString(R.string.lkr) + " " + CryptoUtils.formatAmount(Double.parseDouble(amountText) * exchangeRate));
        convertedAmountText.setVisibility(View.GONE);
    }

    /**
     * Shows the fee rows with zero values, not hidden, so the layout looks the same for an amount
     * outside the limits.
     */
    private void showZeroSummary() {
        feeLayout.setVisibility(View.VISIBLE);
        totalConvertLayout.setVisibility(View.VISIBLE);
        feeValueText.setText(currencyCode + " 0.00");
        totalToConvertText.setText(currencyCode + " 0.00");
        lkrAmountEdit.setText("0");
    }

    /**
     * Every field is checked before the results are combined, so each one shows or clears its
     * error even when an earlier field has already failed. noteLayout matches no branch in
     * validateField, so it always passes.
     */
    private boolean isFormValid() {
        boolean isAccountNumberValid = validateField(accountNumberLayout);
        boolean isAccountNameValid = validateField(nameLayoutInput);
        boolean isAmountValid = validateField(amountLayout);
        boolean isNameValid = validateField(nameLayout);
        boolean isNoteValid = validateField(noteLayout);
        boolean isMobileNumberValid = validateField(mobileNumberLayout);

        return isNameValid && isAccountNumberValid && isAmountValid && isNoteValid && selectedBank != null && isAccountNameValid && isMobileNumberValid;
    }

    /**
     * Checks one field, shows or clears its error view, and returns whether it is valid. An empty
     * field fails without any message, so a blank form shows no errors. The amount branch also
     * updates amountText and may request the fee.
     */
    private boolean validateField(TextInputLayout field) {
        LinearLayout errorView = null;
        if (field == nameLayoutInput) {
            // A name must have 4 to 49 characters: "Anne" passes, while "Ann" or any 50-character
            // name fails.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 50) {
                errorView = nameErrorLayout;
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, errorView, getActivity());
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), errorView, getActivity());
                }
                return false;
            } else {
                errorView = nameErrorLayout;
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
            }
        } else if (field == accountNumberLayout) {
            if (CryptoUtils.isInvalidAccountNumber(field.getEditText().getText().toString())) {
                errorView = accountNumberErrorLayout;
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, errorView, getActivity());
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_account_number), errorView, getActivity());
                }
                return false;
            } else {
                errorView = accountNumberErrorLayout;
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
            }

        } else if (field == amountLayout) {

            // An empty field counts as "0", so the Double.parseDouble calls here and in
            // updateSummary never see an empty string.
            amountText = !amountLayout.getEditText().getText().toString().equalsIgnoreCase("") ? amountLayout.getEditText().getText().toString() : "0";

            double amount = Double.parseDouble(amountText);
            // The fee is requested only when the amount has changed, so validating on focus and on
            // Done does not repeat the request. An amount outside the min–max range clears the
            // summary instead.
            if (amount != lastAmount) {
                if (amount >= minAmount && amount <= maxAmount) {
                    requestFee(amount);
                } else {
                    // Clear the fee in this case
                    showZeroSummary();
                }
                lastAmount = amount;
            }

            // With maxAmount 500 and pending transfers totalling 200, an amount of 350 goes over
            // the 300 left and shows the message with the total and the remainder. With no pending
            // transfers the total is 0, so the single-beneficiary message caps the amount at 500.
            double totalAmount = CryptoUtils.sumTransferAmounts(pendingTransfers);

            errorView = amountErrorLayout;
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
                return false;
            }

            if (amount < minAmount) {

                CryptoUtils.showFieldError(field, String.format(getResources().
                                getString(R.string.fmt_min_total_amount_is),currencyCode,
                        String.format(Locale.ENGLISH, "%.0f", minAmount)), errorView, getActivity());
                return false;
            }

            if (pendingTransfers != null && pendingTransfers.size() > 0) {
                if (amount > (maxAmount - totalAmount)) {

                    CryptoUtils.showFieldError(field, String.format( getResources().getString(R.string.max_total_amount_is_thousand),
                            currencyCode,
                            String.format(Locale.ENGLISH, "%.0f", totalAmount),
                            String.format(Locale.ENGLISH, "%.0f", maxAmount - totalAmount)), errorView, getActivity());
                    return false;
                }
            }

            if (amount > (maxAmount - totalAmount)) {
                CryptoUtils.showFieldError(field, String.format( getResources().getString(R.string.max_total_amount_is_thousand_one_ben),
                        currencyCode,String.format(Locale.ENGLISH, "%.0f",
                                maxAmount - totalAmount)), errorView, getActivity());
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
            }
        } else if (field == nameLayout) {
            // The bank text must match a bank name in bankList, ignoring case. A match selects
            // that bank, rewrites the text in the list's spelling and closes the drop-down. An
            // empty field clears the error and goes on to the final return true.
            errorView = bankErrorLayout;
            if (field.getEditText().getText().toString().length() > 0) {
                for (Bank bank : bankList) {
                    if (field.getEditText().getText().toString().equalsIgnoreCase(bank.getBankName())) {

                        selectedBank = bank;
                        field.getEditText().setText(selectedBank.getBankName());
                        AutoCompleteTextView autocompleteTextView = (AutoCompleteTextView) nameLayout.getEditText();

                        autocompleteTextView.dismissDropDown();
                        CryptoUtils.showFieldError(field, null, bankErrorLayout, getActivity());
                        return true;
                    }
                }
                CryptoUtils.showFieldError(field,getResources().getString(R.string.invalid_bank_name), bankErrorLayout, getActivity());
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
            }
        }

        // This check sits outside the else-if chain and compares the field itself, so it runs only
        // for mobileNumberLayout; the spaces put in by the watcher are removed first.
        if (field == mobileNumberLayout) {
            errorView = mobileErrorLayout;
            String mobileNumber = field.getEditText().getText().toString().replace(" ", "");
            if (!CryptoUtils.isValidMobileNumber(mobileNumber)) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, errorView, getActivity());
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_mobile_number), errorView, getActivity());
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, errorView, getActivity());
            }
        }

        return true;
    }

    /**
     * Selects the bank whose id equals prefillJson's productId, then the one matching
     * preselectedBank's id. Neither loop breaks, so the last match wins, and the preset bank
     * overrides the prefill. A missing productId throws and is caught, which also skips the
     * preselectedBank pass.
     */
    private void selectPresetBank() {
        try {
            if (prefillJson != null) {
                for (Bank bank : bankList) {
                    if (bank.getId() == prefillJson.getInt("productId")) {
                        selectedBank = bank;
                        nameLayout.getEditText().setText(selectedBank.getBankName());
                        updateSubmitState();
                    }
                }
            }
            if (preselectedBank != null) {
                for (Bank bank : bankList) {
                    if (bank.getId() == preselectedBank.getId()) {
                        selectedBank = bank;
                        nameLayout.getEditText().setText(selectedBank.getBankName());
                        updateSubmitState();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Runs the full validation, which shows error views as it goes, and passes the result to the
     * host's next button. The cast depends on addNewAccountMode.
     */
    private void updateSubmitState() {
        boolean valid = isFormValid();
        if (!addNewAccountMode) {
            ((ForeignFundTransferActivity) getActivity()).updateNextButton(valid);
        } else {
            ((AddNewForeignFundTransferAccountActivity) getActivity()).setNextButtonEnabled(valid);
        }
    }

    /**
     * Without an offered rate this sends a FeeJob using the selected card's currency, and the
     * reply comes to onGetFMTFeeWebJobCompletedEvent. With a rate, the fee is the stored
     * serviceFee and the summary updates at once.
     */
    private void requestFee(double amount) {
        if (!hasRate) {
            if (selectedCard == null) {
                showZeroSummary();
                return;
            }
            showProgress();
            jobManager.addJobInBackground(new FeeJob(amount, selectedCard.getCurrencyCode()));
        }
        else {
            // With an offered rate the stored service fee is used
            feeAmount = serviceFee;
            updateSummary();
        }
    }

    /**
     * Uses the views bound in onViewCreated, so it can only run after the view has been created.
     */
    private void hideAllRows() {
        lkrAmountLayout.setVisibility(View.GONE);
        exchangeRateFeesLayout.setVisibility(View.GONE);
        bankLayout.setVisibility(View.GONE);
        recipientMobileLayout.setVisibility(View.GONE);
        accountNameContainer.setVisibility(View.GONE);
        accountNameLayout.setVisibility(View.GONE);
        favouritesLayout.setVisibility(View.GONE);
        maxTransferText.setVisibility(View.GONE);
    }

    /**
     * Packs the arguments for onCreate. The card is stored only when it is not null, which is why
     * onCreate checks for the key before reading it.
     */
    public static ForeignTransferFormFragment newInstance(int id, String name, String accountNumber, Bank bank, double amount, String mobileNumber, String note, String currencyCode, PaymentCard card, double feeValue) {
        ForeignTransferFormFragment fragment = new ForeignTransferFormFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_NAME, name);
        args.putString(ARG_ACCOUNT_NUMBER, accountNumber);
        args.putSerializable(ARG_BANK, bank);
        args.putDouble(ARG_AMOUNT, amount);
        args.putString(ARG_MOBILE_NUMBER, mobileNumber);
        args.putString(ARG_NOTE, note);
        args.putString(ARG_CURRENCY_CODE, currencyCode);
        args.putDouble(ARG_FAILED_TRANSFER_SERVICE_FEE, feeValue);
        if (card != null) {
            args.putSerializable(ARG_SELECTED_CARD, card);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Compares bank codes with the id written as a decimal string, so id 7 matches the code "7".
     * There is no break, so the last match becomes the selected bank.
     */
    public void selectBankById(int bankId) {
        for (Bank bank : bankList) {
            if (bank.getBankCode().equalsIgnoreCase(bankId + "")) {

                this.selectedBank = bank;
                nameLayout.getEditText().setText(selectedBank.getBankName());
                updateSubmitState();
            }
        }
    }

    /**
     * Used by setupBankSelector only when hasRate is true, so it must be set before the view is
     * created.
     */
    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * The list is stored by reference, and the bank adapter, prefill and validation all read this
     * same instance.
     */
    public void setBankList(ArrayList<Bank> bankList) {
        this.bankList = bankList;
    }

    public void setPageIndex(int index) {
        this.selectedIndex = index;
    }

    public void setAmountLocked(boolean amountLocked) {
        this.amountLocked = amountLocked;
    }

    /**
     * Read when the summary and the rate label are built; set it before onViewCreated so the first
     * summary uses it.
     */
    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setHasRate(boolean hasRate) {
        this.hasRate = hasRate;
    }

    public void setPrefillJson(JSONObject json) {
        this.prefillJson = json;
    }

    public void setAddNewAccountMode(boolean isNewAccount) {
        this.addNewAccountMode = isNewAccount;
    }

    /**
     * Hiding calls hideAllRows, so calling this with true needs the view to exist; calling it with
     * false changes only the flag.
     */
    public void setDetailsHidden(boolean hide) {
        this.detailsHidden = hide;
        if (hide) {
            hideAllRows();
        }
    }

    public void setFeeList(ArrayList<TransferFee> transferFees) {
        this.feeList = transferFees;
    }

    public void setSelectedCard(PaymentCard paymentCard) {
        this.selectedCard = paymentCard;
    }

    public void setPendingTransfers(ArrayList<TransferAccount> pendingTransfers) {
        this.pendingTransfers = pendingTransfers;
    }

    /**
     * The label is updated only when the view already exists. onViewCreated later sets the label
     * to the USD string whatever code was passed.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        if (currencyCode != null && usdLabel != null) usdLabel.setText(currencyCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    /**
     * Copies the newInstance arguments into fields that onViewCreated then writes into the input
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            transferId = getArguments().getInt(ARG_ID);
            beneficiaryName = getArguments().getString(ARG_NAME);
            accountNumber = getArguments().getString(ARG_ACCOUNT_NUMBER);
            preselectedBank = (Bank)getArguments().getSerializable(ARG_BANK);
            presetAmount = getArguments().getDouble(ARG_AMOUNT);
            presetMobileNumber = getArguments().getString(ARG_MOBILE_NUMBER);
            presetNote = getArguments().getString(ARG_NOTE);
            currencyCode = getArguments().getString(ARG_CURRENCY_CODE);
            serviceFee = getArguments().getDouble(ARG_FAILED_TRANSFER_SERVICE_FEE);
            if (getArguments().containsKey(ARG_SELECTED_CARD) && getArguments().getSerializable(ARG_SELECTED_CARD) != null) {
                selectedCard = (PaymentCard) getArguments().getSerializable(ARG_SELECTED_CARD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_foreign_fund_transfer_details, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Result of a FeeJob. Any label other than success sets the fee to zero, and both cases
     * refresh the summary and hide the progress indicator that requestFee showed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFMTFeeWebJobCompletedEvent(ValueAmountB valueAmount) {
        hideProgress();
        if (valueAmount.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            feeAmount = valueAmount.getAmount();
        } else {
            feeAmount = 0.00;
        }
        updateSummary();
    }

    /**
     * A full page of ten items means more may follow, so paging stays on. A shorter or empty page
     * turns paging off. The empty-message view shows whenever the adapter still holds no items,
     * and also on any failure or missing array.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTFavouritesWebJobCompletedEvent(JsonArrayEntry entry) {
        favouritesLoading = false;
        if (entry.getName().equalsIgnoreCase(AppConstants.SUCCESS)
                &&
                entry.getArray() != null ) {

            if (entry.getArray().length() == 10) {
                showingMobileFavourites = false;
                favouritesAdapter.addItems(entry.getArray());
                favouritesAdapter.notifyDataSetChanged();
            } else {
                if (entry.getArray().length() > 0) {
                    showingMobileFavourites = true;
                    favouritesAdapter.addItems(entry.getArray());
                    favouritesAdapter.notifyDataSetChanged();
                } else {
                    showingMobileFavourites = true;
                }
            }

            if (favouritesAdapter.getItemCount() > 0) {
                favouritesRecycler.setVisibility(View.VISIBLE);
                emptyFavouritesText.setVisibility(View.GONE);
            } else {
                favouritesRecycler.setVisibility(View.GONE);
                emptyFavouritesText.setVisibility(View.VISIBLE);
            }
        } else {
            favouritesRecycler.setVisibility(View.GONE);
            emptyFavouritesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread, as it touches views. On success the list is
     * cleared and reloaded from page 0 with paging turned back on; on failure a generic error is
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue entry) {
        hideProgress();

        if (entry.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {

            // Reload favorites
            favouritesAdapter.clear();
            currentPage = 0;
            showingMobileFavourites = false;
            loadFavourites(currentPage);
        } else {
            showSnackbar(favouritesRecycler, getString(R.string.default_error_message));
        }
    }

    /**
     * Binds the views, applies the stored amount limits, writes the preset values and wires
     * listeners before the first validity check. It then loads favourites, picks the bank and
     * shows the rate. The setters that feed these steps must have been called first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android views
        minAmount = preferences.getInt(AppConstants.fmt_min_amount, 50);
        maxAmount = preferences.getInt(AppConstants.fmt_max_amount, 500);

        error8Layout = view.findViewById(R.id.llError8);
        requestersNoteInput = view.findViewById(R.id.tilEtRequestersNote);
        requestersNoteLayout = view.findViewById(R.id.llRequestersNote);
        favouritesLayout = view.findViewById(R.id.favView);
        lkrAmountLayout = view.findViewById(R.id.llLKRAmount);
        exchangeRateFeesLayout = (LinearLayout) view.findViewById(R.id.llExchangeRateAndFees);
        bankLayout = (LinearLayout) view.findViewById(R.id.llBank);
        recipientMobileLayout = (LinearLayout) view.findViewById(R.id.llRecipientMobileNumber);
        accountNameContainer = (LinearLayout) view.findViewById(R.id.llAccountNumber);
        accountNameLayout = (LinearLayout) view.findViewById(R.id.llAccountName);
        lkrAmountEdit = view.findViewById(R.id.etRecipientGetsLKR);
        lkrAmountEdit.setText("0");
        lkrAmountEdit.setEnabled(false);
        totalConvertLayout = view.findViewById(R.id.rlTotalToBeConverted);
        totalConvertLayout.setVisibility(View.GONE);
        totalToConvertText = view.findViewById(R.id.tvTotalToConvert);
        exchangeRateText = view.findViewById(R.id.tvExchangeRate);
        conversionRateText = view.findViewById(R.id.etConversionRate);
        conversionRateText.setVisibility(View.GONE);
        feeLayout = view.findViewById(R.id.llFee);
        feeLayout.setVisibility(View.GONE);
        usdLabel = view.findViewById(R.id.tvUSD);

        nameLayoutInput = view.findViewById(R.id.tilEtName);
        nameErrorLayout = view.findViewById(R.id.llError1);

        accountNumberLayout = (TextInputLayout) view.findViewById(R.id.tilEtAccountNumber);
        accountNumberErrorLayout = (LinearLayout) view.findViewById(R.id.llError2);

        nameLayout = view.findViewById(R.id.tilEtBank);
        bankErrorLayout = view.findViewById(R.id.llError3);
        amountLayout = (TextInputLayout) view.findViewById(R.id.tilEtAmount);
        amountErrorLayout = (LinearLayout) view.findViewById(R.id.llError4);
        noteLayout = (TextInputLayout) view.findViewById(R.id.tilEtNote);
        noteErrorLayout = (LinearLayout) view.findViewById(R.id.llError5);
        mobileNumberLayout = (TextInputLayout) view.findViewById(R.id.tilEtMobileNumber);
        mobileErrorLayout = (LinearLayout) view.findViewById(R.id.llError6);

        feeValueText = view.findViewById(R.id.etFee);
        maxTransferText = (CustomFontTextView) view.findViewById(R.id.tvMaxTransferAmount);
        favouritesRecycler = view.findViewById(R.id.favRv);
        removeFavouritesLayout = view.findViewById(R.id.rlRemoveFavorites);
        emptyFavouritesText = view.findViewById(R.id.tvEmptyFavMessage);

        amountLayout.getEditText().setHint(String.format("%.0f", maxAmount));

        amountLayout.getEditText().setEnabled(!amountLocked);

        confirmButton = view.findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = (CustomFontButton) view.findViewById(R.id.btnAccountAlertCancel);
        convertedAmountText = view.findViewById(R.id.etConvertedAmount);

        favouritesAdapter = new FavoriteAdapter(getActivity());

        // Preset values are written before the listeners are attached, so they are checked by the
        // explicit updateSubmitState call and not by listener events. An amount of 0 or less
        // leaves the field empty.
        nameLayoutInput.getEditText().setText(beneficiaryName);
        accountNumberLayout.getEditText().setText(accountNumber);
        if (presetAmount > 0.0) {
            amountLayout.getEditText().setText(String.format("%.0f", presetAmount));
        }
        mobileNumberLayout.getEditText().setText(presetMobileNumber);
        noteLayout.getEditText().setText(presetNote);

        // Setup the input fields
        setupInputListeners();

        updateSubmitState();

        setupFavouritesList();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavouritesView(false);
            }
        });

        // Goes back to the list, then asks for removal using the id in favouriteJson; if there is
        // no id, the JSONException is printed and nothing is removed.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavouritesView(false);
                // Remove the favourite
                try {
                    removeFavourite(favouriteJson.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        toggleFavouritesView(false);

        // Bank selector
        setupBankSelector();

        // With an offered rate, the fee is the stored serviceFee and the summary is worked out at
        // once; for example a rate of 300.5 shows "LKR 300.50" after the "1 =" part. Without one,
        // the currency follows the selected card and the summary waits for the amount to be
        // checked.
        if (hasRate ) {
            maxTransferText.setText(getString(R.string.based_on_the_rate_offered));
            feeAmount = serviceFee;
            exchangeRateText.setText(currencyCode + " 1 = " + String.format(Locale.ENGLISH, getString( R.string.lkr) +" %.2f", exchangeRate));
            updateSummary();
        } else {
            if (selectedCard != null) {
                currencyCode = selectedCard.getCurrencyCode();
            }
            exchangeRateText.setText(getString(R.string.usd) + " 1 = " + String.format(Locale.ENGLISH, getString( R.string.lkr) +" %.2f", exchangeRate));
        }
        usdLabel.setText(getString(R.string.usd));
    }

    /**
     * Empties the inputs and drops the selected bank. Fee, amount and paging state are not reset,
     * so a later change to the amount still compares against lastAmount.
     */
    public void clearForm() {
        nameLayoutInput.getEditText().setText("");
        accountNumberLayout.getEditText().setText("");
        amountLayout.getEditText().setText("");
        nameLayout.getEditText().setText("");
        noteLayout.getEditText().setText("");
        feeValueText.setText("");
        convertedAmountText.setText("");
        mobileNumberLayout.getEditText().setText("");
        selectedBank = null;
    }

    /**
     * Returns the fee last received from the server, or serviceFee when an offered rate applies;
     * it is zero until one of these has arrived.
     */
    public double getFeeAmount() {
        return feeAmount;
    }

    /**
     * The flag passed in is ignored; it only rechecks the form and updates the host's next button.
     */
    public void onModeChanged(boolean isAddingNew) {
        updateSubmitState();
    }
}

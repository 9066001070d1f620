/*
 * Runs a three-step form for creating a donation campaign. Only one step section is open at a
 * time. Each field is checked when its focus changes or when the keyboard's done action fires, and
 * updateFormState then recomputes the fee notice and the enabled state of both step buttons and
 * the final Next button. Those depend on the fields, the chosen video, three image paths, the
 * bank, the date and the selected payment method. Pressing Next asks for the in-app password or
 * the device credential, then runs a handler chain: front, back and selfie images upload in turn,
 * then the video, then the campaign is created directly for a bank account, or through a payment
 * session and ThreeDSWebViewActivity for a card. Fields such as imageTarget, the paths, password,
 * videoId, orderId and transactionId carry state from each launching call to the result or event
 * handler that reads it, so they must be set before that call.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BankAccountsJob;
import app.jobs.CreateCampaignJob;
import app.jobs.CreateCampaignJob2;
import app.jobs.CreateUpdateSessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FetchBanksJob;
import app.jobs.ForeignCardsJob;
import app.jobs.LoanImageUploadJob;
import app.jobs.UploadVideoJob;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.AutoCompleteAdapter;
import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter7;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.events.GroupList;
import app.events.JsonText;
import app.events.KeyLabel;
import app.events.LoanImageUploadEvent;
import app.events.PaySessionResult;
import app.events.TextPairG;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import org.greenrobot.eventbus.ThreadMode;

import app.model.Bank;
import app.model.PaymentCard;

import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

import app.callback.DrawerNotificationItem;

import listeners.ConfirmListener;
import listeners.DialogCallback;

/**
 * Implements the drawer, tab, image-source, image-guide, keyboard, date-picker and password-dialog
 * listener interfaces, so each of those components reports back through methods of this activity,
 * and the activity keeps the shared state.
 */
public class CreateNewCampaignActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = "CreateNewCampaignActivity";

    /**
     * The three image paths stay "" until a picture is chosen, and the step and Next checks treat
     * "" as missing. Each Url field is filled from one upload result and sent with the campaign.
     * sessionId, orderId and transactionId come from the payment-session result and are reused by
     * submitCampaign.
     */
    private String frontImagePath = "", backImagePath = "", selfieImagePath = "", frontImageUrl, backImageUrl, selfieImageUrl, sessionId, transactionId, orderId;

    /**
     * imageTarget names the slot a returning picture fills: 1 front, 2 back, 3 selfie. It must be
     * set before the picker starts. permissionRequestType is 1 for camera plus storage and 2 for
     * storage only, and it selects the branch in requestMediaPermissions.
     */
    private int imageTarget = 0, permissionRequestType;

    /**
     * alertDialog and dialogBuilder keep the most recent dialog built by showActionDialog; each new
     * call replaces both.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;

    private PlaceHolderView drawerPlaceHolderView;

    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerMenuFragment;

    private final double feeRate = 1, minAmountValue = 0.00, maxAmountValue = 0.00;
    private final int minCount = 0;
    private final String emptyValue = "", currency = "LKR";
    private final boolean defaultFlag = false;
    /**
     * Replaced by each bank-list result. validateField(bankLayout) matches typed text against
     * these names, and the suggestion adapter is built from the same list.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    /**
     * Stays null until a typed name matches or a suggestion is tapped. While null, step two's
     * button stays disabled.
     */
    private Bank selectedBank;
    /**
     * The chosen payment method, either a pay account or a card. It decides which fee preference
     * the notice shows and whether submitLocalCampaign creates the campaign directly or opens a
     * payment session. It stays null when no methods are stored.
     */
    private PaymentCard selectedAccount;

    /**
     * Filled by onDateSet in year-month-day form with two-digit month and day. "" means no date
     * has been picked, which blocks step two and Next.
     */
    private String date = "";
    /**
     * 0 means no visibility was chosen and fails isFormValid. onCreate checks the private radio,
     * so in practice it starts at typeOneValue.
     */
    private int visibilityType = 0;
    /**
     * Both mirror their radio groups through listeners. onCreate checks the Yes buttons after
     * attaching the listeners, so both begin true.
     */
    private boolean notifyEnabled = false, stopDonations = false;

    /**
     * typeOneValue is stored when the private radio is checked and typeTwoValue otherwise. One of
     * them reaches both create jobs as visibilityType.
     */
    private final int typeOneValue = 1, typeTwoValue = 2;
    private final boolean isEnabledByDefault = true, isHiddenByDefault = false, isVisibleByDefault = true, isDisabledByDefault = false;
    /**
     * Request codes for recording and picking a video. onActivityResult matches them, copies the
     * returned video into app storage, and marks the video tile.
     */
    private final int videoCaptureRequestCode = 401, pickVideoRequestCode = 402;

    private CustomFontButton alertConfirmButton, alertCancelButton, stepOneNextButton, stepTwoNextButton;

    private CustomFontTextView noticeMessageView, addSinhalaView, addTamilView, addSinhalaDescView, addTamilDescView;

    private AppCompatCheckBox feeCheckBox;
    private RelativeLayout uploadVideoLayout, uploadSelfieLayout, frontImageLayout, backImageLayout,
            stepOneLayout, stepTwoLayout, stepThreeLayout, cardFeeNotificationLayout;

    private LinearLayout frontImageContainer, backImageContainer, selfieImageLayout,
            stepOneContent, stepTwoContent, stepThreeContent, sinhalaTitleLayout,
            tamilTitleLayout, sinhalaTitleDescLayout, tamilTitleDescLayout;

    private AppCompatImageView frontImageView, backImageView, videoImageView, selfieImageView;

    private RadioGroup typeGroup, notifyGroup, stopDonationsGroup;
    private RadioButton privateRadio, publicRadio, notifyYesRadio, notifyNoRadio, stopDonationsYesRadio, stopDonationsNoRadio;

    private TextInputLayout campaignTitleLayout, accountNameLayout, descriptionLayout, amountLayout, accountNumberLayout, emailLayout,
            bankLayout, creatorNameLayout, nicLayout, titleSinhalaLayout, titleTamilLayout, descriptionSinhalaLayout, descriptionTamilLayout;

    private LinearLayout campaignTitleErrorLayout, descriptionErrorLayout, amountErrorLayout, accountNumberErrorLayout, bankErrorLayout,
            spareErrorLayout, creatorNameErrorLayout, nicErrorLayout, emailErrorLayout, accountNameErrorLayout,
    titleSinhalaErrorLayout, titleTamilErrorLayout, descriptionSinhalaErrorLayout, descriptionTamilErrorLayout;

    private RelativeLayout addCardLayout, addAccountLayout;

    private CustomFontButton nextButton;
    private CustomFontTextView dateView;
    private LinearLayout datePickerLayout;

    private RecyclerView cardsList, payAccountsList;

    /**
     * Set only by onPasswordEntered. It stays "" when the device credential path confirms instead,
     * and is passed as-is to both create jobs.
     */
    private String password = "";
    /**
     * Local copy of the chosen video made by copyUriToFile. "" keeps step one and Next disabled,
     * and the value is handed to UploadVideoJob once the three images are uploaded.
     */
    private String videoPath = "";
    /**
     * Label from a successful video upload result. Both create jobs send it, so it must be set
     * before either is started.
     */
    private String videoId = "";
    private RelativeLayout deleteAccountLayout;
    private LinearLayout selfieMainLayout;

    /**
     * Cards and pay accounts live in two separate lists. Selecting in one list passes -1 to the
     * other adapter, so only one list shows a selection.
     */
    private PaymentMethodAdapter cardsAdapter;
    private PaymentMethodAdapter7 payAccountsAdapter;

    /**
     * Both lists are replaced wholesale by loadAccounts from stored preferences. Nothing else in
     * this activity adds to them.
     */
    List<PaymentCard> cards = new ArrayList<>();
    List<PaymentCard> payAccounts = new ArrayList<>();

    /**
     * Each flag is true while its section is expanded, not when the step is completed. showStep
     * reads it to decide whether a tap closes the section or opens it.
     */
    private boolean stepOneDone = false, stepTwoDone = false, stepThreeDone = false;

    /**
     * Collapsing clears the flag, gives the header the bordered background and hides the content.
     * The expand methods do the reverse. Flag and visibility must change together, or showStep
     * toggles the wrong way.
     */
    private void collapseStepOne() {
        stepOneDone = false;
        stepOneLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
        stepOneContent.setVisibility(View.GONE);
    }

    private void expandStepOne() {
        stepOneDone = true;
        stepOneLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_no_borders));
        stepOneContent.setVisibility(View.VISIBLE);
    }

    private void collapseStepTwo() {
        stepTwoDone = false;
        stepTwoLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
        stepTwoContent.setVisibility(View.GONE);
    }

    private void expandStepTwo() {
        stepTwoDone = true;
        stepTwoLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_no_borders));
        stepTwoContent.setVisibility(View.VISIBLE);
    }

    private void collapseStepThree() {
        stepThreeDone = false;
        stepThreeLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_top_bottom_borders));
        stepThreeContent.setVisibility(View.GONE);
    }

    private void expandStepThree() {
        stepThreeDone = true;
        stepThreeLayout.setBackground(getResources().getDrawable(R.drawable.light_blue_backround_with_no_borders));
        stepThreeContent.setVisibility(View.VISIBLE);
    }

    /**
     * Accordion logic. Tapping the open section closes it. Tapping a closed one first closes the
     * other two, so at most one section is open. Example: with step one open, showStep(2) finds
     * stepTwoDone false, collapses one and three, and expands two. Steps one and two refresh only
     * their own next button, while step three refreshes the whole form through updateFormState.
     */
    private void showStep(final int step) {
        if (step == 1) {
            if (stepOneDone) {
                collapseStepOne();
            } else {
                collapseStepTwo();
                collapseStepThree();

                expandStepOne();
            }
            updateStepOneButton();
        } else if (step == 2) {
            if (stepTwoDone) {
                collapseStepTwo();
            } else {
                collapseStepOne();
                collapseStepThree();

                expandStepTwo();
            }
            updateStepTwoButton();
        } else if (step == 3) {
            if (stepThreeDone) {
                collapseStepThree();
            } else {
                collapseStepOne();
                collapseStepTwo();

                expandStepThree();
            }
            updateFormState();
        }
    }

    /**
     * Step one's Next needs title, creator name, NIC, email, description and amount to pass, plus
     * a chosen video. validateField also shows or clears each field's error row, so this check
     * refreshes errors as a side effect.
     */
    private void updateStepOneButton() {
        // The && chain stops at the first failing field. Fields after it are not validated here
        // and keep whatever error row they showed before.
        if (validateField(campaignTitleLayout) && validateField(creatorNameLayout) && validateField(nicLayout)
                 && validateField(emailLayout)
                && validateField(descriptionLayout) && !videoPath.equalsIgnoreCase("") && validateField(amountLayout)) {
            stepOneNextButton.setEnabled(true);
            stepOneNextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.round_button_blue));
        } else {
            stepOneNextButton.setEnabled(false);
            stepOneNextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Step two needs a valid account name and account number, a bank picked from the list, a date,
     * and all three image paths. The bank is judged by selectedBank, not by validating the typed
     * text.
     */
    private void updateStepTwoButton() {
        if (validateField(accountNameLayout) && validateField(accountNumberLayout)
                && selectedBank != null && !date.equalsIgnoreCase("")
                && !frontImagePath.equalsIgnoreCase("") && !backImagePath.equalsIgnoreCase("")
                && !selfieImagePath.equalsIgnoreCase("")) {
            stepTwoNextButton.setEnabled(true);
            stepTwoNextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.round_button_blue));
        } else {
            stepTwoNextButton.setEnabled(false);
            stepTwoNextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Reloads both lists from preferences through CryptoUtils and picks a default: the first pay
     * account flagged isDefault or, when there are no pay accounts at all, the first card. If pay
     * accounts exist but none is default, selectedAccount keeps its earlier value. Positions are
     * set before the new items reach the adapters, and updateFormState then refreshes the notice
     * and buttons.
     */
    private void loadAccounts() {
        cards = CryptoUtils.getSavedCards(preferences);
        payAccounts = CryptoUtils.getSavedAccounts(preferences);

        if (payAccounts.size() > 0) {
            // i advances only past non-default items, so when the loop breaks it holds the default
            // item's index. Example: default at the third entry gives position 2.
            int i = 0;
            for (PaymentCard item : payAccounts) {
                if (item.isDefault()) {
                    selectedAccount = item;
                    payAccountsAdapter.setSelectedPosition(i);
                    payAccountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(-1);
                    cardsAdapter.notifyDataSetChanged();
                    break;
                } else {
                    i++;
                }
            }
        } else if (cards.size() > 0) {
            // Without pay accounts, the first card is selected
            for (PaymentCard item : cards) {
                // The loop breaks after its first pass, so only the first card is selected and the
                // pay-account list gets -1.
                selectedAccount = item;
                payAccountsAdapter.setSelectedPosition(-1);
                payAccountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(0);
                cardsAdapter.notifyDataSetChanged();
                break;
            }
        }

        // Items are handed over after the positions, and each adapter is then refreshed again
        // below.
        cardsAdapter.setItems(cards);
        payAccountsAdapter.setItems(payAccounts);

        cardsAdapter.notifyDataSetChanged();
        payAccountsAdapter.notifyDataSetChanged();

        // Refreshes the fee notice, because the selected method may have changed.
        updateFormState();
    }

    /**
     * Each field is validated on every focus change, gaining or losing, because hasFocus is
     * ignored. Leaving a field therefore shows its error at once. The keyboard's done action
     * recomputes the whole form. This must run after onCreate has found the layouts, since every
     * line dereferences them.
     */
    private void setupFieldListeners() {
        campaignTitleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(campaignTitleLayout);
            }
        });

        titleSinhalaLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(titleSinhalaLayout);
            }
        });

        titleTamilLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(titleTamilLayout);
            }
        });

        accountNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNameLayout);
            }
        });

        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionLayout);
            }
        });

        descriptionSinhalaLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionSinhalaLayout);
            }
        });

        descriptionTamilLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionTamilLayout);
            }
        });

        // setFilters replaces the edit text's whole filter array, so NAME_FILTER becomes its only
        // filter, including over any length limit set in the layout.
        creatorNameLayout.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.NAME_FILTER
        });
        creatorNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(creatorNameLayout);
            }
        });

        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(accountNumberLayout);
            }
        });

        // The amount field likewise keeps only NUMBER_FILTER. The range itself is checked in
        // validateField.
        amountLayout.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.DIGITS_FILTER
        });
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(amountLayout);
            }
        });

        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailLayout);
            }
        });

        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicLayout);
            }
        });

        // Returning false leaves the action unconsumed, so the platform's default done handling
        // still runs after updateFormState.
        campaignTitleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        accountNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        titleSinhalaLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        titleTamilLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        descriptionSinhalaLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        descriptionTamilLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        creatorNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        // Account number gets the same NUMBER_FILTER as the amount. Its format is judged by
        // CryptoUtils.isInvalidAccountNumber in validateField.
        accountNumberLayout.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.DIGITS_FILTER
        });
        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFormState();
                }
                return false;
            }
        });

    }

    /**
     * Checks one field, shows or clears its error row through CryptoUtils.showFieldError, and
     * returns whether it passes. Most fields fail when empty but pass a null message, so untouched
     * fields show no red text yet still block the form. A field matched by no branch returns true.
     * Email and NIC are handled by the separate blocks after the chain.
     */
    private boolean validateField(TextInputLayout field) {

        if (field == campaignTitleLayout) {
            // The title must be 4 to 99 characters. Lengths 3 and 100 fail with
            // invalid_campaign_title, lengths 4 and 99 pass, and length 0 fails silently.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 100) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, campaignTitleErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), campaignTitleErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, campaignTitleErrorLayout, CreateNewCampaignActivity.this);
            }
        } else  if (field == accountNameLayout) {
            // Account name must be 4 to 49 characters. Lengths 3 or 50 show invalid_name.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 50) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, accountNameErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), accountNameErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, accountNameErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == titleSinhalaLayout) {
            // The Sinhala and Tamil titles follow the same 4-to-99 rule as the main title.
            // isFormValid ignores their results.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 100) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, titleSinhalaErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), titleSinhalaErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, titleSinhalaErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == titleTamilLayout) {
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 100) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, titleTamilErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), titleTamilErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, titleTamilErrorLayout, CreateNewCampaignActivity.this);
            }
        }  else if (field == creatorNameLayout) {
            // Creator name needs at least 4 characters, with no upper bound checked here.
            if (field.getEditText().getText().length() <= 3) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, creatorNameErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), creatorNameErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, creatorNameErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == descriptionLayout) {
            // Descriptions, main and translated, need at least 4 characters, with no upper bound
            // checked here.
            if (field.getEditText().getText().length() <= 3) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, descriptionErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, descriptionErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == descriptionSinhalaLayout) {
            if (field.getEditText().getText().length() <= 3) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, descriptionSinhalaErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionSinhalaErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, descriptionSinhalaErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == descriptionTamilLayout) {
            if (field.getEditText().getText().length() <= 3) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, descriptionTamilErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionTamilErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, descriptionTamilErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == bankLayout) {
            // Matches the typed text case-insensitively against the loaded bank names. On a match
            // the text is rewritten in the bank's own spelling, selectedBank is set and the
            // dropdown closes. Example: "abc bank" typed while "ABC Bank" is loaded becomes "ABC
            // Bank". Empty text fails with no message, like the other fields.
            if (field.getEditText().getText().toString().length() > 0) {
                boolean validBank = false;
                for (Bank aBank : banks) {

                    if (field.getEditText().getText().toString().equalsIgnoreCase(aBank.getBankName())) {
                        validBank = true;
                        selectedBank = aBank;
                        field.getEditText().setText(selectedBank.getBankName());
                        AutoCompleteTextView bankAutoComplete = (AutoCompleteTextView) bankLayout.getEditText();
                        bankAutoComplete.dismissDropDown();
                        CryptoUtils.showFieldError(field, null, bankErrorLayout, CreateNewCampaignActivity.this);
                        break;
                    }
                }
                // Without a match selectedBank keeps its previous value while the field shows
                // invalid_bank_name.
                if (validBank == false) {
                    CryptoUtils.showFieldError(field, getResources().getString(R.string.invalid_bank_name), bankErrorLayout, CreateNewCampaignActivity.this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(field, null, bankErrorLayout, CreateNewCampaignActivity.this);
                return false;
            }
        } else if (field == accountNumberLayout) {
            // Validity comes from CryptoUtils.isInvalidAccountNumber. An empty field that it
            // rejects fails with a null message instead of invalid_account_number.
            if (CryptoUtils.isInvalidAccountNumber(field.getEditText().getText().toString())) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, accountNumberErrorLayout, CreateNewCampaignActivity.this);
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_account_number), accountNumberErrorLayout, CreateNewCampaignActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, accountNumberErrorLayout, CreateNewCampaignActivity.this);
            }
        } else if (field == amountLayout) {
            // Accepted range is 10000 to 5000000 inclusive. 9999 fails with the minimum message,
            // 10000 and 5000000 pass, and 5000001 fails with the maximum message. An empty field
            // fails silently before any parsing, because the length check comes first.
            String amount;
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amount = amountLayout.getEditText().getText().toString();
            } else {
                amount = "0";
            }
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, amountErrorLayout, CreateNewCampaignActivity.this);
                return false;
            } else if (Double.parseDouble(amount) < 10000.0) {
                CryptoUtils.showFieldError(field, getResources().getString(R.string.pp_min_amount) + " " + getResources().getString(R.string.lkr) + " 10000", amountErrorLayout, CreateNewCampaignActivity.this);
                return false;
            }
            else if(Double.parseDouble(amount) > 5000000.0) {
                CryptoUtils.showFieldError(field, getResources().getString(R.string.pp_max_amount) + " " + getResources().getString(R.string.lkr) + " 5000000", amountErrorLayout, CreateNewCampaignActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, amountErrorLayout, CreateNewCampaignActivity.this);
            }
        }

        // Email and NIC sit outside the else-if chain, but since field is a single object at most
        // one of these blocks runs. Non-empty text that fails isValidEmail gets invalid_email, and
        // empty text fails with no message.
        if (field == emailLayout) {
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_email), emailErrorLayout, CreateNewCampaignActivity.this);
                return false;
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, emailErrorLayout, CreateNewCampaignActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, null, emailErrorLayout, CreateNewCampaignActivity.this);
                }
            }
        }

        // Same pattern for the NIC, judged by CryptoUtils.isValidNic.
        if (field == nicLayout) {
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_nic), nicErrorLayout, CreateNewCampaignActivity.this);
                return false;
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, nicErrorLayout, CreateNewCampaignActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, null, nicErrorLayout, CreateNewCampaignActivity.this);
                }
            }
        }

        // Reaching here means the matched branch passed, or no branch matched this field.
        return true;
    }

    /**
     * Validates every field, unlike the short-circuit chains in the step buttons, so every error
     * row is refreshed. The Sinhala and Tamil fields are run only to update their rows, and their
     * results are not combined, so those optional fields never block submission. The form also
     * needs a date, a visibility type, a video and the ticked fee checkbox.
     */
    private boolean isFormValid() {
        boolean emailValid = validateField(emailLayout);
        boolean campaignTitleValid = validateField(campaignTitleLayout);
        validateField(titleSinhalaLayout);
        validateField(titleTamilLayout);
        boolean nicLayoutValid = validateField(nicLayout);
        boolean descriptionValid = validateField(descriptionLayout);
        validateField(descriptionSinhalaLayout);
        validateField(descriptionTamilLayout);
        boolean amountValid = validateField(amountLayout);
        boolean accountNumberValid = validateField(accountNumberLayout);
        // Validating the bank can rewrite its text and set selectedBank, so this call changes
        // state as well as reading it.
        boolean bankValid = validateField(bankLayout);
        boolean creatorNameValid = validateField(creatorNameLayout);
        boolean accountNameValid = validateField(accountNameLayout);

        boolean dateValid = !date.equalsIgnoreCase("");
        boolean visibilityValid = visibilityType != 0;
        boolean videoValid = !videoPath.equalsIgnoreCase("");

        return emailValid && campaignTitleValid
                && nicLayoutValid && descriptionValid
                && amountValid && accountNumberValid && bankValid && dateValid
                && visibilityValid && creatorNameValid && videoValid && accountNameValid && feeCheckBox.isChecked()
                && selectedAccount != null;
    }


    /**
     * Central refresh, called after nearly every change. The fee notice appears only when a
     * payment method is selected, with the local fee for a bank account and the foreign fee for a
     * card, taken from preferences and "" when unset. Both step buttons are then updated, and Next
     * is enabled only when isFormValid passes and all three image paths are non-empty.
     */
    private void updateFormState() {
        if (selectedAccount != null) {
            cardFeeNotificationLayout.setVisibility(View.VISIBLE);

            if (selectedAccount.isAccount()) {
                // The fee string is inserted into campaign_fee_notice with String.format, so the
                // resource must hold exactly one string placeholder.
                noticeMessageView.setText(String.format(getString(R.string.campaign_fee_notice), preferences.getString("charity_campaign_reg_local_fee", "")));
            } else {
                noticeMessageView.setText(String.format(getString(R.string.campaign_fee_notice), preferences.getString("charity_campaign_reg_foreign_fee", "")));
            }

        } else {
            cardFeeNotificationLayout.setVisibility(View.GONE);
        }

        updateStepOneButton();
        updateStepTwoButton();

        if (isFormValid() && frontImagePath.length() > 0 && backImagePath.length() > 0 && selfieImagePath.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * permissionRequestType must be set first, by requestCameraPermissions or
     * requestGalleryPermissions. When every needed permission is held, the source chooser opens.
     * When a rationale should be shown, the user is pointed to app settings. Otherwise the system
     * request runs with code 9 for camera or 10 for gallery, and onRequestPermissionsResult calls
     * back into this method.
     */
    private void requestMediaPermissions() {
        if (permissionRequestType == 1) {
            String[] cameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, cameraPermissions)) {
                showImagePickerDialog();
            } else {
                // A rationale for any one of the three permissions is enough to show the settings
                // dialog instead of asking again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showActionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                } else {
                    PermissionUtils.requestPermissions(this, cameraPermissions, 9);
                }
            }
        } else {
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showImagePickerDialog();
            } else {
                String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showActionDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                } else {
                    PermissionUtils.requestPermissions(this, storagePermissions, 10);
                }
            }
        }
    }

    /**
     * Builds a two-button dialog and keeps it in alertDialog and dialogBuilder. Confirm runs
     * listener.onConfirm before closing, while cancel closes first and then runs onCancel. A
     * null title is skipped. listener must not be null, since both buttons call it.
     */
    protected void showActionDialog(Context context, String title, String message, String positiveText, final ConfirmListener listener) {
        AlertDialog.Builder builder = dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onCancel();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Offers only video sources. Item 0 picks from the gallery and item 1 records with the camera,
     * each started with the request code onActivityResult matches to copy the file and mark the
     * video as chosen.
     */
    private void showImagePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");

        String[] pictureDialogItems = {
                "Select video from gallery",
                "Record video from camera"};
        builder.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                launchVideoPicker();
                                break;
                            case 1:
                                launchVideoCapture();
                                break;
                        }
                    }
                });
        builder.show();
    }

    public void launchVideoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickVideoRequestCode);
    }

    /**
     * When the result returns with videoCaptureRequestCode and null data, onActivityResult leaves
     * videoPath unchanged but still refreshes the form.
     */
    private void launchVideoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(takeVideoIntent, videoCaptureRequestCode);
    }

    /**
     * Opens PaymentResultActivity with the fixed action and product values "-2003", an empty
     * transaction id and a flag to go back to the dashboard. title, message and extra are not put
     * into the intent. The result returns as request 65, which falls into the final else of
     * onActivityResult and reloads the bank list.
     */
    private void launchResultScreen(boolean success, String title, String accountOrMobileNumber, String message,
                                    boolean shouldSaveContact, Object extra) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2003");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2003");
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Queries the content resolver for the row behind uri and reads the "_data" column of its
     * first row. When the query gives no cursor, the uri's own path is used. The cursor is closed
     * before returning.
     */
    private String getFilePathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String path;
        if (cursor == null) {
            path = uri.getPath();
        } else {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
        }
        return path;
    }

    /**
     * Handles request 17. It reads the stored path for the slot named by imageTarget, decodes the
     * image, turns it by its orientation value, saves a copy to the media store, and overwrites
     * the original file with a quality-40 JPEG. The slot's path is then replaced by the file's
     * plain path. The checkmark appears only if the thumbnail in bitmapTemp decoded. If the file
     * can't be opened for its tags, the method returns before changing any state.
     */
    private void processCameraResult(Intent data) {
        String filePath = "";

        if (imageTarget == 1) {
            filePath = getFilePathFromUri(Uri.parse(frontImagePath));
        } else if (imageTarget == 2) {
            filePath = getFilePathFromUri(Uri.parse(backImagePath));
        } else if (imageTarget == 3) {
            filePath = getFilePathFromUri(Uri.parse(selfieImagePath));
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int min = Math.min(imageHeight, imageWidth);

        options.inJustDecodeBounds = false;
        options.inSampleSize = min;
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        Bitmap bitmapTemp = null;
        try {
            androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(filePath);
            // Decode the EXIF thumbnail
            byte[] imageBytes = exifInterface.getThumbnail();
            bitmapTemp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception ignored) {
        }
        androidx.exifinterface.media.ExifInterface ei;
        try {
            ei = new androidx.exifinterface.media.ExifInterface(filePath);
        } catch (Exception e) {
            return;
        }

        // The orientation value picks the turn: 6 gives 90 degrees, 3 gives 180 and 8 gives 270.
        // Any other value, such as 0, leaves the bitmap as decoded. The thumbnail is turned by the
        // same angle.
        int orientation = ei.getAttributeInt("Orientation", 0);


        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                bitmapTemp = rotateBitmap(bitmapTemp, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                bitmapTemp = rotateBitmap(bitmapTemp, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                bitmapTemp = rotateBitmap(bitmapTemp, 270);
                break;
            default:
                break;
        }

        // The media store copy is made from the rotated bitmap, not from the quality-40 bytes
        // written below.
        saveBitmapToGallery(getApplicationContext(), bitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // compress and define the percentage of compression
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);

        File image = new File(filePath);
        byte[] imageBytes = baos.toByteArray();

        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        try {
            // The compressed bytes overwrite the picked file in place, so the later upload reads
            // the smaller, rotated image from the same path.
            image.createNewFile();
            FileOutputStream fos = new FileOutputStream(image);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(image);

        if (imageTarget == 1) {
            if (bitmapTemp != null) {
                frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            // The path is rebuilt from Uri.fromFile, so the uploads get a plain file path rather
            // than the URI string read at the start.
            frontImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 2) {
            if (bitmapTemp != null) {
                backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            backImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 3) {
            if (bitmapTemp != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfieImagePath = Uri.parse(uri.getPath()).toString();
        }

        updateFormState();
    }

    /**
     * Inserts the bitmap into the media store under a title built from the stored mobile number, a
     * dash and the current time in milliseconds, and returns the resulting URI. Scaling to the
     * bitmap's own width and height produces a same-size copy.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        Uri uri = Uri.parse(path);

        return uri;
    }

    /**
     * Handles request 18. It resolves the picked item to a file path, decodes a downsampled copy,
     * writes that copy to the media store under a fixed title, and stores the original file's path
     * in the slot named by imageTarget. Unlike the camera path, the checkmark is always set and
     * the picked file itself is not rewritten.
     */
    private void processGalleryResult(Intent data) {
        String picturePath = FilePathUtils.getFilePath(this, data.getData());

        File image = new File(picturePath);
        Uri uri = Uri.fromFile(image);
        String path = uri.getPath();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, o);
        int scale = 1;
        // Doubles the sample size while halving both sides would still leave each at least 200
        // pixels. Example: 1600 by 1200 gives scale 2 (800 by 600), then 4 (400 by 300), then
        // stops because 150 is below 200, so the image decodes at about 400 by 300.
        while (o.outWidth / scale / 2 >= 200
                && o.outHeight / scale / 2 >= 200) {
            scale *= 2;
        }

        o.inSampleSize = scale;
        o.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(picturePath,
                o);

        // below lines of code use when we need to reduce the size
        // of selected image.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 here, against 40 for camera pictures. The result only feeds the encoded and
        // size values.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        //Converting bitmap to byte array.
        byte[] byteArray = stream.toByteArray();

        int imageSize = byteArray.length;

        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        MediaStore.Images.Media.insertImage(getContentResolver(), bm, "r2x", null);

        if (imageTarget == 1) {
            frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            frontImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 2) {
            backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            backImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 3) {
            selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            selfieImagePath = Uri.parse(uri.getPath()).toString();
        }

        updateFormState();

    }

    /**
     * type is 1, 2 or 3 for front, back and selfie. onLoanImageUploadWebJobCompletedEvent reads it
     * back to choose the next upload. Without network the chain stops with a snackbar and no state
     * changes.
     */
    private void uploadImage(String path, int type) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LoanImageUploadJob(path, type));
        } else {
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }


    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * Both sources go through requestMediaPermissions. Each wrapper sets permissionRequestType
     * first, because that method branches on it.
     */
    @Override
    public void onGallerySelected() {
        requestGalleryPermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermissions();
    }

    private void requestForeignCards() {
        showLoading();
        jobManager.addJobInBackground(new ForeignCardsJob());
    }

    /**
     * showLoading is optional so callers that already show a loading view can skip it. The job is
     * started either way.
     */
    private void loadBankList(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }

        jobManager.addJobInBackground(new BankAccountsJob());
    }

    /**
     * Refreshing on keyboard show or hide lets typed values count even when the user neither
     * presses done nor leaves the field.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardShowing) {
        updateFormState();
    }

    /**
     * monthOfYear is zero-based, so 1 is added, and month and day are padded to two digits.
     * Example: monthOfYear 0 and dayOfMonth 9 give "-01-09" after the year.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year,
                          int monthOfYear, int dayOfMonth) {
        String monthString = (monthOfYear + 1) + "";
        monthString = (monthOfYear + 1) < 10 ? "0" + monthString : monthString;

        String dayString = dayOfMonth + "";
        dayString = dayOfMonth < 10 ? "0" + dayString : dayString;

        date = year + "-" + monthString + "-" + dayString;

        dateView.setText(date);

        updateFormState();
    }

    /**
     * Called through LoanImageGuideListener from the selfie guide dialog opened in onCreate.
     * imageTarget is already 3 from the selfie click handler. The value 102 passed here is the
     * code onActivityResult requires before it writes selfieImagePath.
     */
    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024)
                .crop().maxResultSize(1080, 1080)
                .start(102);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Mode 2 requests storage only; mode 1 also asks for the camera.
     */
    public void requestGalleryPermissions() {
        permissionRequestType = 2;
        requestMediaPermissions();
    }

    public void requestCameraPermissions() {
        permissionRequestType = 1;
        requestMediaPermissions();
    }

    /**
     * Dialog cancellation only hides the keyboard; no form state changes.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onPasswordCancelled(Boolean isFailed) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Stores the entered password for both create jobs and starts the upload chain with the front
     * image.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isFailed) {
        this.password = password;
        uploadFrontImage();
    }

    /**
     * Shared entry to the upload chain from both confirmation paths. It hides any loading view,
     * and uploadImage shows it again when the network is available.
     */
    private void uploadFrontImage() {
        hideLoading();
        uploadImage(frontImagePath, 1);
    }

    /**
     * Entries in the stored string are separated by "\n \n", so two entries joined that way count
     * as 2 and an empty string counts as 0. The drawer item with NOTIFICATION_VIEW_ID is rebuilt
     * with the new count only when the drawer view exists.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationString = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationString.length() > 0) {
            String[] notifications = notificationString.split("\n \n");
            notificationCount = notifications.length;
        }

        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(CreateNewCampaignActivity.this,
                    8, this, notificationCount));
        }
    }

    /**
     * Dispatches on request code. 8101 returns early, and every other branch falls through to a
     * final updateFormState. Codes without their own branch, such as 65 from the result screen, 76
     * and 77 from the add-card and add-account screens, and 19 from settings, reach the last else
     * and reload the bank list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8101 is the code ThreeDSWebViewActivity was started with. Only a "result" extra equal to
        // SUCCESS leads to submitCampaign; any other value shows the default error, and a missing
        // extra does nothing.
        if (requestCode == 8101 && resultCode == RESULT_OK) {
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    submitCampaign();

                } else {
                    showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
                }
            }
            return;
        }

        // Device credential confirmed: the upload chain starts with password still "", unless the
        // in-app dialog set it earlier.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadFrontImage();
            }
        } else if (requestCode == pickVideoRequestCode) {
            if (data != null) {
                // copyUriToFile returns null below API 26 or when the copy throws IOException, and
                // then videoPath keeps its previous value.
                String copiedPath = copyUriToFile(this, data.getData());
                if (copiedPath != null) {
                    videoPath = copiedPath;
                    videoImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                }
            }
            updateFormState();
        } else if (requestCode == videoCaptureRequestCode) {
            if (data != null) {
                String copiedPath = copyUriToFile(this, data.getData());
                if (copiedPath != null) {
                    videoPath = copiedPath;
                    videoImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                }
            }
            updateFormState();
        } else if ((requestCode == 101 && resultCode == RESULT_OK) ||
                (requestCode == 102 && resultCode == RESULT_OK)) {
            Uri uri = data.getData();
            String path;
            if (uri.toString().contains("content://")) {
                path = copyUriToFile(CreateNewCampaignActivity.this, uri);
            } else {
                path = FilePathUtils.getFilePath(CreateNewCampaignActivity.this, uri);
            }
            if (imageTarget == 1) {
                frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 101 && path != null) {
                    frontImagePath = path;
                }
            } else if (imageTarget == 2) {
                backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 101 && path != null) {
                    backImagePath = path;
                }
            } else if (imageTarget == 3) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102 && path != null) {
                    selfieImagePath = path;
                }
            }
            updateFormState();
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processCameraResult(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processGalleryResult(data);
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            Intent intent = getIntent();
            intent.putExtras(data.getExtras());
        } else {
            loadBankList(true);
        }
        updateFormState();
    }

    /**
     * Copies the content behind uri into the app's files directory under its display name, in
     * 1024-byte chunks until read returns -1, and returns the new path. A file with the same name
     * is overwritten. Below API 26, or when the copy throws IOException, it returns null.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            }, null, null);

            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            cursor.close();
            // Only the last path segment is used so a provider-supplied name stays inside the files directory
            File file = new File(context.getFilesDir() + "/" + (fileName == null ? null : new File(fileName).getName()));
            try {
                FileOutputStream fos = new FileOutputStream(file);
                InputStream stream = context.getContentResolver().openInputStream(uri);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                stream.close();
                fos.close();

                return file.getPath();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Puts fragment into layoutId in a single transaction, adding it to the back stack under tag
     * only when addToBackStack is true. Any exception is printed and otherwise ignored.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
        try {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(
                    layoutId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Security option 1 selects the in-app password dialog, which reports through
     * onPasswordEntered. Any other value uses the device lock screen, whose result returns as
     * DEVICE_CREDENTIAL_REQUEST_CODE. With no secure lock the chain never starts: an error dialog
     * is shown, preceded by DeleteAllPaymentMethodsJob when the
     * delete_all_payment_options_for_user flag is set.
     */
    private void requestSecurityConfirmation() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Wires the screen in an order later code relies on. Views are found before listeners use
     * them. Radio listeners are attached before the defaults are checked, so visibilityType,
     * notifyEnabled and stopDonations start at 1, true and true. Both adapters exist before
     * loadAccounts selects a default. It ends by loading stored payment methods, requesting banks,
     * refreshing the form and opening step one.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_campaign);

        stepThreeLayout = findViewById(R.id.rlStepThree);
        stepThreeContent = findViewById(R.id.llStepThreeContent);
        stepOneLayout = findViewById(R.id.rlStepOne);
        stepOneContent = findViewById(R.id.llStepOneContent);
        stepOneNextButton = findViewById(R.id.btnStepOneNext);
        stepTwoLayout = findViewById(R.id.rlStepTwo);
        stepTwoContent = findViewById(R.id.llStepTwoContent);
        stepTwoNextButton = findViewById(R.id.btnStepTwoNext);

        // All sections start hidden with their flags false, so the closing showStep(1) opens step
        // one instead of toggling it shut.
        stepOneContent.setVisibility(View.GONE);
        stepTwoContent.setVisibility(View.GONE);
        stepThreeContent.setVisibility(View.GONE);

        stepOneNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(2);
            }
        });

        stepTwoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(3);
            }
        });

        stepOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(1);
            }
        });

        stepTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(2);
            }
        });

        stepThreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(3);
            }
        });

        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        sinhalaTitleDescLayout = findViewById(R.id.llSinhalaTitleDesc);
        tamilTitleDescLayout = findViewById(R.id.llTamilTitleDesc);

        addSinhalaView = findViewById(R.id.tvAddSinhala);
        addTamilView = findViewById(R.id.tvAddTamil);
        addSinhalaDescView = findViewById(R.id.tvAddSinhalaDesc);
        addTamilDescView = findViewById(R.id.tvAddTamilDesc);

        addSinhalaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSinhalaView.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        addTamilView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTamilView.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        addSinhalaDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSinhalaDescView.setVisibility(View.GONE);
                sinhalaTitleDescLayout.setVisibility(View.VISIBLE);
            }
        });

        addTamilDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTamilDescView.setVisibility(View.GONE);
                tamilTitleDescLayout.setVisibility(View.VISIBLE);
            }
        });

        feeCheckBox = findViewById(R.id.feeCheckBox);
        noticeMessageView = findViewById(R.id.tvNoticeMessage);
        cardFeeNotificationLayout = findViewById(R.id.rlCardFeeNotification);
        cardFeeNotificationLayout.setVisibility(View.GONE);

        // The label is filled with the fixed amount 50 formatted without decimals, giving "50". It
        // does not read the fee preferences used by the notice and the payment session.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign),
                String.format(Locale.ENGLISH, "%.0f", 50.0)));

        // Ticking the box is required by isFormValid, so every change refreshes Next.
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updateFormState();
            }
        });

        uploadVideoLayout = findViewById(R.id.rlUploadVideo);
        frontImageContainer = findViewById(R.id.llIVFront);
        frontImageView = findViewById(R.id.ivFront);
        backImageContainer = (LinearLayout) findViewById(R.id.llIVBack);
        backImageView = (AppCompatImageView) findViewById(R.id.ivBack);
        videoImageView = findViewById(R.id.ivVideo);

        typeGroup = findViewById(R.id.rgType);
        privateRadio = findViewById(R.id.rbPrivate);
        publicRadio = findViewById(R.id.rbPublic);
        // Attached before privateRadio.setChecked below, so the initial check sets visibilityType
        // to typeOneValue.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (privateRadio.isChecked()) {
                    visibilityType = typeOneValue;
                } else {
                    visibilityType = typeTwoValue;
                }
            }
        });
        privateRadio.setChecked(true);

        notifyGroup = findViewById(R.id.rgNotify);
        notifyYesRadio = findViewById(R.id.rbNotifyYes);
        notifyNoRadio = findViewById(R.id.rbNotifyNo);
        notifyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                notifyEnabled = notifyYesRadio.isChecked();
            }
        });
        notifyYesRadio.setChecked(true);

        stopDonationsGroup = findViewById(R.id.rgStopDonations);
        stopDonationsYesRadio = findViewById(R.id.rbStopDonationsYes);
        stopDonationsNoRadio = findViewById(R.id.rbStopDonationsNo);
        stopDonationsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                stopDonations = stopDonationsYesRadio.isChecked();
            }
        });
        stopDonationsYesRadio.setChecked(true);

        campaignTitleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);
        amountLayout = findViewById(R.id.tilEtAmount);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        bankLayout = findViewById(R.id.tilEtBank);

        dateView = findViewById(R.id.tvDate);
        creatorNameLayout = findViewById(R.id.tilEtCreatorName);
        titleSinhalaLayout = findViewById(R.id.tilEtCampaignTitleSi);
        titleTamilLayout = findViewById(R.id.tilEtCampaignTitleTa);
        descriptionSinhalaLayout = findViewById(R.id.tilEtDescriptionSi);
        descriptionTamilLayout = findViewById(R.id.tilEtDescriptionTa);
        accountNameLayout = findViewById(R.id.tilEtAccountName);


        campaignTitleErrorLayout = findViewById(R.id.llError1);
        titleSinhalaErrorLayout = findViewById(R.id.llError1_1);
        titleTamilErrorLayout = findViewById(R.id.llError1_2);
        accountNameErrorLayout = findViewById(R.id.llError1_3);
        descriptionErrorLayout = findViewById(R.id.llError2);
        descriptionSinhalaErrorLayout = findViewById(R.id.llError2_1);
        descriptionTamilErrorLayout = findViewById(R.id.llError2_2);
        amountErrorLayout = findViewById(R.id.llError3);
        accountNumberErrorLayout = findViewById(R.id.llError4);
        bankErrorLayout = findViewById(R.id.llError5);
        spareErrorLayout = findViewById(R.id.llError6);
        creatorNameErrorLayout = findViewById(R.id.llError7);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);

        datePickerLayout = findViewById(R.id.llDatePicker);

        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);

        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        alertCancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Starts with the alert hidden and the selfie section shown.
        toggleDeleteAccountAlert(false);

        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDeleteAccountAlert(false);
            }
        });

        // Cancel in the alert discards the selfie: path and URL cleared, upload icon restored,
        // preview hidden. The form refresh then disables Next until a new selfie is chosen.
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selfieImagePath = "";
                selfieImageUrl = "";
                selfieImageView.setImageDrawable(getDrawable(R.drawable.ic_upload_image));
                selfieImageLayout.setVisibility(View.GONE);
                updateFormState();

                toggleDeleteAccountAlert(false);
            }
        });

        uploadSelfieLayout = findViewById(R.id.rlUploadSelfie);

        // Front and back preview containers start hidden; a chosen image shows only as the
        // checkmark on its tile.
        frontImageContainer.setVisibility(View.GONE);
        backImageContainer.setVisibility(View.GONE);

        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);

        frontImageLayout = findViewById(R.id.rlUploadFrontImage);
        backImageLayout = findViewById(R.id.rlUploadBackImage);
        nextButton = findViewById(R.id.btnNext);

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer fragment is placed in container_view without a back-stack entry.
        // setupNavigationDrawer then binds the drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false,
                "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The video tile opens the source chooser directly, without the permission check in
        // requestMediaPermissions.
        uploadVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboardFromFocus(CreateNewCampaignActivity.this);

                showImagePickerDialog();
            }
        });

        frontImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboardFromFocus(CreateNewCampaignActivity.this);

                // imageTarget is set before the chain starts, because the result handler reads it
                // to decide which slot gets the path.
                imageTarget = 1;

                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(CreateNewCampaignActivity.this).compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        backImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboardFromFocus(CreateNewCampaignActivity.this);

                // Back image uses the same 101 code as the front, so imageTarget alone tells the
                // two apart.
                imageTarget = 2;

                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(CreateNewCampaignActivity.this).compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        uploadSelfieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only imageTarget is set here. The picker chain runs later from
                // onProceed, after the guide dialog, which cannot be cancelled.
                imageTarget = 3;
                hideKeyboardFromFocus(CreateNewCampaignActivity.this);

                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment newFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                newFragment.setCancelable(false);
                newFragment.show(fragmentManager, "loanImageGuideDialogFragment");
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The calendar is moved forward one day and the picker opens on that day, with an
                // English locale.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DATE, 1);

                DatePickerDialog dpd = DatePickerDialog.newInstance(CreateNewCampaignActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setMinDate(now);
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);

                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start of submission. Everything after this runs through the confirmation, upload
                // and event handlers.
                requestSecurityConfirmation();
            }
        });

        setKeyboardVisibilityListener(this);

        setupFieldListeners();

        addCardLayout = findViewById(R.id.rlAddNewCard);
        addAccountLayout = findViewById(R.id.rlAddNewAccount);

        payAccountsList = findViewById(R.id.rvPayAccounts);
        cardsList = findViewById(R.id.rvCards);

        payAccountsList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cardsList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));

        cardsAdapter = new PaymentMethodAdapter(this, false);
        cardsList.setAdapter(cardsAdapter);

        payAccountsAdapter = new PaymentMethodAdapter7(this, false);
        payAccountsList.setAdapter(payAccountsAdapter);

        payAccountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentAction(PaymentCard item, int position) {

            }

            @Override
            public void onPaymentSelected(PaymentCard item, int position) {
                // Selecting a pay account passes -1 to the cards adapter so only one list shows a
                // selection. The refresh then switches the notice to the local fee.
                selectedAccount = item;

                payAccountsAdapter.setSelectedPosition(position);
                payAccountsAdapter.notifyDataSetChanged();

                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();

                updateFormState();
            }
        });

        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard item, int position) {
                // Selecting a card clears the pay-account selection with -1. The refresh switches
                // the notice to the foreign fee.
                selectedAccount = item;

                payAccountsAdapter.setSelectedPosition(-1);
                payAccountsAdapter.notifyDataSetChanged();

                cardsAdapter.setSelectedPosition(position);
                cardsAdapter.notifyDataSetChanged();

                updateFormState();
            }
        });

        // The add-account tile appears only when ADD_ACCOUNTS_ENABLED is set. Its screen opens
        // only if isScreenLockSet passes, and its result (77) reaches the reload branch of
        // onActivityResult.
        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isScreenLockSet()) {
                        Intent registerIntent = new Intent(CreateNewCampaignActivity.this, AddBankAccountCargillsActivity.class);
                        registerIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        startActivityForResult(registerIntent, 77);
                    }
                }
            });
        } else {
            addAccountLayout.setVisibility(View.GONE);
        }

        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read again on click with default true, so a removed key no
                    // longer blocks adding a card, while an explicit false shows
                    // card_adding_disabled.
                    if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                        if (isScreenLockSet()) {
                            Intent registerIntent = new Intent(CreateNewCampaignActivity.this, AddCargillsCardActivity.class);
                            registerIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                            registerIntent.putExtra("AMOUNT", "1");
                            registerIntent.putExtra("isAddingForeignCard", true);
                            registerIntent.putExtra("isFromDashboardAddCard", false);

                            startActivityForResult(registerIntent, 76);
                        }
                    } else {
                        showErrorDialog(CreateNewCampaignActivity.this, "",
                                getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                    }
                }
            });
        } else {
            addCardLayout.setVisibility(View.GONE);
        }

        // Runs after both adapters and listeners exist, since loadAccounts sets positions on them
        // and calls updateFormState.
        loadAccounts();

        requestInitialData();

        updateFormState();
        // With all flags false, this opens step one and sets its button state.
        showStep(1);
    }

    /**
     * Showing is delayed 170 ms on the main looper and also disables Next. Hiding happens at once
     * and restores the selfie section.
     */
    private void toggleDeleteAccountAlert(final boolean toggle) {
        if (toggle) {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteAccountLayout.setVisibility(View.VISIBLE);
                    selfieMainLayout.setVisibility(View.GONE);

                    nextButton.setEnabled(false);
                    nextButton.setBackground(ContextCompat.getDrawable(CreateNewCampaignActivity.this,
                            R.drawable.inactive_round_button_blue));
                }
            }, 170);

        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            selfieMainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline, the loading view is hidden and a snackbar anchored on the account number field is
     * shown instead of starting FetchBanksJob.
     */
    private void requestInitialData() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This EventBus call is paired with the one in onStop, and any Throwable it raises is
        // ignored.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads payment methods from preferences, so a newly stored account or card can become the
     * selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJob(GetAllBankAccountsWebJobCompletedEvent event) {
        hideLoading();
        loadAccounts();
    }

    /**
     * Each successful upload stores its URL and starts the next one: type 1 leads to the back
     * image, 2 to the selfie, and 3 to the video through submitSelfieImage. A null or non-success
     * status stops the chain with a snackbar. Pressing Next again restarts from the front image
     * and uploads all three again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            if (event.getImageType() == 1) {
                frontImageUrl = event.getImageName();
                uploadImage(backImagePath, 2);
            } else if (event.getImageType() == 2) {
                backImageUrl = event.getImageName();
                uploadImage(selfieImagePath, 3);
            } else if (event.getImageType() == 3) {
                selfieImageUrl = event.getImageName();
                submitSelfieImage(videoPath);
            }
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    /**
     * Despite its name, this starts UploadVideoJob with the video path; the selfie URL is already
     * stored by then.
     */
    private void submitSelfieImage(String videoPath) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadVideoJob(videoPath));
        } else {
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Card path after the payment screen succeeds. It sends CreateCampaignJob2 with the card id
     * and the orderId and transactionId from the payment session, with empty strings for the
     * translated titles and the account name; the descriptions are not among its arguments.
     * selectedBank and selectedAccount must be non-null here.
     */
    public void submitCampaign() {
        showLoading();
        jobManager.addJobInBackground(new CreateCampaignJob2(password, campaignTitleLayout.getEditText().getText().toString(),
                "", "", date, visibilityType, creatorNameLayout.getEditText().getText().toString(),
                nicLayout.getEditText().getText().toString(), frontImageUrl,
                backImageUrl, selfieImageUrl, videoId, accountNumberLayout.getEditText().getText().toString(),
                selectedBank.getBankCode(), "",
                notifyEnabled, "", amountLayout.getEditText().getText().toString(),
                stopDonations, selectedAccount.getCardId(), orderId, transactionId));
    }

    /**
     * Runs after the video upload. A bank account (isAccount) creates the campaign at once, with
     * the translations, descriptions and account id. A card goes through submitCampaignFee and the
     * payment screen first.
     */
    private void submitLocalCampaign() {
        if (selectedAccount.isAccount()) {
            showLoading();
            jobManager.addJobInBackground(new CreateCampaignJob(password, campaignTitleLayout.getEditText().getText().toString(),
                    titleSinhalaLayout.getEditText().getText().toString(),titleTamilLayout.getEditText().getText().toString(), date, visibilityType,
                    creatorNameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(),
                    frontImageUrl,
                    backImageUrl, selfieImageUrl, videoId, accountNumberLayout.getEditText().getText().toString(),
                    selectedBank.getBankCode(), accountNameLayout.getEditText().getText().toString(),
                    notifyEnabled, "", amountLayout.getEditText().getText().toString(),
                    stopDonations, "" + selectedAccount.getAccountDetails().getId(), descriptionLayout.getEditText().getText().toString(),
                    descriptionSinhalaLayout.getEditText().getText().toString(), descriptionTamilLayout.getEditText().getText().toString()));
        } else {
            submitCampaignFee();
        }
    }

    /**
     * The amount is the foreign fee preference, "50" when unset, charged in the card's currency
     * code for CAMPAIGN_TYPE.
     */
    private void submitCampaignFee() {
        showLoading();
        jobManager.addJobInBackground(new CreateUpdateSessionJob(preferences.getString("charity_campaign_reg_foreign_fee", "50"), selectedAccount.getCurrencyCode(), selectedAccount.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL));
    }

    /**
     * On success the session, order and transaction ids are stored before ThreeDSWebViewActivity
     * opens, because submitCampaign later sends orderId and transactionId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(final PaySessionResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            orderId = event.getOrderId();
            transactionId = event.getTransactionId();

            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(intent, 8101);
        } else {
            // On failure orderId serves as the message, unless it is empty or the text "null", in
            // which case the default error is shown.
            showErrorDialog(this, null, event.getOrderId() != null && !event.getOrderId().equalsIgnoreCase("") && !event.getOrderId().equalsIgnoreCase("null") ? event.getOrderId() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * A SUCCESS text starts the foreign cards request again through requestForeignCards; anything
     * else shows the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(final JsonText event) {
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            requestForeignCards();
        } else {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
    }

    /**
     * Success opens the result screen. Otherwise the body is shown, unless it is null, empty or
     * the text "null", in which case the default error message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCreateCampaignCompletedWebJobEvent(final TextPairG event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            launchResultScreen(true, "", "", "", false, null);
        } else {
            if (event.getBody() != null && !event.getBody().equalsIgnoreCase("") &&
                    !event.getBody().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, event.getBody(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Loading stays visible on success because the next submission step shows its own. Only
     * failure hides it and reports video_upload_failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoUploadWebJobCompletedEvent(final KeyLabel event) {
        if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            videoId = event.getLabel();
            submitLocalCampaign();
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getResources().getString(R.string.video_upload_failed));
        }
    }

    /**
     * Unlike the other handlers this annotation sets no thread mode, so the work is moved to the
     * UI thread here before views are touched.
     */
    @Subscribe
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(final GroupList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                banks = event.getGroups();

                AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(CreateNewCampaignActivity.this,
                        R.layout.activity_main,
                        R.id.tvTextView, banks);
                AutoCompleteTextView bankTextView = (AutoCompleteTextView) bankLayout.getEditText();
                bankTextView.setAdapter(autoCompleteAdapter);

                bankTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> AdapterView, View view, int i, long l) {
                        // Tapping a suggestion sets selectedBank directly and writes its name
                        // back, so step two can open without a validation pass.
                        selectedBank = (Bank) AdapterView.getItemAtPosition(i);
                        bankLayout.getEditText().setText(selectedBank.getBankName());
                        updateFormState();
                    }
                });

                // Threshold 1 makes suggestions appear after the first typed character.
                bankTextView.setThreshold(1);

                // Every bank-list result also reloads payment methods and starts loadBankList,
                // which shows loading again.
                loadAccounts();
                loadBankList(true);
            }
        });
    }

    /**
     * Codes 9 and 10 come from requestMediaPermissions. Other codes are ignored after the super
     * call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9: {
                // Counts as granted only when every permission asked for is held; then
                // requestMediaPermissions opens the chooser.
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {

                    requestMediaPermissions();
                } else {
                    // Denied for good: point the user to the settings
                    if (permissions.length != 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        // Settings opens with request 19, whose result lands in the reload branch
                        // of onActivityResult.
                        showErrorDialog(CreateNewCampaignActivity.this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        }, false, 0, false, 0, false);
                    }
                }
                return;
            }
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();
                } else {
                    // Same handling as the camera case, with the gallery message. A denial that
                    // still allows a rationale shows nothing here.
                    if (permissions.length != 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        showErrorDialog(CreateNewCampaignActivity.this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        }, false, 0, false, 0, false);
                    }
                }
                return;
            }
        }


    }
}

/*
 * Collects a new payment card's holder name, number, expiry and CVV, checks them, and registers
 * the card through a 3DS session. Network work is passed as job objects to
 * jobManager.addJobInBackground, and
 * outcomes arrive as EventBus events on the main thread, each handled by the @Subscribe method for
 * that event type, so onStart must register the activity before any result can be handled. The
 * submit path runs createSession, then ThreeDSWebViewActivity under request 8101, then
 * PaymentResultActivity under request 233, whose result goes back to the caller with the session,
 * order, transaction and 3DS ids. Card-number lookups set cardValid, which validateForm needs
 * before submit is enabled. A stored-session path through requests 234 and 235 ends in
 * submitSavedCard and addCard.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AddCardJob;
import app.jobs.AddCardJob2;
import app.jobs.CardTypeJob;
import app.jobs.CheckBinJob;
import app.jobs.CheckForeignCardJob;
import app.jobs.CheckForeignCardTypeJob;
import app.jobs.CreateAndUpdateSessionJob;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;
import android.widget.EditText;

import app.adapters.AutocompleteAdapter;
import analytics.AnalyticsEvent;
import listeners.DialogCallback;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CardNumberGuideDialog;
import app.dialog.EnterPasswordDialogFragment;
import app.events.CardResult;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.CreateSessionEvent;
import app.events.JsonLabel;
import app.events.NameAlias;
import app.events.SectionRecord;
import app.events.TitledEntry;
import app.model.AccountInfo;
import app.model.ExchangeRate;
import app.model.Option;
import app.model.PaymentCard;
import app.model.PostalAddress;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.text.SpacingTextWatcher;

/**
 * The activity also serves as the password-dialog listener, whose onPasswordEntered leads to
 * submitSavedCard. It is the keyboard-visibility listener too, so every show or hide of the
 * keyboard re-runs validateForm.
 */
public class AddCargillsCardActivity extends BaseActivity implements EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "AddCargillsCardActivity";
    private TextInputLayout nameLayout, cardNumberLayout, expiryLayout, cvvLayout;
    private LinearLayout nameErrorLayout, cardErrorLayout, expiryErrorLayout, cvvErrorLayout, currencyErrorLayout;
    private LinearLayout currencyLayout;
    private TextInputLayout currencyInputLayout;
    private LinearLayout contactLayout, passwordInfoLayout;
    private Switch securityOptionSwitch;
    /**
     * Parsed card details, filled by readCardDetails or createSession and read later by
     * submitSavedCard. cleanCardNumber is the digits only, with every "-" removed.
     */
    String cleanCardNumber = "", expiryMonth = "", expiryYear = "", cvv = "";
    private Button submitButton;

    private boolean defaultCard = false;
    private AppCompatCheckBox defaultCheckBox, termsCheckBox;
    private AppCompatImageView cardImage;

    private final DateFormat dateFormat = new SimpleDateFormat("yyyy mm");

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private EditText oldPasswordEdit, newPasswordEdit, emailEdit;
    private Handler handler;
    /**
     * sessionId, orderId, transactionId and threeDsId are copied into the result intent on request
     * 233. orderId and transactionId are filled only by submitSavedCard from prefs, and sessionId
     * only by the payment-gateway session event, so any of them may still be null when returned.
     */
    private String sessionId, cardNumber, orderId, transactionId, amount, currency, token = "", threeDsId;
    private String source;
    /**
     * cardValid is set by onCheckCcWebJobCompletedEvent and cleared on any card number edit. areFieldsValid treats
     * it as the card number's validity, so submit stays disabled until a lookup has succeeded.
     */
    private boolean fromDashboard = false, fromManagePayment = false, cardValid = false;
    private String fromScreen = "";
    private boolean foreignCard = false;
    /**
     * Currency entries from the currency list event. validateField matches the typed currency code
     * against them, and selectedBank keeps the match.
     */
    private ArrayList<ExchangeRate> bankList = new ArrayList<>();
    private ExchangeRate selectedBank;
    private CustomFontTextView noticeText;
    private boolean fromSelectPayment = false;
    private boolean fromFmtPayment = false;

    private CustomFontTextView termsInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargills_pay);
        // LKR is the starting currency and stays unless the foreign-card extra switches it to USD,
        // or a currency is picked from the list.
        currency = "LKR";
        noticeText = findViewById(R.id.tv3DSNotice);
        currencyLayout = findViewById(R.id.llCurrency);
        currencyErrorLayout = findViewById(R.id.llCurrencyError);
        currencyInputLayout = findViewById(R.id.tilEtCurrency);
        if (getIntent().hasExtra("fromScreen")) {
            fromScreen = getIntent().getStringExtra("fromScreen");
        }
        if (getIntent().hasExtra("fromSelectPaymentMethods")) {
            fromSelectPayment = getIntent().getBooleanExtra("fromSelectPaymentMethods", false);
        }
        if (getIntent().hasExtra("fromFMTPaymentScreen")) {
            fromFmtPayment = getIntent().getBooleanExtra("fromFMTPaymentScreen", false);
        }

        // The presence of the extra alone marks the flow as foreign-currency. Its boolean value
        // only sets foreignCard, while the currency and the 3DS notice switch even if the value is
        // false.
        if (getIntent().hasExtra("isAddingForeignCard")) {
            foreignCard = getIntent().getBooleanExtra("isAddingForeignCard", false);
            currency = "USD";
            noticeText.setText(getString(R.string.add_card_3ds_verification_notice));
        } else {
            currency = "LKR";
            noticeText.setText(getString(R.string.add_card_3ds_verification_notice_lkr));
        }

        // Both flags are set only when the extra is present and true. They are passed on to
        // PaymentResultActivity unchanged.
        if (getIntent().hasExtra("isFromDashboardAddCard"))
            if (getIntent().getBooleanExtra("isFromDashboardAddCard", false))
                fromDashboard = true;
        if (getIntent().hasExtra("fromManagePaymentMethods"))
            if (getIntent().getBooleanExtra("fromManagePaymentMethods", false))
                fromManagePayment = true;

        termsCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox4);
        termsInfoView = findViewById(R.id.tvCheckBox3);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        termsCheckBox.setText(getResources().getString(R.string.i_do_hearby_give_permission_to_tokenize_card_details));
        String redString = getResources().getString(R.string.cc_tokenization_info_2);
        SpannableString redSpannable= new SpannableString(redString);
        // The whole info string is coloured and underlined so it reads as a link. The click
        // listener on the view, not a span, opens TokenizationInfoActivity.
        redSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_color_blue)), 0, redString.length(), 0);
        redSpannable.setSpan(new UnderlineSpan(), 0, redString.length(), 0);
        builder.append(redSpannable);
        termsInfoView.setText(builder, TextView.BufferType.SPANNABLE);
        termsInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddCargillsCardActivity.this, TokenizationInfoActivity.class));
            }
        });

        // Submit depends on this checkbox, so each tick or untick re-runs the full form check and
        // updates the button.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                validateForm();
                hideKeyboardFromFocus(AddCargillsCardActivity.this);
            }
        });

        // prefs is the PAYMASTER_SHARED_PREF file, held apart from preferences. submitSavedCard
        // reads and clears the pending order and transaction keys from it.
        prefs = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        contactLayout = findViewById(R.id.rl_contact);

        oldPasswordEdit = findViewById(R.id.etOldPassword);
        newPasswordEdit = (EditText) findViewById(R.id.etNewPassword);
        emailEdit = (EditText) findViewById(R.id.etEmail);

        securityOptionSwitch = findViewById(R.id.securityOptionSwitch);
        passwordInfoLayout = findViewById(R.id.ll_password_info);
        passwordInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = preferences.getString(AppConstants.CBSL_GUIDELINE_MESSAGE_EN, "");
                int langCode = preferences.getInt("SELECTED_LANGUAGE", 15);
                // 16: Sinhala, 17: Tamil, anything else falls back to English
                if (langCode == 16) {
                    message = preferences.getString(AppConstants.CBSL_GUIDELINE_MESSAGE_SI, "");
                } else if (langCode == 17) {
                    message = preferences.getString(AppConstants.CBSL_GUIDELINE_MESSAGE_TA, "");
                }
                showWarningDialog(AddCargillsCardActivity.this,
                        "",
                        message,
                        getString(R.string.ok),
                        "",
                        false,
                        null,
                        false,
                        false,
                        false);
            }
        });
        // The switch shows on when DEFAULT_SECURITY_OPTION is anything but 0, with a missing key
        // counting as 0. Its change listener does nothing, so toggling it changes no stored
        // setting.
        securityOptionSwitch.setChecked(!(preferences.getInt(AppConstants.DEFAULT_SECURITY_OPTION, 0) == 0));
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String contact = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                // Opens a view intent on a fixed URL prefix followed by the number stored under
                // ADD_CARD_CONTACT_NUMBER.
                Intent openViberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contact));
                startActivity(openViberIntent);
            }
        });
        securityOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });

        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the field holds exactly 4 characters, focus and cursor are dropped and the
                // keyboard hidden. Shorter or longer text only touches handler, and only when it
                // is set.
                if (oldPasswordEdit.getText() != null) {
                    if (oldPasswordEdit.getText().length() == 4) {
                        oldPasswordEdit.clearFocus();
                        oldPasswordEdit.setCursorVisible(false);
                        hideKeyboardFromFocus(AddCargillsCardActivity.this);
                    } else if (handler != null) {
                        handler.removeCallbacks(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (newPasswordEdit.getText() != null) {
                    if (newPasswordEdit.getText().length() == 4) {
                        newPasswordEdit.clearFocus();
                        newPasswordEdit.setCursorVisible(false);
                        hideKeyboardFromFocus(AddCargillsCardActivity.this);
                    } else if (handler != null) {
                        handler.removeCallbacks(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        LinearLayout setAsDefaultLayout = findViewById(R.id.set_as_default_ll);
        TextView titlePurposeTv = findViewById(R.id.titlePurposeTv);
        submitButton = findViewById(R.id.submitButton);
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));

        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy, matching this call.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        if (getIntent() != null)
            source = getIntent().getStringExtra(AppConstants.IS_FROM);

        defaultCheckBox = findViewById(R.id.isDefaultCb);

        // The saved cards are read as a JSON list of PaymentCard. A missing or empty value leaves
        // an empty list, which counts as the user having no cards.
        String cardsJson = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
        ArrayList<PaymentCard> cards = new ArrayList<>();
        if (cardsJson != null) {
            if (cardsJson.length() > 0) {
                Type listType = new TypeToken<List<PaymentCard>>() {
                }.getType();
                cards = new Gson().fromJson(cardsJson, listType);
            }
        }

        // amount is taken from the AMOUNT extra when present. It is later replaced by
        // submitSavedCard with the value stored in prefs.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("AMOUNT") != null) {
                amount = getIntent().getExtras().getString("AMOUNT");
            }
        }

        // For a local card with no saved cards, the new card is made default and the choice is
        // hidden. With saved cards the user decides, and it starts unchecked. Foreign cards never
        // show the option, and defaultCard stays false.
        if (!foreignCard) {
            if (cards.size() > 0) {
                defaultCard = false;
                setAsDefaultLayout.setVisibility(View.VISIBLE);
            } else {
                defaultCard = true;
                setAsDefaultLayout.setVisibility(View.GONE);
            }
        } else {
            setAsDefaultLayout.setVisibility(View.GONE);
        }

        currencyLayout.setVisibility(View.GONE);

        // The checkbox is set before its listener is attached below, so this call does not run the
        // toggle and defaultCard stays in step with the box.
        defaultCheckBox.setChecked(defaultCard);

        LinearLayout backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 5 marks a user exit. onBackPressed returns the same code.
                setResult(5);
                finish();
            }
        });

        Typeface jakartasans_regular = Typeface.createFromAsset(getAssets(), getString(R.string.jakartasans_regular));
        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        cardNumberLayout = findViewById(R.id.tilEtCardNumber);
        cardErrorLayout = findViewById(R.id.llError2);
        expiryLayout = findViewById(R.id.tilEtExp);
        expiryErrorLayout = findViewById(R.id.llError3);
        cvvLayout = findViewById(R.id.tilEtCVV);
        cvvErrorLayout = findViewById(R.id.llError4);

        cardNumberLayout.getEditText().setTypeface(jakartasans_regular);

        cardImage = findViewById(R.id.iv_card_number_guide);

        // Opens the card-number guide dialog. The assignment below replaces this listener with one
        // that does the same.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog alert = CardNumberGuideDialog
                        .newInstance(
                                true);
                alert.show(fm, "card_number_guide_fragment");
            }
        });

        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                CardNumberGuideDialog alert = CardNumberGuideDialog
                        .newInstance(
                                true);
                alert.show(fm, "card_number_guide_fragment");
            }
        });

        // Flips the flag instead of reading the new checked state. This relies on defaultCard and
        // the box starting equal, as set above.
        defaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                defaultCard = !defaultCard;
            }
        });

        // The button starts disabled with the inactive background. The first validateForm call,
        // from a keyboard change or a field action, sets both to match the form.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createSession();
            }
        });

        // The length checks elsewhere count these separators: expiry is complete at 5 characters,
        // e.g. 12/27, and the card number at 19, e.g. 16 digits plus three dashes.
        expiryLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(expiryLayout.getEditText(), "/", 2));
        cardNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(cardNumberLayout.getEditText(), "-", 4, 8, 12));

        cardNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (cardNumberLayout.getEditText().getText().toString().length() > 0) {
                    // Only the first character picks the icon. A leading 5 or 4 selects its own
                    // drawable, any other start or an empty field shows the generic card image.
                    if (cardNumberLayout.getEditText().getText().toString().startsWith("5")) {
                        cardImage.setImageDrawable(getResources().getDrawable(R.drawable.mastercard));
                    } else if (cardNumberLayout.getEditText().getText().toString().startsWith("4")) {
                        cardImage.setImageDrawable(getResources().getDrawable(R.drawable.visa_low_res));
                    } else {
                        cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_credit_card));
                    }
                } else {
                    cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_credit_card));
                }

                // Any edit to the number voids the result of an earlier lookup.
                cardValid = false;

                // Marks a lookup as due once 7 or more characters are typed, and clears it below
                // that. onCheckCcWebJobCompletedEvent clears it again after a lookup answers.
                if (cardNumberLayout.getEditText().getText().length() >= 7) {
                    if (!binLookupPending) {
                        binLookupPending = true;
                    }
                } else {
                    if (binLookupPending) {
                        binLookupPending = false;
                    }
                }

                if(cardNumberLayout.getEditText().getText() != null) {
                    // At 19 characters the number is complete, e.g. 4111-1111-1111-1111, so focus
                    // moves on to the expiry field.
                    if (cardNumberLayout.getEditText().getText().toString().length() == 19) {
                        expiryLayout.getEditText().requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        expiryLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (expiryLayout.getEditText().getText() != null) {
                    // A 5-character expiry such as 12/27 is complete. Focus moves to CVV and the
                    // form is rechecked, and a failed check repaints the button as inactive.
                    if (expiryLayout.getEditText().getText().toString().length() == 5) {
                        cvvLayout.getEditText().requestFocus();
                        if(!validateForm()){
                            submitButton.setBackground(ContextCompat.getDrawable(AddCargillsCardActivity.this, R.drawable.inactive_round_button_blue));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Acts only when the field loses focus, and sends the first seven digits for lookup while
        // one is due. setOnFocusChangeListener keeps only one listener per view.
        cardNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (cardNumberLayout.getEditText().getText() != null) {
                        if (cardNumberLayout.getEditText().getText().toString().length() >= 7) {
                            if (binLookupPending) {
                                String bin = cardNumberLayout.getEditText().getText().toString().replace("-", "").substring(0, 7);
                                checkCardNumber(bin);
                            }
                        }
                    }
                }
            }
        });

        boolean userEnteredPassword = preferences.getBoolean(AppConstants.USER_ENTERED_PASSWORD, false);

        // The currency field, like the four fields below, rechecks the whole form on the Done
        // action. Returning false leaves the default Done handling in place, such as closing the
        // keyboard.
        currencyInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateForm();
                }
                return false;
            }
        });

        // The focus listeners run on both gaining and losing focus, so a field's error display is
        // refreshed each time the user enters or leaves it.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(nameLayout);
            }
        });

        // Replaces the BIN lookup listener set above
        cardNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Validating the card number sends a lookup through checkCardNumber once 9 or more
                // characters are typed. Its validity comes back through cardValid, not through
                // this call.
                validateField(cardNumberLayout);
            }
        });

        expiryLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(expiryLayout);
            }
        });

        cvvLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(cvvLayout);
            }
        });

        cardNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateForm();
                }
                return false;
            }
        });

        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateForm();
                }
                return false;
            }
        });

        expiryLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateForm();
                }
                return false;
            }
        });

        cvvLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateForm();
                }
                return false;
            }
        });

        // Registering here makes each keyboard show or hide re-run validateForm, which keeps the
        // submit button in step with the fields.
        setKeyboardVisibilityListener(this);
    }

    /**
     * Both sides of the condition require the same two things, so the foreign-card flag does not
     * change the outcome: every field valid and the terms box ticked. The button's enabled state
     * and background are set together, and the result is returned so callers can react.
     */
    private boolean validateForm() {
        if((foreignCard && areFieldsValid() && termsCheckBox.isChecked()) ||
                (!foreignCard && areFieldsValid() && termsCheckBox.isChecked())
        ){
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            return true;
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            return false;
        }
    }

    /**
     * Each validateField call runs even after a failure, with no short-circuit, so every field
     * shows its error at once. The card number is judged only by cardValid, and the currency field
     * is checked only for foreign cards.
     */
    private boolean areFieldsValid() {
        boolean isValid = true;
        if (!validateField(nameLayout)) {
            isValid = false;
        }
        if (!validateField(expiryLayout)) {
            isValid = false;
        }
        if (!validateField(cvvLayout)) {
            isValid = false;
        }
        if(foreignCard){
            if (!validateField(currencyInputLayout)) {
                isValid = false;
            }
        }
        if (!cardValid) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * The layout is matched by identity. An empty field clears its error without passing, and a
     * non-empty invalid one shows the field's message. Any layout not listed here passes.
     */
    private boolean validateField(TextInputLayout textInputLayout) {
        if (textInputLayout == nameLayout) {
            // A name passes with 4 to 49 characters. For example, "Anna" passes, while "Ann" fails
            // with the invalid-name error.
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, AddCargillsCardActivity.this);
                return true;
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, AddCargillsCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_name), nameErrorLayout, AddCargillsCardActivity.this);
                }
                return false;
            }
        } else if (textInputLayout == expiryLayout) {
            // Only the length is checked: any 5 characters pass, e.g. 12/27, and month and year
            // values are not tested here.
            if (textInputLayout.getEditText().getText().length() == 5) {
                CryptoUtils.showFieldError(textInputLayout, null, expiryErrorLayout, AddCargillsCardActivity.this);
                return true;
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, expiryErrorLayout, AddCargillsCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_expiry_date), expiryErrorLayout, AddCargillsCardActivity.this);
                }
                return false;
            }
        } else if (textInputLayout == cvvLayout) {
            // Three or more CVV characters pass, with no upper bound here.
            if (textInputLayout.getEditText().getText().length() >= 3) {
                CryptoUtils.showFieldError(textInputLayout, null, cvvErrorLayout, AddCargillsCardActivity.this);
                return true;
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, cvvErrorLayout, AddCargillsCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_cvv), cvvErrorLayout, AddCargillsCardActivity.this);
                }
                return false;
            }
        } else if (textInputLayout == cardNumberLayout) {
            // From 9 characters, e.g. "4111-1111", the dashes are removed and the first seven
            // digits, "4111111", are sent for lookup. This branch always returns false, because
            // validity arrives later through the lookup result.
            if(cardNumberLayout.getEditText().getText().toString().length() >= 9) {
                String bin = cardNumberLayout.getEditText().getText().toString().replace("-","").substring(0, 7);
                checkCardNumber(bin);
                return false;
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, cardErrorLayout, AddCargillsCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_creadit_card_number), cardErrorLayout, AddCargillsCardActivity.this);
                }
                return false;
            }
        } else if(textInputLayout == currencyInputLayout) {
            // An entry matches when the typed text equals its currency code, ignoring case. The
            // field is then rewritten with the code's stored spelling and the dropdown closed.
            // With no match the field fails, while an empty field passes.
            if (textInputLayout.getEditText().getText().toString().length() > 0) {
                for (ExchangeRate bank : bankList) {
                    if (textInputLayout.getEditText().getText().toString().equalsIgnoreCase(bank.getCurrencyCode())) {
                        selectedBank = bank;
                        textInputLayout.getEditText().setText(selectedBank.getCurrencyCode());
                        AutoCompleteTextView bankText = ((AutoCompleteTextView) currencyInputLayout.getEditText());
                        bankText.dismissDropDown();
                        CryptoUtils.showFieldError(textInputLayout, null, currencyErrorLayout, AddCargillsCardActivity.this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(textInputLayout, getResources().getString(R.string.invalid_bank_name), currencyErrorLayout, AddCargillsCardActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, currencyErrorLayout, AddCargillsCardActivity.this);
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the entered cardholder name under USER_CARD_NAME through preferencesEditor, then opens the
     * result screen under request 233. All the entry flags are passed along so that screen knows
     * where the user came from.
     */
    @SuppressLint("RestrictedApi")
    void openPaymentResult(boolean success) {
        preferencesEditor.putString(AppConstants.USER_CARD_NAME, nameLayout.getEditText().getText().toString());
        preferencesEditor.apply();
        Intent resultPage = new Intent(AddCargillsCardActivity.this, PaymentResultActivity.class);
        resultPage.putExtra("SUCCESS", success);
        resultPage.putExtra("transactionId", transactionId);
        resultPage.putExtra("IS_FROM_ADD_CARD", true);
        resultPage.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        resultPage.putExtra("isFromDashboardAddCard", fromDashboard);
        resultPage.putExtra("isAddingForeignCard", foreignCard);
        resultPage.putExtra("fromManagePaymentMethods", fromManagePayment);
        resultPage.putExtra("fromSelectPaymentMethods", fromSelectPayment);
        resultPage.putExtra("fromFMTPaymentScreen", fromFmtPayment);
        startActivityForResult(resultPage, 233);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8101: 3DS verification screen
        if ((requestCode == 8101) && (resultCode == RESULT_OK)) {
            // Only a "result" extra equal to SUCCESS, ignoring case, continues to the result page.
            // Any other value shows the 3DS failure dialog, and a missing extra does nothing.
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    openPaymentResult(true);
                } else {

                    showErrorDialog(
                            AddCargillsCardActivity.this,
                            null,
                            getString(R.string.add_card_3ds_failed_error),
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            true, 0, false, 0, false
                    );
                }
            }
        } else {
            // The result screen's answer is passed straight back to this activity's caller, and
            // the activity finishes in every branch.
            if ((requestCode == 233)) {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("TID", transactionId);
                    dataIntent.putExtra("OID", orderId);
                    dataIntent.putExtra("SID", sessionId);
                    dataIntent.putExtra("3DSID", threeDsId);
                    setResult(RESULT_OK, dataIntent);
                    finish();
                } else if (resultCode == 8) {
                    // The later setResult replaces this one, so in this branch the caller also
                    // receives RESULT_OK with the ids.
                    setResult(8);
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("TID", transactionId);
                    dataIntent.putExtra("OID", orderId);
                    dataIntent.putExtra("SID", sessionId);
                    dataIntent.putExtra("3DSID", threeDsId);
                    setResult(RESULT_OK, dataIntent);
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else if (requestCode == 234) {
                // After RESULT_OK on request 234, a USER_SECURITY_OPTION of 1 submits at once.
                // Otherwise the password and email screen runs first under request 235, which then
                // submits on RESULT_OK.
                if (resultCode == RESULT_OK) {
                    if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                        submitSavedCard();
                    } else {
                        Intent intent = new Intent(this, SetAccountPasswordAndEmailActivity.class);
                        intent.putExtra("IS_ADD_CARD", true);
                        startActivityForResult(intent, 235);
                    }
                }
            }


            if (requestCode == 235) {
                if (resultCode == RESULT_OK) {
                    submitSavedCard();
                }
            }
        }
    }

    /**
     * Loads the pending order, transaction, amount and currency from prefs, then removes them
     * together with SESSION_ID. The commit is synchronous, so the keys are gone before addCard
     * runs and a second call reads empty strings. The session id sent is the sessionId field, not
     * the stored key.
     */
    private void submitSavedCard() {
        orderId = prefs.getString(AppConstants.ORDER_ID, "");
        transactionId = prefs.getString(AppConstants.TRANSACTION_ID, "");
        amount = prefs.getString(AppConstants.AMOUNT, "");
        currency = prefs.getString(AppConstants.CURRENCY, "");

        prefsEditor.remove(AppConstants.SESSION_ID);
        prefsEditor.remove(AppConstants.ORDER_ID);
        prefsEditor.remove(AppConstants.TRANSACTION_ID);
        prefsEditor.remove(AppConstants.AMOUNT);
        prefsEditor.remove(AppConstants.CURRENCY);
        prefsEditor.commit();

        // The service takes the default flag as "1" or "0".
        String isDefaultCard = "0";
        if (defaultCard) {
            isDefaultCard = "1";
        }
        addCard(cvv, cleanCardNumber, expiryMonth, expiryYear, sessionId, isDefaultCard, threeDsId);
    }

    /**
     * Keeps the dash-free number in cardNumber and sends its first seven digits, e.g. "4111111"
     * from "4111-1111-1111-1111". Fewer than seven digits would make substring throw, but
     * continueAddCard calls this only after validateForm has passed.
     */
    private void startCardCheck() {
        checkCardBin((cardNumber = cardNumberLayout.getEditText().getText().toString().replace("-", "")).substring(0, 7));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent createPaymentGatewaySessionEvent) {
        hideLoading();
        // On success only the gateway session id is kept, for later use by submitSavedCard.
        // Failures either leave the flow (blocked-user screen, maintenance) or show a dialog whose
        // OK finishes this activity.
        if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = createPaymentGatewaySessionEvent.getSessionId();
        } else if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent intent = new Intent(AddCargillsCardActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            String error;
            String buttonText;
            DialogCallback dialogCallback;
            // A non-empty server message is shown as is, otherwise the default error text. Both
            // dialogs finish the activity on confirm.
            if (!createPaymentGatewaySessionEvent.getMessage().equalsIgnoreCase("")) {
                error = createPaymentGatewaySessionEvent.getMessage();
                buttonText = getResources().getString(R.string.ok);
                dialogCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            } else {
                error = getString(R.string.default_error_message);
                buttonText = getResources().getString(R.string.ok);
                dialogCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            }
            showErrorDialog(this, null, error, buttonText, null, dialogCallback, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionWebJobCompletedEvent(CreateSessionEvent createSessionEvent) {
        hideLoading();
        // Success hands the new session, transaction and order ids to the 3DS web view under
        // request 8101, and onActivityResult takes the outcome. Failure shows a dialog and leaves
        // the form open for another try.
        if (createSessionEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Intent activity3Ds = new Intent(AddCargillsCardActivity.this, ThreeDSWebViewActivity.class);
            activity3Ds.putExtra("sessionId", createSessionEvent.getSessionId());
            activity3Ds.putExtra("transactionId", createSessionEvent.getTransactionId());
            activity3Ds.putExtra("orderId", createSessionEvent.getOrderId());
            // The card type is picked the same way as in createSession: foreign cards use
            // FOREIGN_CARD_TYPE, local numbers starting with 3 use AMEX_CARD_TYPE, and any other
            // local number uses VISA_MASTER_CARD_TYPE.
            int type = AppConstants.THREE_DS_TYPE_NORMAL;
            if(foreignCard){
                type = AppConstants.THREE_DS_TYPE_SMH;
            }else{
                if (cardNumberLayout.getEditText().getText().toString().startsWith("3")) {
                    type = AppConstants.THREE_DS_TYPE_AMEX_CARD_LOCAL;
                }
            }
            activity3Ds.putExtra("type", type);
            startActivityForResult(activity3Ds, 8101);
        } else {
            // The failure text is read from getOrderId(). An empty value or the literal "null"
            // falls back to the default error message.
            String msg = createSessionEvent.getOrderId() != null && !createSessionEvent.getOrderId().equalsIgnoreCase("") && !createSessionEvent.getOrderId().equalsIgnoreCase("null") ?
                    createSessionEvent.getOrderId() : getString(R.string.default_error_message);
            showErrorDialog(this, null, msg, getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * Local cards go through AddCardJob2 with no currency, and foreign cards through AddCardJob
     * with currency fixed to "USD". With no network, only a snackbar is shown.
     */
    private void addCard(String cvv, String cardNumber, String expiryMonth, String expiryYear, String sessionId, String isDefaultCard, String threeDsId) {
        if (requiresNetwork()) {
            showLoading();
            if(!foreignCard) {
                jobManager.addJobInBackground(new AddCardJob2(
                        cvv,
                        cardNumber,
                        expiryMonth,
                        expiryYear,
                        sessionId,
                        isDefaultCard, threeDsId));
            } else {
                jobManager.addJobInBackground(new AddCardJob(
                        cvv,
                        cardNumber,
                        expiryMonth,
                        expiryYear,
                        sessionId,
                        isDefaultCard, threeDsId, "USD")
                );
            }
        } else {
            hideLoading();
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsCreateTokenWebJobCompletedEvent(CardResult cardResult) {
        // The card type for analytics comes from the number as shown in the field, dashes
        // included. It is read before any branch so the event below always has it.
        int cardCount = cardResult.getCardCount();
        String cardNo = cardNumberLayout.getEditText().getText().toString();
        String cardType = CryptoUtils.getCardType(cardNo);
        String errorMsg = "";
        String addStatus;

        // Each status either leads on to the result screen, the blocked-user screen or
        // maintenance, or shows a dialog. addStatus and errorMsg record the outcome for the
        // analytics event, and errorMsg stays empty for outcomes with no dialog text.
        if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            openPaymentResult(true);
            addStatus = "Success";
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // Before leaving for the blocked-user screen, the remembered-card flag is removed from
            // storage.
            preferencesEditor.remove(AppConstants.IS_CARD_REMEMBERED);
            preferencesEditor.commit();
            hideLoading();
            Intent intent = new Intent(AddCargillsCardActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
            addStatus = "Fail";
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.CARD_NUMBER_ALREDY_EXISTS)) {
            hideLoading();
            showErrorDialog(
                    AddCargillsCardActivity.this,
                    null,
                    getString(R.string.card_number_already_exists),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    true, 0, false, 0, false
            );
            addStatus = "Fail";
            errorMsg = getString(R.string.card_number_already_exists);
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            //** Open Maintainace activity **//
            openMaintenance("");
            addStatus = "Fail";
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.FAILURE)) {
            hideLoading();
            showErrorDialog(
                    AddCargillsCardActivity.this,
                    null,
                    getString(R.string.your_card_is_not_internet_enabled),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    true, 0, false, 0, false
            );
            errorMsg = getString(R.string.your_card_is_not_internet_enabled);
            addStatus = "Fail";
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.ERROR)) {
            hideLoading();
            // A non-empty server message is shown as is. An empty one falls back to the
            // not-internet-enabled text, as the limit-exceeded and unknown statuses also do.
            if (!cardResult.getMessage().equalsIgnoreCase("")) {
                showErrorDialog(
                        AddCargillsCardActivity.this,
                        null,
                        cardResult.getMessage(),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        true, 0, false, 0, false
                );
                errorMsg = cardResult.getMessage();
                addStatus = "Fail";
            } else {
                showErrorDialog(
                        AddCargillsCardActivity.this,
                        null,
                        getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        true, 0, false, 0, false
                );
                errorMsg = getString(R.string.your_card_is_not_internet_enabled);
                addStatus = "Fail";
            }
        } else if (cardResult.getStatus() != null && cardResult.getStatus().equalsIgnoreCase(AppConstants.CARD_USER_LIMIT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(
                    AddCargillsCardActivity.this,
                    null,
                    getString(R.string.your_card_is_not_internet_enabled),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    true, 0, false, 0, false
            );
            errorMsg = getString(R.string.your_card_is_not_internet_enabled);
            addStatus = "Fail";
        } else {
            hideLoading();
            if (!cardResult.getMessage().equalsIgnoreCase("")) {
                showErrorDialog(
                        AddCargillsCardActivity.this,
                        null,
                        cardResult.getMessage(),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        true, 0, false, 0, false
                );
                errorMsg = cardResult.getMessage();
                addStatus = "Fail";
            } else {
                showErrorDialog(
                        AddCargillsCardActivity.this,
                        null,
                        getString(R.string.your_card_is_not_internet_enabled),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        true, 0, false, 0, false
                );
                errorMsg = getString(R.string.your_card_is_not_internet_enabled);
                addStatus = "Fail";
            }
        }

        // The event is sent for every outcome, success included. Any exception from building or
        // sending it is swallowed, so analytics never interrupts the flow.
        try {
            new AnalyticsEvent("BranchStandardEventAddPaymentInfo")
                    .addProperty("Add Status", addStatus)
                    .addProperty("Error Message", errorMsg)
                    .addProperty("No of Cards", cardCount + "")
                    .addProperty("Card Type", cardType)
                    .logEvent(this);
        } catch (Exception e) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTAddCardCurrenciesWebJobCompletedEvent(SectionRecord result) {
        hideLoading();
        // Only a SUCCESS name replaces bankList and rebuilds the autocomplete list. Other results
        // leave the earlier list and validation in place.
        if (result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            bankList = result.getDetails();
            AutocompleteAdapter adapter = new AutocompleteAdapter(this, R.layout.activity_main, R.id.tvTextView, bankList);
            AutoCompleteTextView bankText = ((AutoCompleteTextView) currencyInputLayout.getEditText());
            bankText.setAdapter(adapter);
            bankText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an entry sets selectedBank and the currency used by createSession,
                    // then rechecks the form and hides the keyboard.
                    selectedBank = (ExchangeRate) parent.getItemAtPosition(position);
                    currencyInputLayout.getEditText().setText(selectedBank.getCurrencyCode());
                    currency = selectedBank.getCurrencyCode();
                    validateForm();
                    currencyInputLayout.getEditText().clearFocus();
                    hideKeyboardFromFocus(AddCargillsCardActivity.this);
                }
            });
            // A threshold of 1 makes suggestions appear after the first typed character.
            bankText.setThreshold(1);
        }
    }

    /**
     * This is the card-type lookup used by startCardCheck. Local and foreign cards use different
     * jobs. With no network, a snackbar shows and nothing is sent.
     */
    private void checkCardBin(String bin) {
        if (requiresNetwork()) {
            if(!foreignCard){
                jobManager.addJobInBackground(new CardTypeJob(bin));
            }else{
                jobManager.addJobInBackground(new CheckForeignCardTypeJob(bin));
            }
            showLoading();
        } else {
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCardBinWebJobCompletedEvent(NameAlias result) {
        hideLoading();
        // Only a SUCCESS name whose alias equals CARD_VALID stores the card details through
        // readCardDetails. Any other alias leaves them unread and shows the unsupported-card
        // snackbar.
        if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(result.getAlias().equalsIgnoreCase(AppConstants.CARD_VALID)){
                readCardDetails();
            } else {
                showSnackbar(submitButton, "Oops! Sorry, We do not support this card at the moment");
            }
        } else if (result.getName() != null && result.getName().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent intent = new Intent(AddCargillsCardActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            //** Open Maintainace activity **//
            openMaintenance("");
        } else {
            hideLoading();
            showErrorDialog(
                    AddCargillsCardActivity.this,
                    null,
                    getString(R.string.your_card_is_not_internet_enabled),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    true, 0, false, 0, false
            );
        }
    }

    /**
     * This is the number check triggered from validateField. Local and foreign cards again use
     * different jobs, and its answer sets cardValid through onCheckCcWebJobCompletedEvent.
     */
    private void checkCardNumber(String bin) {
        if (requiresNetwork()) {
            if(!foreignCard){
                jobManager.addJobInBackground(new CheckBinJob(bin));
            }else{
                jobManager.addJobInBackground(new CheckForeignCardJob(bin));
            }
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Splits the expiry on "/", e.g. "12/27" gives month "12" and year "27". It expects the slash:
     * text without one leaves no index 1 and throws. The digits-only number is kept for addCard.
     */
    private void readCardDetails() {
        String name = nameLayout.getEditText().getText().toString();
        cardNumber = cardNumberLayout.getEditText().getText().toString();
        String expDate = expiryLayout.getEditText().getText().toString();
        expiryMonth = expDate.split("/")[0];
        expiryYear = expDate.split("/")[1];
        cvv = cvvLayout.getEditText().getText().toString();
        cleanCardNumber = cardNumber.replace("-", "");
    }

    /**
     * Reads the form into the shared fields and starts the session job that leads to the 3DS
     * screen. The expiry parsing has the same need for a "/" as readCardDetails. Submit is enabled
     * only once the expiry has 5 characters.
     */
    private void createSession() {
        int cardType = AppConstants.THREE_DS_TYPE_NORMAL;
        if(foreignCard){
            cardType = AppConstants.THREE_DS_TYPE_SMH;
        }else{
            if (cardNumberLayout.getEditText().getText().toString().startsWith("3")) {
                cardType = AppConstants.THREE_DS_TYPE_AMEX_CARD_LOCAL;
            }
        }

        String name = nameLayout.getEditText().getText().toString();
        cardNumber = cardNumberLayout.getEditText().getText().toString();
        String expDate = expiryLayout.getEditText().getText().toString();
        expiryMonth = expDate.split("/")[0];
        expiryYear = expDate.split("/")[1];
        cvv = cvvLayout.getEditText().getText().toString();
        cleanCardNumber = cardNumber.replace("-", "");
        showLoading();
        String isDefaultCard = "0";
        if (defaultCard) {
            isDefaultCard = "1";
        }

        showLoading();
        jobManager.addJobInBackground(new CreateAndUpdateSessionJob(
                cardType,
                currency,
                name,
                expiryMonth,
                expiryYear,
                cvv,
                cleanCardNumber,
                isDefaultCard));
    }

    private final int maxRetries = 4;

    /**
     * Matches the on-screen back button: result code 5 and finish.
     */
    @Override
    public void onBackPressed() {
        setResult(5);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckCcWebJobCompletedEvent(TitledEntry titledEntry) {
        hideLoading();
        // Any answer ends the pending lookup. Only a SUCCESS name changes cardValid, so after a
        // failed call the previous validity stays.
        binLookupPending = false;
        if (titledEntry.getName() != null && titledEntry.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The two listed titles mark the number invalid and show its error. Any other title
            // counts as a valid card and clears the error.
            if (titledEntry.getTitle().equals("card_invalid") || titledEntry.getTitle().equals("newer_boc_card_required")) {
                cardValid = false;
                CryptoUtils.showFieldError(cardNumberLayout, getString(R.string.invalid_creadit_card_number), cardErrorLayout, this);
            } else {
                cardValid = true;
                CryptoUtils.showFieldError(cardNumberLayout, null, cardErrorLayout, this);
            }
        }
    }

    private boolean binLookupPending = false;

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        validateForm();
    }

    /**
     * The encoded password is kept in token, and the saved-card submission continues at once.
     */
    @Override
    public void onPasswordEntered(String encodedPassword, Boolean forgot) {
        token = encodedPassword;
        submitSavedCard();
    }

    @Override
    public void onPasswordCancelled(Boolean forgot) {

    }

    /**
     * Push data arrives as a serializable extra. A ProfileUpdate shows its address and an
     * AccountInfo its account name in a banner. A push type of 10 is also passed to
     * handlePushAction.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance()
                                .make(nameLayout, AddCargillsCardActivity.this, NotificationHelper.TYPE_DEFAULT,
                                        profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance()
                                .make(nameLayout, AddCargillsCardActivity.this, NotificationHelper.TYPE_DEFAULT,
                                        accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }

            if (pushType == 10) {
                handlePushAction(intent);
            }
        }
    };

    /**
     * A missing "action" extra counts as 0 and matches no branch. Action 3 sends the user to the
     * blocked-user screen and finishes this activity.
     */
    private void handlePushAction(Intent intent) {
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        if (action == 2) {
            PostalAddress campaign = (PostalAddress) intent.getSerializableExtra("app_campaign");
        } else if (action == 1) {
            Option pushData = (Option) intent.getSerializableExtra("push_intent_data");

            pushData.getValue().equalsIgnoreCase("add_points_view");
        } else if (action == 3) {
            Intent intentHome = new Intent(this, UserBlockedActivity.class);
            startActivity(intentHome);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations end here, pairing with onCreate for the receiver and onStart for
        // EventBus.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, while unregistering happens only in
        // onDestroy. EventBus throws when a subscriber is registered twice, and the catch absorbs
        // that.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel jsonLabel) {
        // runOnUiThread runs the block at once when already on the main thread, which the MAIN
        // thread mode ensures.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // On success the profile values are saved and the add-card flow continues. A
                // JSONException, for example a missing phoneNumber, id, name or boolean key, falls
                // through to the error snackbar.
                if (jsonLabel.getLabel() != null && jsonLabel.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (jsonLabel.getObject() != null) {
                        try {
                            String mobileNumber = CryptoUtils.decrypt(jsonLabel.getObject().getString("phoneNumber"));
                            String id = CryptoUtils.decrypt(jsonLabel.getObject().getString("id"));
                            String name = jsonLabel.getObject().getString("name");
                            String email = "";
                            if (jsonLabel.getObject().has("email")) {
                                if (!jsonLabel.getObject().isNull("email")) {
                                    email = jsonLabel.getObject().getString("email");
                                }
                            }

                            Boolean emailVerified = jsonLabel.getObject().getBoolean("emailVerifed");
                            Boolean userEnteredPassword = jsonLabel.getObject().getBoolean("userEnteredPassword");
                            int securityOption = jsonLabel.getObject().getInt("securityOption");

                            preferencesEditor = preferences.edit();

                            preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, mobileNumber);
                            preferencesEditor.putString("USER_ID", id);
                            preferencesEditor.putString(AppConstants.USER_EMAIL, email);
                            preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerified);
                            preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                            preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);

                            if (name != null) {
                                preferencesEditor.putString(AppConstants.USER_NAME, name);
                            }

                            // Each optional flag is written on every response, with a missing key
                            // stored as false, or null for the loan details. Values from an
                            // earlier profile therefore never linger.
                            if (jsonLabel.getObject().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)) {
                                preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, jsonLabel.getObject().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
                            } else {
                                preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                            }

                            if (jsonLabel.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
                                preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, jsonLabel.getObject().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
                            } else {
                                preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                            }

                            if (jsonLabel.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                                preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, jsonLabel.getObject().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                            } else {
                                preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                            }

                            if (jsonLabel.getObject().has(AppConstants.FIRST_TIME_MONEY_TRANSFER)) {
                                preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, jsonLabel.getObject().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
                            } else {
                                preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
                            }

                            preferencesEditor.commit();
                            String pushToken = preferences.getString(AppConstants.PUSH_TOKEN_ID, "");

                            // The early return skips the error snackbar below, which is reached
                            // only on failure or bad JSON.
                            continueAddCard();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (jsonLabel.getLabel() != null && jsonLabel.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    hideLoading();
                    openMaintenance("");
                    return;
                }
                hideLoading();
                showSnackbar(emailEdit, getString(R.string.default_error_message));
            }
        });
    }

    /**
     * Continues only while the form is valid. The guide flag is set once, then the card-type
     * lookup starts, and its NameAlias answer leads to readCardDetails.
     */
    private void continueAddCard() {
        if (validateForm()) {
            if (!preferences.getBoolean("is_add_card_guide_shown", false)) {
                preferencesEditor.putBoolean("is_add_card_guide_shown", true);
                preferencesEditor.commit();
            }

            startCardCheck();
        }
    }
}

/*
 * Collects a mobile number, a country and terms consent, then registers the device through a
 * background job and sends the user on according to the job's reply. onCreate wires the views,
 * loads slider text for the stored language from shared preferences and reads affiliation and
 * referrer codes from the launching intent. Typing, checkbox changes and country picks all lead to
 * updateContinueButton, which enables Continue only for a plausible number with consent. Continue
 * runs isMobileNumberValid, validateAndProceed, requestPermissionsAndRegister and
 * sendRegistrationRequest, which queues RegisterUserJob. The reply arrives as an AliasPair on the
 * main thread through EventBus, and the mobileNumber and selectedCountry fields carry the
 * submitted values from request to reply.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;
import app.events.AliasPair;
import app.jobs.RegisterUserJob;
import app.model.Country;
import app.model.SplashSlide;
import app.adapters.SplashSliderAdapter;
import app.animation.TransitionConfig;
import listeners.DialogCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.birbit.android.jobqueue.JobManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BaseActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private EditText mobileNumberField;
    /**
     * Holds the number after spaces are stripped and it is normalized in validateAndProceed, with
     * a leading "0" possibly added in sendRegistrationRequest; the reply handler saves and
     * forwards this value rather than the raw field text.
     */
    private String mobileNumber;
    private JobManager jobManager2;
    private LinearLayout mobileNumberLayout;
    private TransitionConfig transitionConfig;
    private Animation bounceAnimation;
    private RelativeLayout contentLayout;
    private final Handler handler = new Handler();
    private RelativeLayout continueButton;
    private ProgressBar spinner;
    private FirebaseAnalytics analytics;
    private static final String ScreenName = "Register";
    private static final String TAG = "LoginActivity";
    /**
     * Comma-separated prefix list read from preferences in onCreate; with the empty default, the
     * split yields a single empty entry, so no +94 prefix passes isAllowedTelco.
     */
    private String allowedTelcos = "";
    /**
     * Both codes stay empty unless the launching intent carries them, so the job and the
     * verification bundle always receive a non-null string.
     */
    private String affiliationCode = "";
    private String referrerCode = "";
    private SliderView imageSlider;
    private SplashSliderAdapter sliderAdapter;
    private LinearLayout otherLanguagesView;
    private RelativeLayout selectedLanguageView;
    private TextView selectedLanguageText;
    private AppCompatImageView arrowImage;
    /**
     * Stored language code: 15 pairs with the "En" label and the "EN" code, 16 with "SI", and any
     * other value is treated as "TA"; onCreate overwrites this default from preferences.
     */
    private int selectedLanguage = 15;
    private AppCompatCheckBox termsCheckbox;
    /**
     * Mirrors the terms checkbox; updateContinueButton never enables Continue while this is false.
     */
    private boolean checkboxChecked = false;
    private boolean isActive = false;
    private CustomFontTextView termsText, privacyText;
    private RelativeLayout countryPicker;
    /**
     * Set by the first updateCountryDisplay call in onCreate and reset by it whenever it is null,
     * so the button, prefix and reply logic can read its phone code directly.
     */
    private Country selectedCountry;
    private CustomFontTextView countryCodeText, countryNameText;

    /**
     * Receives the country chosen in SelectCountryActivity under the "DATA" extra;
     * updateCountryDisplay runs before updateContinueButton so a missing country falls back to the
     * default before its phone code is read.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> countryPickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            Log.d(TAG, "selectCountryActivityResultLauncher: ");
            selectedCountry = (Country) result.getData().getSerializableExtra("DATA");
            updateCountryDisplay();
            updateContinueButton();
        }
    });

    private void submitRegistration() {
        sendRegistrationRequest();
    }

    @SuppressLint("MissingPermission")
    private void sendRegistrationRequest() {
        // Registration is queued only when requiresNetwork passes; otherwise only a snackbar is
        // shown.
        if (requiresNetwork()) {
            showProgress();

            // The OneSignal user id is sent to the job as the push token.
            String pushToken = OneSignal.getDeviceState().getUserId();
            String userType = "user";

            OneSignal.sendTag("user_type", userType);

            // Maps the header label back to a stored language code and an API code; this local
            // string shadows the int field of the same name. Example: the label "En" stores 15 and
            // sends "EN", while any label other than the first two stores 17 and sends "TA".
            String selectedLanguage = this.selectedLanguageText.getText().toString();
            String selectedLangCode;
            if (selectedLanguage.equalsIgnoreCase("En")) {
                preferencesEditor.putInt("SELECTED_LANGUAGE", 15);
                selectedLangCode = "EN";
            } else if (selectedLanguage.equalsIgnoreCase("සිං")) {
                preferencesEditor.putInt("SELECTED_LANGUAGE", 16);
                selectedLangCode = "SI";
            } else {
                preferencesEditor.putInt("SELECTED_LANGUAGE", 17);
                selectedLangCode = "TA";
            }

            // commit writes synchronously, so the device id and language are on disk before the
            // job is queued.
            String uniqueID = CryptoUtils.getDeviceId(getApplicationContext());
            preferencesEditor.putString(AppConstants.DEVICE_ID, uniqueID);
            preferencesEditor.commit();

            // Sri Lankan numbers are sent with a leading zero
            if (selectedCountry.getPhoneCode().equalsIgnoreCase("+94") && !mobileNumber.startsWith("0")) {
                // Example: "771234567" under +94 becomes "0771234567"; a number already starting
                // with "0" is left unchanged, and so is any number under another country code.
                mobileNumber = "0" + mobileNumber;
            }
            // The job runs off the main thread and its outcome reaches
            // onRegisterUserCompletedEvent; the spinner stays visible and Continue stays disabled
            // until then. The stored "branchData" string is passed with an empty default.
            jobManager2.addJobInBackground(new RegisterUserJob(
                    mobileNumber,
                    pushToken,
                    selectedLangCode,
                    affiliationCode,
                    selectedCountry.getPhoneCode(),
                    preferences.getString("branchData", ""),
                    referrerCode
            ));
        } else {
            showSnackbar(mobileNumberField, getString(R.string.no_internet_connetion));
        }
    }

    private void readPushToken() {
        String pushTokenId = preferences.getString(AppConstants.PUSH_TOKEN_ID, null);
    }

    /**
     * Paired with hideProgress: disabling Continue while the spinner shows stops it from being
     * tapped again while a request is pending.
     */
    private void showProgress() {
        spinner.setVisibility(View.VISIBLE);
        continueButton.setEnabled(false);
    }

    /**
     * Called on every error path and at the start of the reply handler, which returns the screen
     * to an editable state.
     */
    private void hideProgress() {
        spinner.setVisibility(View.GONE);
        continueButton.setEnabled(true);
    }

    /**
     * Falls back to Sri Lanka with +94 when no country is set, so callers can read selectedCountry
     * as soon as this returns.
     */
    private void updateCountryDisplay() {
        if (selectedCountry == null) {
            selectedCountry = new Country("Sri Lanka", "+94");
        }
        countryCodeText.setText(selectedCountry.getPhoneCode());
        countryNameText.setText(selectedCountry.getName());
    }

    /**
     * Asks for READ_PHONE_STATE and then submits straight away; this method does not wait for the
     * answer to the permission request.
     */
    private void requestPermissionsAndRegister() {
        PermissionUtils.requestPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE);
        showProgress();
        submitRegistration();
    }

    /**
     * Enables Continue only when the checkbox is ticked and the number fits the country. For +94,
     * spaces are removed and the number must have 9 characters without a leading "0" or 10 with
     * one: "77 123 4567" gives 9 and passes, "0771234567" gives 10 and passes, and "077123456"
     * fails. Other countries need at least 7 characters of raw text. Every other case falls
     * through to the inactive background and a disabled button.
     */
    private void updateContinueButton() {
        if (selectedCountry.getPhoneCode().equalsIgnoreCase("+94")) {
            // The keyboard is hidden once a full-length +94 number is typed, even while the
            // checkbox is still unticked.
            if (!mobileNumberField.getText().toString().startsWith("0") && mobileNumberField.getText().toString().replace(" ", "").length() == 9) {
                hideKeyboardFromFocus(LoginActivity.this);
                if (checkboxChecked) {
                    continueButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                    continueButton.setEnabled(true);
                    return;
                }
            } else if (mobileNumberField.getText().toString().startsWith("0") && mobileNumberField.getText().toString().replace(" ", "").length() == 10) {
                hideKeyboardFromFocus(LoginActivity.this);
                if (checkboxChecked) {
                    continueButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                    continueButton.setEnabled(true);
                    return;
                }
            }
        } else {
            // This length counts raw characters, spaces included.
            if (checkboxChecked && mobileNumberField.getText().length() >= 7) {
                continueButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                continueButton.setEnabled(true);
                return;
            }
        }
        continueButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
        continueButton.setEnabled(false);
    }

    /**
     * For +94, the first three digits, with a "0" supplied if the number lacks one, must appear in
     * the comma list; the split pattern ignores spaces around commas. Example: "771" becomes
     * "0771" and then "077", which passes against "070, 077". Any other country code always
     * passes.
     */
    private Boolean isAllowedTelco(String mobNumberStart) {
        if (selectedCountry.getPhoneCode().equalsIgnoreCase("+94")) {
            String mobNo = mobNumberStart;
            if (!mobNumberStart.startsWith("0"))
                mobNo = ("0" + mobNumberStart).substring(0, 3);
            if (allowedTelcos != null && Arrays.asList(allowedTelcos.split("\\s*,\\s*")).contains(mobNo))
                return true;
            return false;
        } else
            return true;
    }

    /**
     * Requires at least 7 characters of raw text and no error set on the field; the stricter +94
     * length rules live in updateContinueButton.
     */
    private Boolean isMobileNumberValid() {
        if (mobileNumberField.getText() != null && mobileNumberField.getText().toString().length() >= 7 && mobileNumberField.getError() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spaces are removed before normalization, and the result is kept in mobileNumber for the
     * request and the reply handler. The number must then be 7 to 11 characters long and pass
     * isAllowedTelco on its first three characters; a failure hides the spinner and shows a
     * dialog, or a snackbar when offline.
     */
    private void validateAndProceed() {
        mobileNumber = mobileNumberField.getText().toString();
        mobileNumber = mobileNumber.replace(" ", "");

        mobileNumber = CryptoUtils.normalizeMobileNumber(mobileNumber);

        if (requiresNetwork()) {
            // Example: "0771234567" under +94 passes when "077" is in the allowed list, because
            // its length of 10 lies between 7 and 11.
            if (isAllowedTelco(mobileNumber.substring(0, 3)) && mobileNumber.length() <= 11 && mobileNumber.length() >= 7) {
                requestPermissionsAndRegister();
            } else {
                hideProgress();
                showErrorDialog(LoginActivity.this, null, getString(R.string.sorry_your_mobile_number_is_not_allowed_on_pay_master), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        } else {
            hideProgress();
            showSnackbar(mobileNumberField, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Dismisses the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 19: returning from the permission request
        if (requestCode == 19) {
            // Runs the permission-and-register path again, which submits another registration.
            requestPermissionsAndRegister();
        }
    }

    /**
     * The back press is consumed without calling super, so the back key does not leave this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Handles clicks routed to this activity as a listener; Continue also gets its own listener in
     * onCreate with the same validation flow plus an initial showProgress.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnOk:

                if (isMobileNumberValid()) {
                    validateAndProceed();
                } else {
                    hideProgress();

                    // Choosing the dialog's positive button closes this activity.
                    showErrorDialog(LoginActivity.this, null, getString(R.string.please_enter_valid_mobile_number), getResources().getString(R.string.ok), null, new DialogCallback() {
                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onPositiveClick() {
                            LoginActivity.this.finish();
                        }
                    }, false, 0, false, 0, false);
                }

                break;


            case R.id.start_chat:
                readPushToken();

                break;
            case R.id.txtMobile:
                // Tapping the number field focuses it and makes the cursor visible.
                mobileNumberField.requestFocus();
                mobileNumberField.setCursorVisible(true);

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        analytics = FirebaseAnalytics.getInstance(this);

        countryCodeText = findViewById(R.id.tvSelectedCountryCode);
        countryNameText = (CustomFontTextView) findViewById(R.id.tvSelectedCountry);
        countryPicker = findViewById(R.id.rlCountryPicker);

        // Runs before any listener is attached, so selectedCountry is set before
        // updateContinueButton or isAllowedTelco reads it.
        updateCountryDisplay();


        countryPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current country is passed under "COUNTRY", and the choice comes back through
                // countryPickerLauncher.
                countryPickerLauncher.launch(new Intent(LoginActivity.this, SelectCountryActivity.class).putExtra("COUNTRY", selectedCountry));
                CryptoUtils.applyOpenTransition(LoginActivity.this);
            }
        });

        termsText = findViewById(R.id.tvNewTerms);
        privacyText = (CustomFontTextView) findViewById(R.id.tvNewPrivacy);

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, TermsAndConditionsActivity.class);
                // The "show_terms" flag tells TermsAndConditionsActivity which document to show;
                // the privacy link passes false plus a document address under "url".
                i.putExtra("show_terms", true);
                startActivity(i);
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, TermsAndConditionsActivity.class);
                i.putExtra("show_terms", false);
                i.putExtra("url", "https://www.company.example/Privacy-Policy.pdf");
                startActivity(i);
            }
        });

        termsCheckbox = findViewById(R.id.checkbox);
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked state is stored before Continue is re-evaluated, because
                // updateContinueButton reads this field.
                checkboxChecked = b;
                updateContinueButton();
            }
        });

        imageSlider = findViewById(R.id.imageSlider);
        sliderAdapter = new SplashSliderAdapter(this);

        imageSlider.setIndicatorVisibility(true);

        imageSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        // Slides advance automatically every 4 seconds.
        imageSlider.setScrollTimeInSec(4);
        imageSlider.setAutoCycle(true);

        mobileNumberField = findViewById(R.id.txtMobile);
        Typeface face = Typeface.createFromAsset(getAssets(), getString(R.string.jakartasans_regular));

        mobileNumberField.setTypeface(face);

        contentLayout = findViewById(R.id.content);

        transitionConfig = new TransitionConfig(0.14, 5.0);


        // Shared job queue from the application object; registration jobs are added to it in the
        // background.
        jobManager2 = PayMasterApplication.getInstance().getJobManager();

        otherLanguagesView = findViewById(R.id.other_languages_view);
        selectedLanguageView = findViewById(R.id.selected_language_view);
        selectedLanguageText = findViewById(R.id.language1_tv);
        arrowImage = findViewById(R.id.arrow_iv);

        // The prefix list and the language are read once, each time onCreate runs.
        allowedTelcos = preferences.getString(AppConstants.ALLOWED_TELCOS, "");

        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // Each language branch reads its own set of four title keys and four description keys, and
        // missing keys become empty strings. Slides carry ids 1 to 4 and image names image1 to
        // image4.
        if (selectedLanguage == 15) {
            String slider1Title = preferences.getString(AppConstants.SLIDER1_TITLE, "");
            String slider2Title = preferences.getString(AppConstants.SLIDER2_TITLE, "");
            String slider3Title = preferences.getString(AppConstants.SLIDER3_TITLE, "");
            String slider4Title = preferences.getString(AppConstants.SLIDER4_TITLE, "");

            String slider1Description = preferences.getString(AppConstants.SLIDER1_DESCRIPTION, "");
            String slider2Description = preferences.getString(AppConstants.SLIDER2_DESCRIPTION, "");
            String slider3Description = preferences.getString(AppConstants.SLIDER3_DESCRIPTION, "");
            String slider4Description = preferences.getString(AppConstants.SLIDER4_DESCRIPTION, "");

            SplashSlide splashSlide = new SplashSlide(1, slider1Title, slider1Description, "image1");
            SplashSlide splashSlide2 = new SplashSlide(2, slider2Title, slider2Description, "image2");
            SplashSlide splashSlide3 = new SplashSlide(3, slider3Title, slider3Description, "image3");
            SplashSlide splashSlide4 = new SplashSlide(4, slider4Title, slider4Description, "image4");

            // Under code 15 the slides are added in the order 4, 2, 3, 1, while the other two
            // languages add them in the order 1 to 4.
            sliderAdapter.addSlide(splashSlide4);

            sliderAdapter.addSlide(splashSlide2);
            sliderAdapter.addSlide(splashSlide3);
            sliderAdapter.addSlide(splashSlide);


        } else if (selectedLanguage == 16) {
            String slider1Title = preferences.getString(AppConstants.SLIDER1_TITLE_SI, "");
            String slider2Title = preferences.getString(AppConstants.SLIDER2_TITLE_SI, "");
            String slider3Title = preferences.getString(AppConstants.SLIDER3_TITLE_SI, "");
            String slider4Title = preferences.getString(AppConstants.SLIDER4_TITLE_SI, "");

            String slider1Description = preferences.getString(AppConstants.SLIDER1_DESCRIPTION_SI, "");
            String slider2Description = preferences.getString(AppConstants.SLIDER2_DESCRIPTION_SI, "");
            String slider3Description = preferences.getString(AppConstants.SLIDER3_DESCRIPTION_SI, "");
            String slider4Description = preferences.getString(AppConstants.SLIDER4_DESCRIPTION_SI, "");

            SplashSlide splashSlide = new SplashSlide(1, slider1Title, slider1Description, "image1");
            SplashSlide splashSlide2 = new SplashSlide(2, slider2Title, slider2Description, "image2");
            SplashSlide splashSlide3 = new SplashSlide(3, slider3Title, slider3Description, "image3");
            SplashSlide splashSlide4 = new SplashSlide(4, slider4Title, slider4Description, "image4");

            sliderAdapter.addSlide(splashSlide);

            sliderAdapter.addSlide(splashSlide2);
            sliderAdapter.addSlide(splashSlide3);
            sliderAdapter.addSlide(splashSlide4);

        } else {
            String slider1Title = preferences.getString(AppConstants.SLIDER1_TITLE_TA, "");
            String slider2Title = preferences.getString(AppConstants.SLIDER2_TITLE_TA, "");
            String slider3Title = preferences.getString(AppConstants.SLIDER3_TITLE_TA, "");
            String slider4Title = preferences.getString(AppConstants.SLIDER4_TITLE_TA, "");

            String slider1Description = preferences.getString(AppConstants.SLIDER1_DESCRIPTION_TA, "");
            String slider2Description = preferences.getString(AppConstants.SLIDER2_DESCRIPTION_TA, "");
            String slider3Description = preferences.getString(AppConstants.SLIDER3_DESCRIPTION_TA, "");
            String slider4Description = preferences.getString(AppConstants.SLIDER4_DESCRIPTION_TA, "");

            SplashSlide splashSlide = new SplashSlide(1, slider1Title, slider1Description, "image1");
            SplashSlide splashSlide2 = new SplashSlide(2, slider2Title, slider2Description, "image2");
            SplashSlide splashSlide3 = new SplashSlide(3, slider3Title, slider3Description, "image3");
            SplashSlide splashSlide4 = new SplashSlide(4, slider4Title, slider4Description, "image4");

            sliderAdapter.addSlide(splashSlide);
            sliderAdapter.addSlide(splashSlide2);
            sliderAdapter.addSlide(splashSlide3);
            sliderAdapter.addSlide(splashSlide4);
        }

        // The adapter is attached only after all four slides have been added.
        imageSlider.setSliderAdapter(sliderAdapter);
        sliderAdapter.notifyDataSetChanged();
        imageSlider.setSliderAnimationDuration(1000);
        imageSlider.setIndicatorAnimationDuration(1000);
        imageSlider.startAutoCycle();

        // With all three text arguments null, this call only resets the arrow's rotation.
        updateLanguageHeader(otherLanguagesView, null, null, null);
        isActive = false;

        selectedLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ChangeLanguageActivity.class));
                CryptoUtils.applyOpenTransition(LoginActivity.this);
            }
        });

        // sendRegistrationRequest later maps the label set here back to a language code, so these
        // labels and those comparisons must stay in step.
        if (selectedLanguage == 15) {
            selectedLanguageText.setText("En");
        } else if (selectedLanguage == 16) {
            selectedLanguageText.setText("සිං");
        } else {
            selectedLanguageText.setText("த");
        }

        // Both views must be looked up before hideProgress, which uses them.
        continueButton = findViewById(R.id.btnOk);
        spinner = findViewById(R.id.spinner);
        hideProgress();


        mobileNumberLayout = findViewById(R.id.mobile_number_et_ll);

        // Hides the keyboard when the content area gains focus.
        contentLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideKeyboard(view);
                }
            }
        });

        // Intent extras replace the empty defaults only when they are present.
        if (getIntent() != null && getIntent().getStringExtra(AppConstants.AFFILIATION_CODE) != null) {
            affiliationCode = getIntent().getStringExtra(AppConstants.AFFILIATION_CODE);
        }
        if (getIntent() != null && getIntent().getStringExtra("referrerCode") != null) {
            referrerCode = getIntent().getStringExtra("referrerCode");
        }

        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.promo_alert_bounce);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown first; the invalid and rejected branches hide it again, and
                // a passing number leaves it visible until the job's reply arrives.
                showProgress();
                if (isMobileNumberValid()) {
                    validateAndProceed();
                } else {
                    hideProgress();

                    showErrorDialog(LoginActivity.this, null, getString(R.string.please_enter_valid_mobile_number), getResources().getString(R.string.ok), null, new DialogCallback() {
                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onPositiveClick() {
                            LoginActivity.this.finish();
                        }
                    }, false, 0, false, 0, false);
                }
            }
        });

        mobileNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Continue is re-evaluated on every keystroke.
                updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same "SELECTED_LANGUAGE" preferences file that onResume registers
        // with.
        SharedPreferences mprefs = getSharedPreferences("SELECTED_LANGUAGE", MODE_PRIVATE);
        mprefs.unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(null);
        // Pairs with the EventBus registration in onStart.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Receives the RegisterUserJob outcome on the main thread, and the alias selects the route.
     * Success and a returning user on a new device both go to VerifyActivity; limit exceeded,
     * invalid format and invalid friend show messages; a blacklisted number or device opens
     * UserBlockedActivity; temporary unavailability opens maintenance. Any other alias shows the
     * target text or a default message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterUserCompletedEvent(AliasPair data) {
        hideProgress();

        // The identity is built from the field's current text, stripped and normalized as in
        // validateAndProceed, not from mobileNumber, so the "0" prefix from
        // sendRegistrationRequest is not applied here.
        String distinctId = CryptoUtils.normalizeMobileNumber(mobileNumberField.getText().toString().replace(" ", ""));

        // Any exception from the attribution calls or the JSON parsing is dropped here, so the
        // routing below still runs.
        try {
            io.branch.referral.Branch.getAutoInstance(getApplicationContext()).setRequestMetadata("$mixpanel_distinct_id", distinctId);
            io.branch.referral.Branch.getInstance().setIdentity(distinctId);
            if (data.getTarget() != null) {
                JSONObject jsonObject = new JSONObject(data.getTarget());
                // A completed-registration event carrying the referrer code is logged only when
                // the target JSON reports the userState "new_user".
                if (jsonObject.has("userState") && jsonObject.getString("userState").equalsIgnoreCase("new_user")) {
                    new io.branch.referral.util.BranchEvent(io.branch.referral.util.BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION).addCustomDataProperty("Registration Campaign Code", referrerCode).logEvent(LoginActivity.this);
                }
            }
        } catch (Exception e) {
        }

        if (data.getAlias() != null && data.getAlias().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();

            Intent intentForVerify = new Intent(this, VerifyActivity.class);

            try {
                // The target must be JSON with a "key" string. That secret is stored under a
                // temporary key and passed to VerifyActivity together with the number, country
                // code, push token and both codes.
                JSONObject jsonObject = new JSONObject(data.getTarget());
                String verificationSecret = jsonObject.getString("key");

                preferencesEditor.putString(AppConstants.VERIFICATION_SECRET_TEMP, verificationSecret);
                preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER_TEMP, mobileNumber);
                preferencesEditor.putString(AppConstants.COUNTRY_CODE, selectedCountry.getPhoneCode());

                Bundle bundle = new Bundle();
                bundle.putString(AppConstants.VERIFICATION_SECRET, verificationSecret);
                bundle.putString(AppConstants.PHONE_NUMBER, mobileNumber);
                bundle.putString(AppConstants.EMAIL_ADDRESS, "");
                bundle.putString(AppConstants.PUSH_TOKEN_ID, preferences.getString(AppConstants.PUSH_TOKEN_ID, ""));
                bundle.putString(AppConstants.COUNTRY_CODE, selectedCountry.getPhoneCode());
                bundle.putString(AppConstants.AFFILIATION_CODE, affiliationCode);
                bundle.putString("referrerCode", referrerCode);

                // commit runs before startActivity, so the temporary values are on disk when
                // VerifyActivity starts; finish removes this screen from the back stack.
                preferencesEditor.commit();

                intentForVerify.putExtras(bundle);
                startActivity(intentForVerify);
                finish();

            } catch (JSONException e) {
                // A target that is not valid JSON or lacks "key" leads here, which keeps the user
                // on this screen with a retry message.
                e.printStackTrace();
                hideLoading();
                showSnackbar(mobileNumberField, getString(R.string.sorry_please_try_again));
            }
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase(AppConstants.RETURNING_USER_NEW_DEVICE)) {
            hideLoading();

            // This route repeats the success branch step for step.
            Intent intentForVerify = new Intent(this, VerifyActivity.class);

            try {
                JSONObject jsonObject = new JSONObject(data.getTarget());
                String verificationSecret = jsonObject.getString("key");

                preferencesEditor.putString(AppConstants.VERIFICATION_SECRET_TEMP, verificationSecret);
                preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER_TEMP, mobileNumber);
                preferencesEditor.putString(AppConstants.COUNTRY_CODE, selectedCountry.getPhoneCode());

                Bundle bundle = new Bundle();
                bundle.putString(AppConstants.VERIFICATION_SECRET, verificationSecret);
                bundle.putString(AppConstants.PHONE_NUMBER, mobileNumber);
                bundle.putString(AppConstants.EMAIL_ADDRESS, "");
                bundle.putString(AppConstants.PUSH_TOKEN_ID, preferences.getString(AppConstants.PUSH_TOKEN_ID, ""));
                bundle.putString(AppConstants.COUNTRY_CODE, selectedCountry.getPhoneCode());
                bundle.putString(AppConstants.AFFILIATION_CODE, affiliationCode);
                bundle.putString("referrerCode", referrerCode);

                preferencesEditor.commit();

                intentForVerify.putExtras(bundle);
                startActivity(intentForVerify);
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
                showSnackbar(mobileNumberField, getString(R.string.sorry_please_try_again));
            }
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            hideLoading();
            hideProgress();

            String title = getString(R.string.sorry_limit_exceeded);

            showErrorDialog(LoginActivity.this, null, title, getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            hideProgress();

            // Hands off to the maintenance screen with an empty message.
            openMaintenance("");
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase("invalid_mobile_number_format")) {
            hideLoading();
            hideProgress();

            showSnackbar(mobileNumberField, getString(R.string.invalid_mobile_number));
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            hideProgress();

            // This screen is finished, so the back stack does not lead back to it.
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (data.getAlias() != null && data.getAlias().equalsIgnoreCase("invalid_friend")) {
            hideLoading();
            hideProgress();

            String title = getString(R.string.invalid_friend_message);

            showErrorDialog(LoginActivity.this, null, title, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else {
            hideLoading();
            hideProgress();
            String message;

            // A non-empty target is shown as the dialog text, and a null or empty target falls
            // back to a generic snackbar.
            if (data.getTarget() != null && !data.getTarget().equalsIgnoreCase("")) {

                message = data.getTarget();

                showErrorDialog(LoginActivity.this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else {
                showSnackbar(mobileNumberField, getString(R.string.default_error_message));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences mprefs = getSharedPreferences("SELECTED_LANGUAGE", MODE_PRIVATE);
        // Registered on each resume and removed in onDestroy.
        mprefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered guard is needed because EventBus throws when the same subscriber
        // registers twice, and onStart runs again after every stop.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }


    /**
     * Sets the header label and the given label only when each is given non-empty text, and always
     * resets the arrow to zero rotation.
     */
    public void updateLanguageHeader(View otherLanguagesView, String slideLabel, TextView labelTv, String eng) {
        if (slideLabel != null && slideLabel.length() > 0) {
            selectedLanguageText.setText(slideLabel);
        }

        if (labelTv != null && eng != null && eng.length() > 0) {
            labelTv.setText(eng);
        }

        arrowImage.setRotation(0);
    }

}

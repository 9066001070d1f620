/*
 * Presents one edit screen and returns what the user types to the calling activity as a result.
 * The integer REQUEST_CODE extra decides the screen's labels, hints, input types, character
 * filters and completeness rules. onCreate loads the incoming values, sets up the fields for the
 * chosen mode and attaches watchers, and every text change runs updateButtonState to enable or
 * disable the update button. The button, the keyboard action and the enter key all lead to submit,
 * which checks the input for the current mode and shows a warning dialog on failure. Otherwise
 * submit returns the values under VALUE keys with RESULT_OK and finishes. requestCode and
 * accountType are the shared state that all three steps branch on, so they must be set in onCreate
 * before any watcher or submit reads them.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.text.SpacingTextWatcher;

/**
 * Implements DrawerListener so the drawer menu fragment placed at the end of onCreate can call
 * back for drawer, back and notification events.
 */
public class MoneyTransferUpdateTextActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    /**
     * Created once in onCreate and put into container_view; no other method reads it after that.
     */
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * List view inside the drawer whose notification row onNotificationsUpdated rebuilds;
     * findViewById returns null when the id is absent, hence the null check there.
     */
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    /**
     * The primary field in every mode: it holds the single value for most codes, the first name
     * for 38 and 39, and address line one for code 3. submit refuses to go on while it is empty.
     */
    private EditText nameEditText;

    /**
     * Shown only for codes 38 and 39, but it is always returned as VALUE2 in the non-address
     * result, so other modes send its contents too, which stay empty unless something fills them.
     */
    private EditText lastNameEditText;
    /**
     * Made visible only for codes 38 and 39 (last name) and code 3 (address); no code path hides
     * them again.
     */
    private LinearLayout lastNameLayout;
    private LinearLayout addressLayout;
    private CustomFontTextView lastNameText;

    /**
     * Extra address fields used only when requestCode is 3; they still get change watchers in
     * every mode, and updateButtonState ignores them outside code 3.
     */
    private CustomFontEditText addressLineTwoEditText;
    private CustomFontEditText streetEditText;
    private CustomFontEditText cityEditText;
    private CustomFontEditText postalCodeEditText;

    /**
     * Labels for the address fields; code 3 adds an asterisk to the required ones and leaves line
     * two unmarked, which matches the fields updateButtonState and submit check.
     */
    private CustomFontTextView addressLineTwoText;
    private CustomFontTextView streetText;
    private CustomFontTextView cityText;
    private CustomFontTextView postalCodeText;

    /**
     * Enabled and restyled only through updateButtonState; clicking it calls submit, which runs
     * its own checks whatever the enabled state was.
     */
    private CustomFontButton updateButton;

    private CustomFontTextView titleText;

    /**
     * Mode selector read from REQUEST_CODE. It stays 0 when the intent has no extras, so no setup
     * branch matches and updateButtonState falls back to its generic non-empty rule.
     */
    private int requestCode = 0;
    /**
     * Stays -1 until code 36 copies the TYPE extra into it. Bundle.getInt gives 0 for a missing
     * key, and any value other than 1 is then treated as a 10-character mobile number by
     * updateButtonState and submit.
     */
    private int accountType = -1;

    /**
     * Builds the screen in a fixed order: find the views, load the incoming values, set up the
     * mode, attach the shared watchers, add the drawer, then set the first button state and open
     * the keyboard. Text set with setText before the shared watchers are attached does not run
     * updateButtonState, which is why that method is called explicitly near the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_update_name);

        lastNameLayout = findViewById(R.id.llLastName);
        lastNameEditText = findViewById(R.id.etLastName);
        lastNameText = findViewById(R.id.tvLastName);

        addressLayout = findViewById(R.id.llAddress);
        addressLineTwoEditText = findViewById(R.id.etAddressLineTwo);
        streetEditText = findViewById(R.id.etAddressStreet);
        cityEditText = findViewById(R.id.etAddressCity);
        postalCodeEditText = findViewById(R.id.etPostalCode);
        postalCodeEditText = findViewById(R.id.etPostalCode);

        addressLineTwoText = findViewById(R.id.tvAddressLineTwo);
        streetText = findViewById(R.id.tvStreet);
        cityText = findViewById(R.id.tvCity);
        postalCodeText = findViewById(R.id.tvPostalCode);

        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        nameEditText = findViewById(R.id.nameEt);
        updateButton = findViewById(R.id.updateName);
        titleText = findViewById(R.id.tvTitle);

        // Without extras requestCode stays 0, so none of the mode branches further down that read
        // extras again can run.
        if (getIntent().getExtras() != null) {
            requestCode = getIntent().getExtras().getInt("REQUEST_CODE");

            // Code 3 fills up to five address fields from VALUE1 to VALUE5; every other code loads
            // a single VALUE into nameEditText.
            if (requestCode != 3) {
                if (requestCode == 19) {
                    // A stored "0" is shown as an empty field so the amount starts blank; for
                    // example VALUE "0" gives "" while "2500" is shown as is.
                    if (!getIntent().getExtras().getString("VALUE").equalsIgnoreCase("0")) {
                        nameEditText.setText(getIntent().getExtras().getString("VALUE"));
                    } else {
                        nameEditText.setText("");
                    }
                } else {
                    // Removes the lkr string resource followed by one space, so that prefix plus "
                    // 1500" becomes "1500"; values without the prefix pass through unchanged.
                    // Codes 38 and 39 overwrite this text again in their setup branch.
                    nameEditText.setText(getIntent().getExtras().getString("VALUE").replace(getResources().getString(R.string.lkr) + " ", ""));
                }
                nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any keyboard action other than unspecified submits at once in
                        // single-field modes. IME_MASK_ACTION keeps only the action bits, so an
                        // actionId of 0 (IME_NULL) is left unconsumed and falls through to default
                        // handling.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            submit();
                            return true;
                        }
                        return false;
                    }
                });
            }else {
                // Each address extra is copied only if present, so a caller may prefill any subset
                // of the five fields and the rest keep their layout contents.
                if (getIntent() != null && getIntent().hasExtra("VALUE1")) {
                    String value = getIntent().getExtras().getString("VALUE1");
                    nameEditText.setText(value);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE2")) {
                    String value = getIntent().getExtras().getString("VALUE2");
                    addressLineTwoEditText.setText(value);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE3")) {
                    String value = getIntent().getExtras().getString("VALUE3");
                    streetEditText.setText(value);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE4")) {
                    String value = getIntent().getExtras().getString("VALUE4");
                    cityEditText.setText(value);
                }

                if (getIntent() != null && getIntent().hasExtra("VALUE5")) {
                    String value = getIntent().getExtras().getString("VALUE5");
                    postalCodeEditText.setText(value);
                }

                // The keyboard action walks the form in order: line one, line two, street, city,
                // postal code. Line one, street and city move on only when they are non-empty,
                // while the optional line two always moves on. The action is consumed either way,
                // so the default next or done behaviour never runs.
                nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (nameEditText.getText().length() > 0) {
                                addressLineTwoEditText.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                addressLineTwoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            streetEditText.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                streetEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (streetEditText.getText().length() > 0) {
                                cityEditText.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (cityEditText.getText().length() > 0) {
                                postalCodeEditText.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                // Only the last address field submits, and only when it has text; submit still
                // checks street, city and postal code again.
                postalCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                            if (postalCodeEditText.getText().length() > 0) {
                                submit();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // Mode setup. These branches only configure the views, so the value loaded above is kept,
        // except in codes 38 and 39, which reload both names.
        if (requestCode == 1) {

                titleText.setText(getResources().getString(R.string.first_name));

                nameEditText.setHint(getResources().getString(R.string.first_name));
                nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                // Letters and spaces only. The filter sees each inserted chunk as a whole, so
                // typing one digit drops just that key, while pasting "ANN 2" drops the entire
                // paste because the chunk fails the pattern.
                nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (source.equals("")) { // for backspace
                            return source;
                        }
                        if (source.toString().matches("[a-zA-Z ]+")) {
                            return source;
                        }
                        return "";
                    }
                }
                });

        } else if (requestCode == 38 || requestCode == 39) {

            // first name and last name together
            titleText.setText(getResources().getString(R.string.first_name));
            nameEditText.setHint(getResources().getString(R.string.first_name));
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // Both names come from the caller as VALUE and VALUE2 and replace the prefix-stripped
            // text set earlier in onCreate.
            nameEditText.setText(getIntent().getExtras().getString("VALUE"));
            lastNameEditText.setText(getIntent().getExtras().getString("VALUE2"));

            // Handles a hardware enter key press directly. It moves to the last name only when the
            // first name is filled, and it consumes the key so no newline is inserted.
            nameEditText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (nameEditText.getText().length() > 0) {
                            lastNameEditText.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Reveals the second row; it is used only in this mode, yet its text is still returned
            // as VALUE2 in every single-value result.
            lastNameLayout.setVisibility(View.VISIBLE);

            lastNameText.setText(getResources().getString(R.string.last_name));
            lastNameEditText.setHint(getResources().getString(R.string.last_name));
            lastNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // setFilters replaces the whole filter array, so each name field gets its own
            // letters-and-spaces rule and no length limit. The 50-character cap on both names
            // together is enforced in submit instead.
            nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

            lastNameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                        if (nameEditText.getText().length() > 0) {
                            lastNameEditText.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Submitting from the last name needs it to be non-empty; submit then also checks that
            // the combined length fits.
            lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                        if (lastNameEditText.getText().length() > 0) {
                            submit();
                        }
                        return true;
                    }
                    return false;
                }
            });

        } else if (requestCode == 4) {

            // Bank account name follows the same letters-and-spaces rule as a first name, with
            // only a non-empty check before it is returned.
            titleText.setText(getResources().getString(R.string.bank_account_name));
            nameEditText.setHint(getResources().getString(R.string.bank_account_name));
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

        } else if (requestCode == 21) {

            // Registration number has no character filter; the hint shows the expected shape, and
            // updateButtonState only asks for non-empty text.
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleText.setText(getResources().getString(R.string.registration_number));

            nameEditText.setHint("WP-XX-0000");

        } else if (requestCode == 2) {

            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleText.setText("NIC");
            nameEditText.setHint("xxxxxxxxxV");

            // Allows digits and the letters V and X in either case while typing; the full format
            // check happens in submit through CryptoUtils.isValidNic.
            nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[0-9vVxX]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

        } else if (requestCode == 20) {

            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleText.setText(getResources().getString(R.string.initials));

            nameEditText.setHint(getResources().getString(R.string.initials));

            // Initials accept letters and spaces only; the button rule is simply non-empty.
            nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

        } else if (requestCode == 18) {

            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            titleText.setText(getResources().getString(R.string.occupation));

            nameEditText.setHint(getResources().getString(R.string.occupation));

            // Occupation uses the same letters-and-spaces filter, and no length bound is applied.
            nameEditText.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    if (source.toString().matches("[a-zA-Z ]+")) {
                        return source;
                    }
                    return "";
                }
            }
            });

        } else if (requestCode == 22) {

            // Year entry gets a numeric keyboard and at most four characters; no range check on
            // the year exists anywhere in this class.
            nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleText.setText(getResources().getString(R.string.yom));

            nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

            nameEditText.setHint(getResources().getString(R.string.yom));

        } else if (requestCode == 19 || requestCode == 37) {

            // Codes 19 and 37 rely on the numeric input type alone; only non-emptiness is checked
            // before the amount is returned.
            nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleText.setText(getResources().getString(R.string.amount));

            nameEditText.setHint(getResources().getString(R.string.amount));

        } else if (requestCode == 5) {

            // Account number uses the numeric keyboard with no length limit, so any non-empty
            // value enables the button.
            nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleText.setText(getResources().getString(R.string.loan_bank_account_number));

            nameEditText.setHint("XXXXXXXXX");

        } else if (requestCode == 6) {

            // Bank and branch names use word capitalisation and accept any characters.
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            titleText.setText(getResources().getString(R.string.loan_bank));

            nameEditText.setHint(getResources().getString(R.string.loan_bank));

        } else if (requestCode == 7) {

            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            titleText.setText(getResources().getString(R.string.bank_branch));

            nameEditText.setHint(getResources().getString(R.string.bank_branch));

        } else if (requestCode == 32) {

            nameEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            titleText.setText(getResources().getString(R.string.card_number));

            nameEditText.setHint("xxxx - xxxx - xxxx - xxxx");

            // A limit of 19 leaves room for 16 digits plus three separators, which matches the
            // 16-digit count taken after stripping dashes in updateButtonState and submit.
            InputFilter[] FilterArray = new InputFilter[1];

            FilterArray[0] = new InputFilter.LengthFilter(19);
            nameEditText.setFilters(FilterArray);

            EditText editText = nameEditText;
            // SpacingTextWatcher gets the dash separator and positions 4, 8 and 12. TextView calls
            // watchers in the order they were added, so it runs before the keyboard-hiding watcher
            // below and before the shared button watcher added later.
            editText.addTextChangedListener(new SpacingTextWatcher(editText, "-", 4, 8, 12));

            nameEditText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Hides the keyboard once the field reaches its 19-character limit; the shared
                    // watcher still updates the button for the same change.
                    if (nameEditText.getText() != null && nameEditText.getText().toString().length() == 19) {

                        hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
                    }
                }
            });

        } else if (requestCode == 33) {

            nameEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            titleText.setText(getResources().getString(R.string.expiry_date));

            nameEditText.setHint("MM/YY");

            InputFilter[] FilterArray = new InputFilter[1];

            // Five characters fit MM/YY: two digits, the slash and two digits. Month and year
            // values are never range-checked, only the length in updateButtonState and submit.
            FilterArray[0] = new InputFilter.LengthFilter(5);
            nameEditText.setFilters(FilterArray);

            EditText editText = nameEditText;
            editText.addTextChangedListener(new SpacingTextWatcher(editText, "/", 2));

            nameEditText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (nameEditText.getText() != null && nameEditText.getText().toString().length() == 5) {

                        hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
                    }
                }
            });

        } else if (requestCode == 34) {

            nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            titleText.setText(getResources().getString(R.string.cvv));

            nameEditText.setHint(getResources().getString(R.string.cvv));

            InputFilter[] FilterArray = new InputFilter[1];

            // Up to four digits; the button enables from three, so both three- and four-digit
            // codes are accepted.
            FilterArray[0] = new InputFilter.LengthFilter(4);
            nameEditText.setFilters(FilterArray);

            nameEditText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Closes the keyboard only at four digits, so a three-digit code leaves it
                    // open even though the button is already enabled.
                    if (nameEditText.getText() != null && nameEditText.getText().toString().length() == 4) {

                        hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
                    }
                }
            });

        } else if (requestCode == 36) {

            nameEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            titleText.setText(getResources().getString(R.string.money_transfer_account_number));

            // type 1 is a card number, types 2 and 3 are mobile numbers
            int accountType = getIntent().getExtras().getInt("TYPE");
            this.accountType = accountType;
            if (accountType == 1) {

                // The card type reuses the card-number setup: a 19-character limit, dash spacing
                // at 4, 8 and 12, and auto-hiding the keyboard when full.
                nameEditText.setHint("xxxx - xxxx - xxxx - xxxx");

                InputFilter[] FilterArray = new InputFilter[1];

                FilterArray[0] = new InputFilter.LengthFilter(19);
                nameEditText.setFilters(FilterArray);

                EditText editText = nameEditText;
                editText.addTextChangedListener(new SpacingTextWatcher(editText, "-", 4, 8, 12));

                nameEditText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (nameEditText.getText() != null && nameEditText.getText().toString().length() == 19) {

                            hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
                        }
                    }
                });

            } else if (accountType == 2) {

                // Types 2 and 3 are set up the same way: ten characters, matching the 10-character
                // rule in updateButtonState. In submit they are checked through
                // CryptoUtils.getTelcoName rather than by length.
                nameEditText.setHint("07xxxxxxxx");

                InputFilter[] FilterArray = new InputFilter[1];

                FilterArray[0] = new InputFilter.LengthFilter(10);
                nameEditText.setFilters(FilterArray);

            } else if (accountType == 3) {

                nameEditText.setHint("07xxxxxxxx");

                InputFilter[] FilterArray = new InputFilter[1];

                FilterArray[0] = new InputFilter.LengthFilter(10);
                nameEditText.setFilters(FilterArray);

            }

        } else if (requestCode == 3) {

            // The asterisks mark the fields that updateButtonState and submit require; line two
            // has none and may stay empty.
            titleText.setText(getResources().getString(R.string.address_line_one) + "*");

            addressLineTwoText.setText(getResources().getString(R.string.address_line_two));
            streetText.setText(getResources().getString(R.string.address_street) + "*");
            cityText.setText(getResources().getString(R.string.address_city) + "*");
            postalCodeText.setText(getResources().getString(R.string.postal_code) + "*");

            nameEditText.setHint(getResources().getString(R.string.address_line_one));

            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addressLineTwoEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            streetEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            cityEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // Postal code gets the numeric keyboard, while the other address fields use
            // capitalised text.
            postalCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            addressLayout.setVisibility(View.VISIBLE);

            // Hardware enter on line one moves to line two only when line one has text, and it
            // always consumes the key so line one stays single-line.
            nameEditText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (nameEditText.getText().length() > 0) {
                            addressLineTwoEditText.requestFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });

        }

        // The button and the keyboard paths share submit, so every validation rule lives in one
        // place.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Shared watchers: every field, visible in this mode or not, re-runs updateButtonState on
        // each change, so that method alone decides whether the button is offered.
        nameEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        lastNameEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        addressLineTwoEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        streetEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        cityEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        postalCodeEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateButtonState();
            }
        });

        // The drawer menu is put in without a back-stack entry, so pressing back goes to
        // onBackPressed instead of removing the fragment.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Needed because the prefilled values were set before the watchers existed; without it a
        // valid prefilled value would leave the button disabled until the user edits it.
        updateButtonState();

        // Focus goes to the primary field in every mode, including line one of the address form.
        nameEditText.requestFocus();

        showSoftKeyboard(MoneyTransferUpdateTextActivity.this, nameEditText);
    }

    /**
     * Maps the current mode to a completeness rule and sets both the enabled flag and the matching
     * active or inactive background, so the two always agree. The specific codes are tested before
     * the generic rule, and code 3 is the final else. For example, with code 32,
     * "1234-5678-9012-3456" strips to 16 digits and enables the button, while "1234-5678" strips
     * to 8 and disables it.
     */
    private void updateButtonState(){
        if(requestCode == 38 || requestCode == 39) {
            // Each name needs at least three characters, so "AL" with "SMITH" stays disabled,
            // although submit itself only asks for non-empty names.
            if (nameEditText.getText().length() >= 3 && lastNameEditText.getText().length() >= 3) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }else if(requestCode == 36){

            // card numbers have 16 digits, mobile numbers 10
            if(accountType == 1) {
                // Type 1 needs 16 digits after removing dashes; every other type, including the -1
                // default, needs exactly 10 characters after the same stripping.
                if (nameEditText.getText().toString().replace("-", "").length() == 16) {
                    updateButton.setEnabled(true);
                    updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
                } else {
                    updateButton.setEnabled(false);
                    updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
                }
            }else{
                if (nameEditText.getText().toString().replace("-", "").length() == 10) {
                    updateButton.setEnabled(true);
                    updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
                } else {
                    updateButton.setEnabled(false);
                    updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
                }
            }
        }else if(requestCode == 32){
            if (nameEditText.getText().toString().replace("-", "").length() == 16) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }else if(requestCode == 34){
            // Three or four characters enable the button for CVV, matching the four-character
            // input limit.
            if (nameEditText.getText().toString().length()>= 3) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }else if(requestCode == 33){
            // Expiry enables only at exactly five characters, for example "08/27"; "8/27" stays
            // disabled.
            if (nameEditText.getText().toString().length()== 5) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }else if(requestCode != 3) {
            // Fallback for every other code, including 0 and codes with no setup branch: any text
            // enables the button.
            if (nameEditText.getText().length() > 0) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }else{
            // Address line two is not part of this rule; the four marked fields must all be
            // non-empty.
            if (nameEditText.getText().length() > 0 &&
                    streetEditText.getText().length() > 0 &&
                    cityEditText.getText().length() > 0 &&
                    postalCodeEditText.getText().length() > 0) {
                updateButton.setEnabled(true);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                updateButton.setEnabled(false);
                updateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }
    }

    /**
     * Puts the fragment into the given container and, if asked, records the change on the back
     * stack under the tag; the tag is not passed to replace. Any exception, such as commit
     * throwing after the activity state was saved, is printed and swallowed, and the container is
     * left without the fragment.
     */
    private void replaceFragment(Fragment fragment, int layout, boolean addtoBackStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(layout, fragment);

            if (addtoBackStack)
                ft.addToBackStack(tag);

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, then checks the input in layers: nameEditText must be non-empty, the
     * mode's own rule must pass, and code 3 has its own result path. Each failure shows a warning
     * dialog and returns without a result, so the screen stays open for correction.
     */
    private void submit(){

        MoneyTransferUpdateTextActivity.this.hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);

        if (nameEditText.getText().length()>0) {

            if(requestCode == 38 || requestCode == 39) {

                if (nameEditText.getText().length() == 0) {
                    nameEditText.requestFocus();
                    return;
                }

                if (lastNameEditText.getText().length() == 0) {
                    lastNameEditText.requestFocus();
                    return;
                }

                // The two names together may hold at most 50 characters: 30 plus 21 gives 51 and
                // shows max_name_length_error, while 30 plus 20 passes.
                if (nameEditText.getText().length() + lastNameEditText.getText().length() > 50) {
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.max_name_length_error),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }
            }

            if(requestCode == 2){

                // The typed characters were already limited by the filter; this is the only full
                // format check for the NIC value.
                if(!CryptoUtils.isValidNic(nameEditText.getText().toString())){
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_nic),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }
            }else if(requestCode == 32) {
                // Same 16-digit rule as the button. replaceAll treats "-" as a regular expression,
                // which here matches a literal dash.
                if(nameEditText.getText().toString().replaceAll("-", "").length() != 16){
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_creadit_card_number),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }
            }else if(requestCode == 33 || requestCode == 34) {
                // One length check serves both codes: expiry needs exactly five characters and CVV
                // at least three, and the dialog text is chosen by code.
                int length = nameEditText.getText().toString().length();
                if((requestCode == 33 && length != 5) || (requestCode == 34 && length < 3)){
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(requestCode == 33 ? R.string.invalid_expiry_date : R.string.invalid_cvv),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }
            }else if(requestCode == 36) {
                if(accountType == 1){

                    // Card type repeats the button's 16-digit rule, because submit can also be
                    // reached by the button.
                    if(nameEditText.getText().toString().replace("-", "").length() != 16){
                        MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_account_number),
                                MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                        return;
                    }

                }else{

                    // A mobile number passes only when CryptoUtils.getTelcoName, given the number
                    // and the shared preferences, returns one of the two operator names compared
                    // below, ignoring case. Any other returned name rejects it with
                    // invalid_account_number.
                    String res = CryptoUtils.getTelcoName(nameEditText.getText().toString(), preferences);

                    if (!res.equalsIgnoreCase("Dialog") && !res.equalsIgnoreCase("Mobitel")){
                        MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, "", MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_account_number),
                                MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                        return;
                    }

                }
            }else if(requestCode == 3){

                // Street, city and postal code are checked in that order, and the first empty one
                // stops submission. All three use the same dialog text, so the message does not
                // say which field is empty.
                if (streetEditText.getText().length() == 0) {
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_details),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.field_cannot_be_empty),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }
                else if (cityEditText.getText().length() == 0) {
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_details),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.field_cannot_be_empty),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                } else if (postalCodeEditText.getText().length() == 0) {
                    MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_details),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.field_cannot_be_empty),
                            MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
                    return;
                }

                // The address result uses VALUE1 to VALUE5, the same keys onCreate reads to
                // prefill the form.
                Intent output = new Intent();
                output.putExtra("VALUE1", nameEditText.getText().toString());
                output.putExtra("VALUE2", addressLineTwoEditText.getText().toString());
                output.putExtra("VALUE3", streetEditText.getText().toString());
                output.putExtra("VALUE4", cityEditText.getText().toString());
                output.putExtra("VALUE5", postalCodeEditText.getText().toString());

                setResult(RESULT_OK, output);

                finish();

                // Returns so the single-value result below is not also built for the address form.
                return;
            }

            // Every other mode returns VALUE and VALUE2; VALUE2 holds the last name in codes 38
            // and 39 and otherwise whatever the unused last-name field contains.
            Intent output = new Intent();
            output.putExtra("VALUE", nameEditText.getText().toString());
            output.putExtra("VALUE2", lastNameEditText.getText().toString());

            setResult(RESULT_OK, output);
            finish();

        }else{

            // Reached when the primary field is empty, for example when the keyboard action
            // submits an empty single-field form, because that path does not look at the button
            // state.
            MoneyTransferUpdateTextActivity.this.showWarningDialog(MoneyTransferUpdateTextActivity.this, MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.invalid_details),
                    MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.field_cannot_be_empty),
                    MoneyTransferUpdateTextActivity.this.getResources().getString(R.string.ok), "", true, null, false, false, false);
        }

    }

    /**
     * Only forwards to the superclass; nothing is started here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only forwards to the superclass; nothing is stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED and no
     * VALUE extras; the keyboard is hidden first.
     */
    @Override
    public void onBackPressed() {
        MoneyTransferUpdateTextActivity.this.hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
        MoneyTransferUpdateTextActivity.this.finish();
    }

    /**
     * Hides the keyboard and clears focus from the main field before sliding the drawer in from
     * the right-hand edge.
     */
    @Override
    public void onDrawerClicked() {
        MoneyTransferUpdateTextActivity.this.hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
        nameEditText.clearFocus();
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Same exit as the system back press: keyboard hidden, no result set, activity finished.
     */
    @Override
    public void onBackClicked() {
        MoneyTransferUpdateTextActivity.this.hideKeyboardFromFocus(MoneyTransferUpdateTextActivity.this);
        MoneyTransferUpdateTextActivity.this.finish();
    }

    /**
     * Recounts the stored notifications and rebuilds the drawer's notification row. Entries are
     * separated by "\n \n", so "A\n \nB\n \nC" counts 3. The length check matters because
     * splitting an empty string gives one empty element, which would otherwise count as 1.
     */
    @Override
    public void onNotificationsUpdated() {

        int count = 0;

        String currentNotifications = preferences.getString("in_app_notifications", "");

        if (currentNotifications.length() > 0) {
            count = currentNotifications.split("\n \n").length;
        }

        if (drawerPlaceHolder != null) {
            // Removing before adding at the same position replaces the row instead of stacking a
            // second one with the new count.
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }
}

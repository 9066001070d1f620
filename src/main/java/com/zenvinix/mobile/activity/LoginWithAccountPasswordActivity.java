/*
 * Runs a four-digit login screen in which four single-character boxes collect a code. That code is
 * sent together with the phone number, pin and verification secret read from the launching intent.
 * Network work is queued on jobManager as background jobs, and replies come back as EventBus
 * events to the @Subscribe methods, so the activity registers on the bus in onStart and onResume
 * and unregisters in onStop and onDestroy. On creation it asks for the user's email status, and
 * the reply decides whether the forgot-password link starts a reset or dials support. A successful
 * login stores tokens and requests the push-token update, whose reply saves the profile and cards
 * and opens the dashboard.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthWebJobCompletedEvent;
import app.events.JsonLabel;
import app.events.KeyJsonPair;
import app.events.NameOnly;
import app.events.SwappedPair;
import app.jobs.EmailStatusJob;
import app.jobs.ForgotPasswordJob;
import app.jobs.LoginJob;
import app.jobs.PushTokenJob;
import listeners.DialogCallback;
import app.model.PaymentCard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithAccountPasswordActivity extends BaseActivity
    implements View.OnClickListener {

  private static final String TAG = "LoginWithAccountPasswordActivity";
  private static final String ScreenName = "LoginWithAccountPasswordAndPin";
  /**
   * Put between the generic error message and a three-digit number in snackbars, so a JSON failure
   * in the profile handler shows the message followed by " -LWPW 001".
   */
  private static final String EXCEPTION_TAG = " -LWPW ";
  /**
   * Login inputs copied from the launching intent's extras in initViews; each is null when its
   * extra is missing.
   */
  private String phoneNumber;
  private String verificationSecret;
  private String emailAddress;
  private String pushTokenId;
  /**
   * Starts empty, but initViews replaces it with the USER_PIN extra whenever an intent is present,
   * so it can end up null.
   */
  private String userPin = "";
  private LinearLayout forgotPasswordLayout;
  private RelativeLayout okButtonLayout;
  private LinearLayout backLayout;
  private ProgressBar progressBar;
  /**
   * Number of characters isCodeComplete requires; initViews sets it to 4 to match the four boxes.
   */
  private int codeLength;
  private String affiliationCode;
  private Handler handler;
  private String countryCode;

  /**
   * Containers behind the boxes whose drawable shows each box as focused, filled or empty;
   * backgroundN pairs with codeFieldN.
   */
  private LinearLayout codeBackground1;
  private LinearLayout codeBackground2;
  private LinearLayout codeBackground3;
  private LinearLayout codeBackground4;

  private EditText codeField1;
  private EditText codeField2;
  private EditText codeField3;
  private EditText codeField4;

  private CustomFontTextView forgotPasswordText;
  /**
   * Email from the email-status reply; it stays empty until that reply succeeds and is passed on
   * to the reset screen.
   */
  private String userEmail = "";

  @Override
  public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    return super.onCreateView(parent, name, context, attrs);
  }

  /**
   * Binds the four boxes and wires three kinds of listeners. Text watchers advance focus forward
   * and switch the OK button drawable. Focus listeners repaint the container backgrounds.
   * Delete-key listeners step focus back from an empty box. It ends by focusing box 1 and asking
   * for the soft keyboard.
   */
  private void initCodeFields() {
    this.codeBackground1 = this.findViewById(R.id.backgroundCodeEt);
    this.codeBackground2 = this.findViewById(R.id.backgroundCodeEt2);
    this.codeBackground3 = this.findViewById(R.id.backgroundCodeEt3);
    this.codeBackground4 = this.findViewById(R.id.backgroundCodeEt4);

    this.codeField1 = this.findViewById(R.id.txtCode);
    this.codeField2 = this.findViewById(R.id.txtCode2);
    this.codeField3 = this.findViewById(R.id.txtCode3);
    this.codeField4 = this.findViewById(R.id.txtCode4);

    // Caps box 1 at one character, so typing into it again cannot make it longer.
    this.codeField1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

    // Field 1
    this.codeField1.setOnClickListener(this);
    this.codeField1.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(
              CharSequence charSequence, int i, int i1, int i2) {
          // No-op
          }

          // Runs after each edit of box 1. When every box holds exactly one character, focus and
          // cursor leave the box, the keyboard hides and OK gets its active drawable. Any other
          // combination gets the inactive drawable; for example "7","","3","1" leaves OK inactive.
          @Override public void onTextChanged(
              CharSequence charSequence, int i, int i1, int i2) {
            if (codeField1.getText() != null && codeField2.getText() != null && codeField3.getText()
                != null && codeField4.getText() != null) {

              if (codeField1.getText().length() == 1 && codeField2.getText().length() == 1
                  && codeField3.getText().length() == 1 && codeField4.getText().length() == 1) {
                codeField1.clearFocus();
                codeField1.setCursorVisible(false);
                hideKeyboardFromFocus(LoginWithAccountPasswordActivity.this);
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.round_button_blue));
              } else {
                if (handler != null) {
                  handler.removeCallbacks(null);
                }
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.inactive_round_button_blue));
              }
              // Auto-advance: once box 1 holds a character, focus moves to box 2.
              if (codeField1.getText().length() == 1) {
                codeField2.requestFocus();
              }
            }
          }

          @Override public void afterTextChanged(Editable editable) {
          // No-op
          }
        }
    );

    // Gaining focus paints this box as focused and paints each other box as has-text or empty by
    // its content. Losing focus repaints only this box, because the box that gains focus repaints
    // the rest in its own listener.
    this.codeField1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        if (b) {
          codeBackground1.setBackground(
              getResources().getDrawable(R.drawable.background_otp_focused));
          if (codeField2.getText().toString().length() != 0) {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField3.getText().toString().length() != 0) {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField4.getText().toString().length() != 0) {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        } else {
          if (codeField1.getText().length() != 0) {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        }
      }
    });

    // Same painting rule as box 1, centred on box 2.
    this.codeField2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        if (b) {
          codeBackground2.setBackground(
              getResources().getDrawable(R.drawable.background_otp_focused));
          if (codeField1.getText().toString().length() != 0) {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField3.getText().toString().length() != 0) {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField4.getText().toString().length() != 0) {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        } else {
          if (codeField2.getText().length() != 0) {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        }
      }
    });

    // Same painting rule, centred on box 3.
    this.codeField3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        if (b) {
          codeBackground3.setBackground(
              getResources().getDrawable(R.drawable.background_otp_focused));
          if (codeField1.getText().toString().length() != 0) {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField2.getText().toString().length() != 0) {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField4.getText().toString().length() != 0) {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        } else {
          if (codeField3.getText().length() != 0) {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        }
      }
    });

    // Same painting rule, centred on box 4.
    this.codeField4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        if (b) {
          codeBackground4.setBackground(
              getResources().getDrawable(R.drawable.background_otp_focused));
          if (codeField1.getText().toString().length() != 0) {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground1.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField2.getText().toString().length() != 0) {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground2.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
          if (codeField3.getText().toString().length() != 0) {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground3.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        } else {
          if (codeField4.getText().length() != 0) {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_has_text));
          } else {
            codeBackground4.setBackground(
                getResources().getDrawable(R.drawable.background_otp_empty_text));
          }
        }
      }
    });

    // Field 2
    this.codeField2.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(
              CharSequence charSequence, int i, int i1, int i2) {
          // No-op
          }

          // Same completion check as box 1; a character here moves focus on to box 3.
          @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (codeField1.getText() != null && codeField2.getText() != null && codeField3.getText()
                != null && codeField4.getText() != null) {

              if (codeField1.getText().length() == 1 && codeField2.getText().length() == 1
                  && codeField3.getText().length() == 1 && codeField4.getText().length() == 1) {
                codeField2.clearFocus();
                codeField2.setCursorVisible(false);
                hideKeyboardFromFocus(LoginWithAccountPasswordActivity.this);
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.round_button_blue));
              } else {
                if (handler != null) {
                  handler.removeCallbacks(null);
                }
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.inactive_round_button_blue));
              }
              if (codeField2.getText().length() == 1) {
                codeField3.requestFocus();
              }
            }
          }

          // When box 2 becomes empty, for example after a delete, focus returns to box 1 so that
          // further deletes keep moving left.
          @Override public void afterTextChanged(Editable editable) {
            if (codeField2.getText().length() < 1) {
              codeField1.requestFocus();
            }
          }
        }
    );

    // Field 3
    this.codeField3.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(
              CharSequence charSequence, int i, int i1, int i2) {
          // No-op
          }

          // Same completion check; a character in box 3 moves focus to box 4.
          @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (codeField1.getText() != null && codeField2.getText() != null && codeField3.getText()
                != null && codeField4.getText() != null) {

              if (codeField1.getText().length() == 1 && codeField2.getText().length() == 1
                  && codeField3.getText().length() == 1 && codeField4.getText().length() == 1) {
                codeField3.clearFocus();
                codeField3.setCursorVisible(false);
                hideKeyboardFromFocus(LoginWithAccountPasswordActivity.this);
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.round_button_blue));
              } else {
                if (handler != null) {
                  handler.removeCallbacks(null);
                }
                okButtonLayout.setBackground(
                    ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                        R.drawable.inactive_round_button_blue));
              }
              if (codeField3.getText().length() == 1) {
                codeField4.requestFocus();
              }
            }
          }

          // Emptying box 3 returns focus to box 2.
          @Override public void afterTextChanged(Editable editable) {
            if (codeField3.getText().length() < 1) {
              codeField2.requestFocus();
            }
          }
        }
    );

    // Field 4
    this.codeField4.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(
              CharSequence charSequence, int i, int i1, int i2) {
          // No-op
          }

          // Unlike boxes 1 to 3, completing the code from box 4 also submits it, so typing the
          // last digit logs in without a tap on OK. Text watchers are called on the main thread,
          // so runOnUiThread runs its block at once here.
          @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (codeField1.getText() != null && codeField2.getText() != null && codeField3.getText()
                != null && codeField4.getText() != null) {

              if (codeField1.getText().length() == 1 && codeField2.getText().length() == 1
                  && codeField3.getText().length() == 1 && codeField4.getText().length() == 1) {
                // all digits entered: submit right away
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    codeField4.clearFocus();
                    codeField4.setCursorVisible(false);
                    hideKeyboardFromFocus(LoginWithAccountPasswordActivity.this);
                    okButtonLayout.setBackground(
                        ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                            R.drawable.round_button_blue));
                    // Disables OK before submitting, so a tap cannot start a second login through
                    // onClick while this one is pending.
                    showLoading2();
                    submitLogin();
                  }
                });
              } else {
                if (handler != null) {
                  handler.removeCallbacks(null);
                }
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    okButtonLayout.setBackground(
                        ContextCompat.getDrawable(LoginWithAccountPasswordActivity.this,
                            R.drawable.inactive_round_button_blue));
                  }
                });
              }
              // Box 4 has no next box, so a character here only hides the keyboard.
              if (codeField4.getText().length() == 1) {
                hideKeyboardFromFocus(LoginWithAccountPasswordActivity.this);
              }
            }
          }

          // Emptying box 4 returns focus to box 3.
          @Override public void afterTextChanged(Editable editable) {
            if (codeField4.getText().length() < 1) {
              codeField3.requestFocus();
            }
          }
        }
    );
    // Field 4: delete on empty moves back
    this.codeField4.setOnKeyListener(new View.OnKeyListener() {
      // Pressing delete in a box that is already empty changes no text, so the text watchers never
      // fire; this key listener handles that case. Returning false leaves the key to the box's
      // normal handling, so a delete in a non-empty box still removes its character.
      @Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
          if (codeField4.getText().length() < 1) {
            codeField3.requestFocus();
          }
        }
        return false;
      }
    });

    // Field 3
    this.codeField3.setOnKeyListener(new View.OnKeyListener() {
      // Same backward step, from an empty box 3 to box 2.
      @Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
          if (codeField3.getText().length() < 1) {
            codeField2.requestFocus();
          }
        }
        return false;
      }
    });

    // Field 2
    this.codeField2.setOnKeyListener(new View.OnKeyListener() {
      // Same backward step from box 2 to box 1; box 1 has no such listener because nothing comes
      // before it.
      @Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
          if (codeField2.getText().length() < 1) {
            codeField1.requestFocus();
          }
        }
        return false;
      }
    });

    // Entry starts at box 1 with an implicit keyboard request; if the service lookup returns null,
    // the keyboard request is skipped.
    this.codeField1.requestFocus();

    this.inputMethodManager = (InputMethodManager) this.codeField1.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (this.inputMethodManager != null) {
      this.inputMethodManager.showSoftInput(this.codeField1, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Keyboard service, looked up again here and in the invalid-password dialog each time the
   * keyboard is shown.
   */
  InputMethodManager inputMethodManager;

  /**
   * True when all four boxes have text and their joined length equals codeLength. With codeLength
   * 4, "1","2","","4" joins to "124" of length 3, so OK shows the invalid-code snackbar instead of
   * submitting.
   */
  private boolean isCodeComplete() {
    return (codeField1.getText() != null && codeField2.getText() != null
        && codeField3.getText() != null && codeField4.getText() != null && (
        codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText()
            .toString() + codeField4.getText().toString()).length() == codeLength);
  }

  /**
   * Queues ForgotPasswordJob for the phone number without showing a spinner. When offline, it
   * hides the OK spinner and shows a no-connection snackbar anchored on box 1.
   */
  private void requestForgotPassword() {
    if (requiresNetwork()) {
      jobManager.addJobInBackground(new ForgotPasswordJob(phoneNumber));
    } else {
      hideLoading2();
      showSnackbar(codeField1, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Uses the base class's showLoading/hideLoading pair rather than the OK-button spinner; the
   * email-status subscriber calls hideLoading when its reply arrives.
   */
  private void requestUserEmailStatus() {
    if (requiresNetwork()) {
      showLoading();
      jobManager.addJobInBackground(new EmailStatusJob(phoneNumber));
    } else {
      hideLoading();
      showSnackbar(codeField1, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Joins the four single-character fields in order, so the code sent is field 1 through field 4.
   * With no network it hides the loading state and shows a snackbar.
   */
  private void submitLogin() {
    if (requiresNetwork()) {
      // For example, boxes "4","0","9","1" give "4091".
      String verificationCode =
          codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText()
              .toString() + codeField4.getText().toString();

      showLoading2();
      // The pin and verification secret are passed as they came from the intent, so either can be
      // null when its extra was absent.
      jobManager.addJobInBackground(
          new LoginJob(phoneNumber, verificationCode, Boolean.TRUE, userPin, verificationSecret));
    } else {
      hideLoading2();
      showSnackbar(codeField1, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * Binds the screen, reads the login inputs from the intent, then builds the code boxes and
   * starts the email-status request. The order matters: phoneNumber must be read before
   * requestUserEmailStatus queues a job with it, and codeLength must be set before isCodeComplete
   * can pass.
   */
  private void initViews() {
    this.forgotPasswordLayout = findViewById(R.id.llForgotPassword);
    this.okButtonLayout = findViewById(R.id.btnOk);
    this.backLayout = findViewById(R.id.llBack);
    this.progressBar = findViewById(R.id.spinner);
    this.forgotPasswordText = findViewById(R.id.tvForgotPassword);
    this.okButtonLayout.setOnClickListener(this);
    // Starts with the progress bar hidden and OK enabled.
    this.hideLoading2();

    // Empty by default. When an intent is present but lacks the extra, getStringExtra below leaves
    // it null.
    this.affiliationCode = "";

    // Initial forgot-password action; the email-status reply replaces it.
    this.forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestForgotPassword();
      }
    });

    this.backLayout.setEnabled(true);
    this.backLayout.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    if (getIntent() != null) {
      this.verificationSecret = getIntent().getStringExtra(AppConstants.VERIFICATION_SECRET);
      this.phoneNumber = getIntent().getStringExtra(AppConstants.PHONE_NUMBER);
      this.emailAddress = getIntent().getStringExtra(AppConstants.EMAIL_ADDRESS);
      this.pushTokenId = getIntent().getStringExtra(AppConstants.PUSH_TOKEN_ID);
      this.affiliationCode = getIntent().getStringExtra(AppConstants.AFFILIATION_CODE);
      this.countryCode = getIntent().getStringExtra(AppConstants.COUNTRY_CODE);
      this.userPin = getIntent().getStringExtra(AppConstants.USER_PIN);
    }

    // Only staged on the shared editor; it is written when a later commit() runs on this same
    // editor.
    preferencesEditor.putString(AppConstants.AFFILIATION_CODE, this.affiliationCode);

    this.codeLength = 4;

    initCodeFields();
    requestUserEmailStatus();
  }

  /**
   * OK-button loading pair: showLoading2 shows the progress bar and disables OK, and hideLoading2
   * reverses both.
   */
  private void showLoading2() {
    this.progressBar.setVisibility(View.VISIBLE);
    this.okButtonLayout.setEnabled(false);
  }

  private void hideLoading2() {
    this.progressBar.setVisibility(View.GONE);
    this.okButtonLayout.setEnabled(true);
  }

  /**
   * Queues PushTokenJob with the given token, which callers take from the intent, so it may be
   * null. When offline, it hides the OK spinner and shows a snackbar.
   */
  private void updatePushToken(String pushToken) {
    if (requiresNetwork()) {
      jobManager.addJobInBackground(new PushTokenJob(pushToken));
    } else {
      hideLoading2();
      showSnackbar(codeField1, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * The layout must be set before initViews, because its findViewById calls would otherwise find
   * no views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.activity_login_with_account_password);

    initViews();
  }

  /**
   * No thread mode is given, so EventBus delivers on the posting thread; the body runs through
   * runOnUiThread because it touches views. A SUCCESS status with an email stores that email and
   * makes the link start a password reset. Any other status makes the link open a support call,
   * and a null status shows an error snackbar.
   */
  @Subscribe
  public void onGetUserEmailStatusWebJobCompletedEvent(final SwappedPair event) {
    LoginWithAccountPasswordActivity.this.runOnUiThread(new Runnable() {
      @Override public void run() {
        hideLoading();
        if (event.getFirst() != null) {
          if (event.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)
              && event.getSecond() != null) {
            userEmail = event.getSecond();
            forgotPasswordText.setText(getResources().getString(R.string.forgot_password));
            forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                requestForgotPassword();
              }
            });
          } else {
            // Chooses the support label from the stored SELECTED_LANGUAGE value: 15 (also the
            // default when unset), 16, or anything else. Each case uses its own preference key
            // with "Contact Support" as the fallback.
            int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
            if (selectedLanguage == 15) {
              forgotPasswordText.setText(preferences.getString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT, "Contact Support"));
            } else if (selectedLanguage == 16) {
              forgotPasswordText.setText(preferences.getString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI, "Contact Support"));
            } else {
              forgotPasswordText.setText(preferences.getString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA, "Contact Support"));
            }
            forgotPasswordLayout.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number filled in and places no call; with
                // no stored number, the URI is just "tel:".
                String contactNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+contactNumber));
                startActivity(intent);
              }
            });
          }
        } else {
          showSnackbar(LoginWithAccountPasswordActivity.this.codeField1,
              LoginWithAccountPasswordActivity.this.getString(R.string.default_error_message)
                  + " -LWPW 007");
        }
      }
    });
  }

  /**
   * Handles a profile reply. Required fields are read with getString, getBoolean and getInt, which
   * throw JSONException when a key is missing, so a payload without securityOption ends in the 001
   * snackbar. phoneNumber and id pass through CryptoUtils.decrypt before they are stored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel event) {
    if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
      if (event.getObject() != null) {
        try {
          String mobileNumber = CryptoUtils.decrypt(event.getObject().getString("phoneNumber"));
          String userId = CryptoUtils.decrypt(event.getObject().getString("id"));
          String userName = event.getObject().getString("name");
          String email = "";
          if (event.getObject().has("email") && !event.getObject().isNull("email")) {
            email = event.getObject().getString("email");
          }
          Boolean emailVerified = event.getObject().getBoolean("emailVerifed");
          Boolean userEnteredPassword = event.getObject().getBoolean("userEnteredPassword");
          int securityOption = event.getObject().getInt("securityOption");

          // The country code falls back to "+94" when it is absent or JSON null.
          if (event.getObject().has("countryCode")
              && !event.getObject().isNull("countryCode")) {
            preferencesEditor.putString(AppConstants.COUNTRY_CODE,
                event.getObject().getString("countryCode"));
          } else {
            preferencesEditor.putString(AppConstants.COUNTRY_CODE,
                "+94");
          }

          // showLoans counts as false when the key is absent.
          if (event.getObject().has("showLoans")) {
            preferencesEditor.putBoolean(AppConstants.SHOW_LOANS,
                event.getObject().getBoolean("showLoans"));
          } else {
            preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);
          }

          // The first commit saves the country code and showLoans; the editor is then replaced by
          // a fresh one for the profile fields.
          preferencesEditor.commit();

          //save user-profile details here
          preferencesEditor = preferences.edit();
          preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, mobileNumber);
          preferencesEditor.putString("USER_ID", userId);
          preferencesEditor.putString(AppConstants.USER_EMAIL, email);
          preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerified);
          preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
          preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
          if (userName != null) {
            preferencesEditor.putString(AppConstants.USER_NAME, userName);
          }

          // The loan and transfer flags below default to false when absent.
          if (event.getObject().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)) {
            preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN,
                event.getObject().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
          } else {
            preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
          }

          if (event.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
            preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE,
                event.getObject().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
          } else {
            preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
          }

          if (event.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS,
                event.getObject().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
          } else {
            // Putting null for a SharedPreferences string removes the key, so an earlier stored
            // value does not remain.
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
          }

          if (event.getObject().has(AppConstants.FIRST_TIME_MONEY_TRANSFER)) {
            preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER,
                event.getObject().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
          } else {
            preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
          }

          preferencesEditor.commit();

          // Follows a saved profile with the push-token update, using the token from the intent.
          updatePushToken(this.pushTokenId);
        } catch (JSONException e) {
          e.printStackTrace();
          hideLoading2();
          showSnackbar(codeField1, getString(R.string.default_error_message) + EXCEPTION_TAG + "001");
        }
      } else {
        hideLoading2();
        showSnackbar(codeField1, getString(R.string.default_error_message) + EXCEPTION_TAG + "002");
      }
    } else {
      // TEMPORARILY_UNAVAILABLE opens the maintenance screen; any other or null label shows the
      // 003 snackbar.
      if (event.getLabel() != null && event.getLabel()
          .equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
        hideLoading2();

        openMaintenance("");
      } else {
        hideLoading2();
        showSnackbar(codeField1,  getString(R.string.default_error_message) + EXCEPTION_TAG + "003");
      }
    }
  }

  /**
   * Handles the push-token reply, which carries the full profile and card list. It saves settings,
   * then profile and cards, in the same split into two commits as the profile handler. It then
   * opens the dashboard and finishes this activity, so Back does not return to the code screen. A
   * missing required field, including imageUrl, role or cardTokenPojo, raises JSONException and
   * shows the 004 snackbar.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPushTokenUpdateWebJobCompletedEvent(KeyJsonPair event) {
    if (event.getKey().equals(AppConstants.SUCCESS)) {
      if (event.getBody() != null) {
        // If a read throws after the first commit, those settings stay saved, while the profile
        // batch staged on the new editor is not committed by this call.
        try {
          String mobileNumber = CryptoUtils.decrypt(event.getBody().getString("phoneNumber"));
          String userId = CryptoUtils.decrypt(event.getBody().getString("id"));
          String userName = event.getBody().getString("name");
          String email = "";
          if (event.getBody().has("email") && !event.getBody().isNull("email")) {
            email = event.getBody().getString("email");
          }
          Boolean emailVerified = event.getBody().getBoolean("emailVerifed");
          Boolean userEnteredPassword = event.getBody().getBoolean("userEnteredPassword");
          int securityOption = event.getBody().getInt("securityOption");

          String avatarUrl = event.getBody().getString("imageUrl");
          String userRole = event.getBody().getString("role");

          if (event.getBody().has("showLoans")) {
            preferencesEditor.putBoolean(AppConstants.SHOW_LOANS,
                event.getBody().getBoolean("showLoans"));
          } else {
            preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);
          }

          if (event.getBody().has(AppConstants.FIRST_TIME_INAPP_LOAN)) {
            preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN,
                event.getBody().getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
          } else {
            preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
          }

          if (event.getBody().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)) {
            preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN,
                event.getBody().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
          } else {
            preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
          }

          if (event.getBody().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
            preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE,
                event.getBody().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
          } else {
            preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
          }

          if (event.getBody().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS,
                event.getBody().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
          } else {
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
          }

          preferencesEditor.putString(AppConstants.USER_IMAGE_URL, avatarUrl);
          preferencesEditor.putString(AppConstants.USER_ROLE, userRole);

          preferencesEditor.commit();

          //save user-profile details here
          preferencesEditor = preferences.edit();
          preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, mobileNumber);
          preferencesEditor.putString("USER_ID", userId);
          preferencesEditor.putString(AppConstants.USER_EMAIL, email);
          preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerified);
          preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
          preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);

          if (userName != null) {
            preferencesEditor.putString(AppConstants.USER_NAME, userName);
          }

          //if cards are present, save the cards too
          final JSONArray cards = event.getBody().getJSONArray("cardTokenPojo");
          List<PaymentCard> cardsList = new ArrayList<>();
          // Builds one PaymentCard per array entry. Each card id is decrypted; version becomes the
          // prefix and paymentSource is copied only when present.
          for (int i = 0; i < cards.length(); i++) {
            JSONObject object = cards.getJSONObject(i);
            String id = CryptoUtils.decrypt(object.getString("id"));
            String cardNumber = object.getString("cardNumber");
            int defaultStatus = object.getInt("defaultStatus");
            int tokenType = object.getInt("tokenType");

            PaymentCard card = new PaymentCard();
            card.setCardId(id);
            card.setCardNumber(cardNumber);
            card.setTokenType(tokenType);
            if (object.has("version")) {
              card.setPrefix(object.getString("version"));
            }
            if (object.has("paymentSource")) {
              card.setPaymentSource(object.getString("paymentSource"));
            }

            // Only defaultStatus 1 marks the default card; 0, 2 or any other value leaves it
            // unset.
            card.setDefault(defaultStatus == 1);
            cardsList.add(card);
          }

          // Gson stores the list as one JSON string; an empty array removes the stored list, so
          // cards saved by an earlier login do not remain.
          if (cardsList.size() > 0) {
            String jsonList = new Gson().toJson(cardsList);
            preferencesEditor.putString(AppConstants.USER_CARD_DETAILS, jsonList);
          } else {
            preferencesEditor.remove(AppConstants.USER_CARD_DETAILS);
          }

          preferencesEditor.commit();

          hideLoading2();

          // open the dashboard
          boolean isFreshUser = preferences.getString("is_fresh_user", "").equalsIgnoreCase(AppConstants.USER_CREATED);
          // is_fresh_user is compared case-insensitively with USER_CREATED. After
          // onAuthWebJobCompletedEvent has removed that key and committed, the lookup gives "" and
          // the extra is false.
          Intent intent = new Intent(LoginWithAccountPasswordActivity.this, DashboardActivity.class);
          intent.putExtra("is_fresh_user", isFreshUser);
          startActivity(intent);

          this.finish();
        } catch (JSONException e) {
          e.printStackTrace();
          hideLoading2();
          showSnackbar(this.codeField1,
              getString(R.string.default_error_message) + EXCEPTION_TAG + "004");
        }
      } else {
        hideLoading2();
        showSnackbar(this.codeField1,
            getString(R.string.default_error_message) + EXCEPTION_TAG + "005");
      }
    } else {
      hideLoading2();

      // Reached for any key other than SUCCESS.
      showSnackbar(this.codeField1,
          getString(R.string.default_error_message) + EXCEPTION_TAG + "006");
    }
  }

  /**
   * Registers only when not already registered; EventBus throws if the same subscriber registers
   * twice, which onResume following onStart would otherwise cause.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Repeats the guarded registration; right after onStart it finds the activity registered and
   * does nothing.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Runs on the main thread. SUCCESS opens ResetPasswordActivity
   * with the phone number and the email received from the status check. The email is empty if that
   * check has not succeeded.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetForgotPasswordCompletedEvent(NameOnly event) {

    hideLoading2();

    if (event.getName().equals(AppConstants.SUCCESS)) {

      Intent resetPasswordIntent = new Intent(this, ResetPasswordActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString(AppConstants.PHONE_NUMBER, this.phoneNumber);
      bundle.putBoolean(AppConstants.IS_FROM_FORGOT_PASSWORD, true);
      bundle.putString(AppConstants.USER_EMAIL, this.userEmail);
      resetPasswordIntent.putExtras(bundle);
      // This activity stays beneath the reset screen, unlike the dashboard path, which finishes
      // it.
      this.startActivity(resetPasswordIntent);
    } else {
      // Any status other than SUCCESS shows the generic error snackbar.
      hideLoading2();
      showSnackbar(this.codeField1,
          getString(R.string.default_error_message) + EXCEPTION_TAG + "007");
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    EventBus.getDefault().removeStickyEvent(this);
    super.onDestroy();
  }

  /**
   * Handles the login outcome by status. SUCCESS saves tokens and starts the push-token step.
   * INVALID_PASSWORD shows a retry dialog that clears the boxes. TEMPORARILY_UNAVAILABLE shows an
   * offline snackbar. Any other or null status shows a generic login-failed dialog.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onAuthWebJobCompletedEvent(final AuthWebJobCompletedEvent event) {
    if (null != event.getStatus() && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
      String userId = event.getUserId();
      String accessToken = event.getAccessToken();
      String refreshToken = event.getRefreshToken();

      // Clears values that belong to a previous session, namely the leaderboard position and the
      // affiliation code, and records the phone number used for this login.
      preferencesEditor.remove(AppConstants.LEADERBOARD_POSITION);
      preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, this.phoneNumber);
      // Stored with the scheme prefix, so the token "abc" becomes "Bearer abc".
      preferencesEditor.putString(AppConstants.ACCESS_TOKEN, "Bearer " + accessToken);
      preferencesEditor.putString(AppConstants.REFRESH_TOKEN, refreshToken);

      // Removing is_fresh_user here is why the dashboard intent later carries is_fresh_user false
      // on this path.
      preferencesEditor.remove("is_fresh_user");

      preferencesEditor.remove(AppConstants.AFFILIATION_CODE);

      // The country code comes from the intent and may be null when that extra was absent.
      preferencesEditor.putString(AppConstants.COUNTRY_CODE, this.countryCode);

      // Committed before updatePushToken, so these values are saved before the push-token request
      // is queued.
      preferencesEditor.commit();

      // the push token response carries the profile and leads to the dashboard
      updatePushToken(this.pushTokenId);

    } else if (null != event.getStatus()
        && event.getStatus().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
      // Both loading pairs are hidden, because the login spinner and the base class indicator
      // could each still be showing.
      hideLoading();
      hideLoading2();
      showErrorDialog(this,
          getString(R.string.invalid_account_password),
          getString(R.string.check_account_password_and_try_again),
          getResources().getString(R.string.ok),
          null,
          new DialogCallback() {
            @Override public void onPositiveClick() {
              // Clearing boxes 2 to 4 fires their text watchers, which move focus backward, so box
              // 1 is focused explicitly afterwards and the keyboard is requested again.
              codeField1.setText("");
              codeField2.setText("");
              codeField3.setText("");
              codeField4.setText("");
              codeField1.requestFocus();
              inputMethodManager = (InputMethodManager) codeField1.getContext()
                  .getSystemService(Context.INPUT_METHOD_SERVICE);
              if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(codeField1, InputMethodManager.SHOW_IMPLICIT);
              }
            }

            @Override public void onNegativeClick() { }
          },
          Boolean.FALSE,
          0,
          false,
          0L,
          false
      );
    } else {
      // The login is not retried here; the user must press OK or retype the last digit.
      if (null != event.getStatus() && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
        hideLoading2();
        showSnackbar(this.codeField1, getString(R.string.currently_offline));
      } else {
        // Covers any other or null status. The dialog's OK clears the boxes like the
        // invalid-password case but does not request the keyboard.
        hideLoading2();
        showErrorDialog(this,
            null,
            getString(R.string.login_failed),
            getResources().getString(R.string.ok),
            null,
            new DialogCallback() {
              @Override public void onPositiveClick() {
                codeField1.setText("");
                codeField2.setText("");
                codeField3.setText("");
                codeField4.setText("");
                codeField1.requestFocus();
              }

              @Override public void onNegativeClick() { }
            },
            Boolean.FALSE,
            0,
            false,
            0L,
            false
        );
      }
    }
  }

  /**
   * Only btnOk acts; box 1 also sends its clicks here, and they fall to the default branch. A
   * complete code is submitted, and otherwise a snackbar reports an invalid code.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnOk:
        if (this.isCodeComplete()) {
          this.submitLogin();
        } else {
          showSnackbar(this.okButtonLayout,
              getResources().getString(R.string.entered_invalid_code));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Events posted while the activity is stopped are not delivered to it, so a job that finishes
   * while the screen is in the background reaches none of these subscribers.
   */
  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }
}

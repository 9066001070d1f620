/*
 * Collects a four-digit PIN in four one-character fields and reports it, or a cancel, to the host
 * activity through OnEnterPasswordInteractionListener, together with the flag given at creation.
 * onViewCreated binds the views, reads the saved mobile number, wires the forgot-password link and
 * both buttons, then calls setupCodeInputs. Those text watchers move focus forward on entry and
 * back on deletion, and call updateProceedButton after each change. The forgot-password link
 * either dials a stored contact number or queues a ForgotPasswordJob. The job's result arrives as
 * a NameOnly event over EventBus, registered in onStart and unregistered in onDestroy, and success
 * opens ResetPasswordActivity.
 */
package app.dialog;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NameOnly;
import app.jobs.ForgotPasswordJob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.ResetPasswordActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EnterPasswordDialogFragment extends BaseProgressDialogFragment {
    private static final String TAG = "EnterPasswordDialogFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Assigned in onViewCreated and again in onResume from the first field's context. It must be
     * set before hideKeyboard or onDetach run, because both call it directly.
     */
    InputMethodManager inputMethodManager;
    CustomFontButton cancelButton;
    CustomFontButton proceedButton;
    EditText codeInput1;
    EditText codeInput2;
    EditText codeInput3;
    EditText codeInput4;
    CustomFontTextView forgotPasswordText;

    private String mainArg;
    private String secondArg;
    private final int codeLength = 4;
    /**
     * Read from shared preferences in onViewCreated, defaulting to an empty string. It is the
     * number sent in ForgotPasswordJob and handed to ResetPasswordActivity.
     */
    private String userMobileNumber;
    /**
     * A boxed Boolean that stays null when no arguments were supplied; in that case the listener
     * callbacks receive null.
     */
    private Boolean forgotPasswordFlag;

    /**
     * Taken from the application instance in onViewCreated; requestForgotPassword queues work on
     * it.
     */
    public JobManager jobManager;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, submitPassword and
     * notifyCancelled do nothing, not even dismiss.
     */
    private OnEnterPasswordInteractionListener listener;

    public EnterPasswordDialogFragment() {

    }

    /**
     * Enables Proceed only when every field holds exactly one character, and then also drops focus
     * from all fields and hides the keyboard. For example, contents "1","2","","" leave the button
     * disabled at alpha 0.5; "1","2","3","4" enable it at full opacity.
     */
    private void updateProceedButton() {


        if (codeInput1.getText().length() == 1 &&
                codeInput2.getText().length() == 1 &&
                codeInput3.getText().length() == 1 &&
                codeInput4.getText().length() == 1) {
            codeInput1.clearFocus();
            codeInput2.clearFocus();
            codeInput3.clearFocus();
            codeInput4.clearFocus();
            hideKeyboard(getActivity());
            proceedButton.setAlpha(1.0f);
            proceedButton.setEnabled(true);
        } else {
            proceedButton.setAlpha(0.5f);
            proceedButton.setEnabled(false);
        }

    }

    /**
     * forgotPasswordFlag is passed back unchanged to both listener callbacks.
     * Arguments are kept in the Bundle so they survive fragment recreation.
     */
    public static EnterPasswordDialogFragment newInstance(String mainArg, String secondArg, boolean forgotPasswordFlag) {
        EnterPasswordDialogFragment fragment = new EnterPasswordDialogFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, mainArg);
        args.putString(ARG_PARAM2, secondArg);
        args.putBoolean(ARG_PARAM3, forgotPasswordFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Progress is shown first, and the base class's isProgressEnabled decides the branch. When it
     * returns true the job is queued and the spinner stays up until
     * onGetForgotPasswordCompletedEvent hides it. Otherwise the spinner is hidden at once and a
     * no-connection snackbar is anchored to the forgot-password text.
     */
    private void requestForgotPassword() {

        showProgress();
        if (isProgressEnabled()) {

            jobManager.addJobInBackground(new ForgotPasswordJob(userMobileNumber));
        } else {
            hideProgress();

            showSnackbar(forgotPasswordText, getString(R.string.no_internet_connetion));

        }
    }

    /**
     * The wiring is posted to the main looper, so the listeners are attached on a later
     * main-thread pass, after onViewCreated has returned. Only the first field gets a
     * one-character length filter here.
     */
    private void setupCodeInputs() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                codeInput1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                codeInput1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                        if (charSequence.length() == 4) {
                            String enteredText = charSequence.toString();
                            for (int i = 0; i < enteredText.length(); i++) {
                                char distribution = enteredText.charAt(start);
                                if (i == 0) {
                                    codeInput1.setText(distribution);
                                }
                                if (i == 1) {
                                    codeInput1.setText(distribution);
                                }
                                if (i == 2) {
                                    codeInput1.setText(distribution);
                                }
                                if (i == 3) {
                                    codeInput1.setText(distribution);
                                }
                            }
                        }

                        // When all four fields are filled, this field loses focus and its cursor
                        // and the keyboard is hidden. Separately, a filled first field hands focus
                        // to the second; typing "7" into an empty form gives lengths 1,0,0,0 and
                        // moves focus to codeInput2.
                        if (codeInput1.getText() != null &&
                                codeInput2.getText() != null &&
                                codeInput3.getText() != null &&
                                codeInput4.getText() != null) {
                            if (codeInput1.getText().length() == 1 &&
                                    codeInput2.getText().length() == 1 &&
                                    codeInput3.getText().length() == 1 &&
                                    codeInput4.getText().length() == 1)
                            {
                                codeInput1.clearFocus();
                                codeInput1.setCursorVisible(false);
                                hideKeyboard(getActivity());
                            }
                            if (codeInput1.getText().length() == 1) {
                                codeInput2.requestFocus();
                            }
                        }
                        // Runs on every change, including deletions, so the Proceed state always
                        // matches the current field contents.
                        updateProceedButton();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }


                });

                codeInput2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        // Same pattern as the first field: full form hides the keyboard, and a
                        // filled second field advances focus to the third.
                        if (codeInput1.getText() != null &&
                                codeInput2.getText() != null &&
                                codeInput3.getText() != null &&
                                codeInput4.getText() != null) {
                            if (codeInput1.getText().length() == 1 &&
                                    codeInput2.getText().length() == 1 &&
                                    codeInput3.getText().length() == 1 &&
                                    codeInput4.getText().length() == 1)
                            {
                                codeInput2.clearFocus();
                                codeInput2.setCursorVisible(false);
                                hideKeyboard(getActivity());
                            }
                            if (codeInput2.getText().length() == 1) {
                                codeInput3.requestFocus();
                            }
                        }

                        updateProceedButton();
                    }

                    // Runs after the edit is applied, so clearing the second field's character
                    // sends focus back to the first and lets backspace walk left.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (codeInput2.getText().length() < 1) {
                            codeInput1.requestFocus();
                        }
                    }

                });
                codeInput3.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        if (codeInput1.getText() != null &&
                                codeInput2.getText() != null &&
                                codeInput3.getText() != null &&
                                codeInput4.getText() != null) {
                            if (codeInput1.getText().length() == 1 &&
                                    codeInput2.getText().length() == 1 &&
                                    codeInput3.getText().length() == 1 &&
                                    codeInput4.getText().length() == 1)
                            {
                                codeInput3.clearFocus();
                                codeInput3.setCursorVisible(false);
                                hideKeyboard(getActivity());
                            }
                            // A filled third field passes focus to the fourth.
                            if (codeInput3.getText().length() == 1) {
                                codeInput4.requestFocus();
                            }
                        }

                        updateProceedButton();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (codeInput3.getText().length() < 1) {
                            codeInput2.requestFocus();
                        }
                    }

                });
                codeInput4.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        if (codeInput1.getText() != null &&
                                codeInput2.getText() != null &&
                                codeInput3.getText() != null &&
                                codeInput4.getText() != null) {
                            if (codeInput1.getText().length() == 1 &&
                                    codeInput2.getText().length() == 1 &&
                                    codeInput3.getText().length() == 1 &&
                                    codeInput4.getText().length() == 1)
                            {
                                codeInput4.clearFocus();
                                codeInput4.setCursorVisible(false);
                                hideKeyboard(getActivity());
                            }
                            // The fourth field has no successor, so filling it only hides the
                            // keyboard instead of moving focus.
                            if (codeInput4.getText().length() == 1) {
                                hideKeyboard(getActivity());
                            }
                        }

                        updateProceedButton();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Emptying the last field returns focus to the third.
                        if (codeInput4.getText().length() < 1) {
                            codeInput3.requestFocus();
                        }
                    }

                });



                // A delete press on an already empty field changes no text, so no TextWatcher
                // fires; this key listener covers that case by stepping focus back. Returning
                // false leaves the key event to normal handling.
                codeInput4.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            if (codeInput4.getText().length() < 1) {
                                codeInput3.requestFocus();
                            }
                        }
                        return false;
                    }
                });
                codeInput3.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            if (codeInput3.getText().length() < 1) {
                                codeInput2.requestFocus();
                            }
                        }
                        return false;
                    }
                });
                codeInput2.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            if (codeInput2.getText().length() < 1) {
                                codeInput1.requestFocus();
                            }
                        }
                        return false;
                    }
                });
            }
        });

    }

    /**
     * Toggles the soft-input state with HIDE_NOT_ALWAYS through toggleSoftInput rather than
     * calling hideSoftInputFromWindow.
     */
    protected void hideKeyboard(Activity activity) {

        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The listener is told first, then the dialog dismisses itself; both steps are skipped when no
     * listener is attached.
     */
    public void notifyCancelled() {

        if (listener != null) {
            listener.onPasswordCancelled(forgotPasswordFlag);

            dismiss();
        }
    }

    /**
     * The PIN string is passed through unchanged with the creation flag, and the dialog then
     * dismisses itself.
     */
    public void submitPassword(String userPin) {

        if (listener != null) {
            listener.onPasswordEntered(userPin, forgotPasswordFlag);

            dismiss();
        }
    }

    /**
     * The host activity must implement this; onAttach rejects any other context. Both callbacks
     * receive the forgotPasswordFlag supplied to newInstance.
     */
    public interface OnEnterPasswordInteractionListener {
        void onPasswordEntered(String password, Boolean isForgotPassword);
        void onPasswordCancelled(Boolean isForgotPassword);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host context does not implement the
        // listener, so a missing implementation shows up at attach time.
        if (context instanceof OnEnterPasswordInteractionListener) {
            listener = (OnEnterPasswordInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Arguments are absent only when the fragment is built with the bare constructor instead
        // of newInstance; the fields then stay null.
        if (getArguments() != null) {
            mainArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
            forgotPasswordFlag = getArguments().getBoolean(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_account_password_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart, so events stop arriving once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Keyboard is hidden before the listener reference is dropped, while getActivity still
        // returns the host activity.
        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        listener = null;
    }

    /**
     * Ends the forgot-password request. The spinner is hidden first, then the event name is
     * compared with AppConstants.SUCCESS; any other name shows the generic error snackbar. On
     * success the dialog stays open while ResetPasswordActivity starts with the phone number and a
     * forgot-password marker.
     */
    @Subscribe
    public void onGetForgotPasswordCompletedEvent(final NameOnly getForgotPasswordCompletedEvent) {

        hideProgress();
        if (getForgotPasswordCompletedEvent.getName().equals(AppConstants.SUCCESS)) {

            Runnable goToHomeRunnable = new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(AppConstants.PHONE_NUMBER, userMobileNumber);
                    bundle.putBoolean(AppConstants.IS_FROM_FORGOT_PASSWORD, true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            };

            // Runs synchronously on the current thread; the Runnable is not posted anywhere.
            goToHomeRunnable.run();

        } else {

           showSnackbar(forgotPasswordText, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the field's queue so the focus request and keyboard display happen once the
        // view is attached. SHOW_IMPLICIT asks for the keyboard without forcing it.
        codeInput1.post(new Runnable() {
            @Override
            public void run() {
                codeInput1.requestFocus();
                inputMethodManager =
                        (InputMethodManager) codeInput1.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(codeInput1, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // EventBus throws when the same subscriber registers twice, which happens if onStart
            // runs again before onDestroy. The catch absorbs that and any other registration
            // error.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

            // registration failures are ignored
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set transparent background
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        // Stretches the dialog window to full width while keeping its height to its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        jobManager = PayMasterApplication.getInstance().getJobManager();

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        userMobileNumber = pref.getString(AppConstants.USER_MOBILE_NUMBER, "");

        proceedButton = view.findViewById(R.id.proceedBtn);
        cancelButton = view.findViewById(R.id.cancelBtn);
        codeInput1 = view.findViewById(R.id.txtCode);
        codeInput2 = view.findViewById(R.id.txtCode2);
        codeInput3 = view.findViewById(R.id.txtCode3);
        codeInput4 = view.findViewById(R.id.txtCode4);
        LinearLayout llForgotPassword = view.findViewById(R.id.llForgotPassword);
        forgotPasswordText = view.findViewById(R.id.tv_forgot_password);


        // The stored user email decides the forgot-password behaviour. An empty value or the
        // literal text "null", in any case, makes the link dial a stored contact number. Any other
        // value makes the link call requestForgotPassword. The same test below picks the label
        // text.
        String cardNumber = CryptoUtils.getUserEmail(getActivity());

        llForgotPassword.setOnClickListener(
                (cardNumber.equalsIgnoreCase("") || cardNumber.equalsIgnoreCase("null")) ?
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call; an empty stored value yields a bare "tel:" URI.
                        String cardConNumber = pref.getString("ADD_CARD_CONTACT_NUMBER", "");
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + cardConNumber));
                        startActivity(intent);
                    }
                } : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestForgotPassword();
                    }
                });

        if (cardNumber.equalsIgnoreCase("") || cardNumber.equalsIgnoreCase("null")) {

            forgotPasswordText.setText(getResources().getString(R.string.forgot_your_payment_password));
        } else {

            forgotPasswordText.setText(getResources().getString(R.string.forgot_password));
        }

        // This initial alpha of 0.3 is replaced by updateProceedButton at the end of the method,
        // which sets 0.5 while the fields are empty.
        proceedButton.setAlpha(0.3f);
        proceedButton.setEnabled(false);

        setupCodeInputs();

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(getActivity());
                // Joins the fields in on-screen order, so 1,2,3,4 becomes "1234". Proceed is
                // enabled only when each field holds one character, so the result normally has
                // four characters.
                String userPin = codeInput1.getText().toString() +
                        codeInput2.getText().toString() +
                        codeInput3.getText().toString() +
                        codeInput4.getText().toString();
                submitPassword(userPin);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
                notifyCancelled();
            }
        });

        // Converts 16 dp to whole pixels and applies it as left and right padding after the
        // current layout pass. At a density of 2.75 the value is 16 × 2.75 + 0.5 = 44.5, which
        // truncates to 44.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (16 * scale + 0.5f); // 16 dp to pixels
                proceedButton.setPadding(pixels, 0, pixels,0);
            }
        });

        // Sets the starting Proceed state from whatever the fields already contain.
        updateProceedButton();
    }
}

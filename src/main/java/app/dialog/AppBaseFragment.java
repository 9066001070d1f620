/*
 * Gives subclasses a spinner, a snackbar helper, a full-screen error dialog and a full-screen
 * timed warning dialog, using the preferences and job manager set up in onCreate. The spinner is
 * built in onViewCreated, so showProgress and hideProgress do nothing before then. The error
 * dialog can show a row of three language labels. Tapping one reorders the labels and queues a
 * background job, and a LabelledCode event delivered on the main thread replaces the text of the
 * last error dialog's message. The warning dialog runs a countdown that takes the positive action
 * when it ends, and the countdown is cancelled by either button, by any dismissal and by
 * onDestroyView.
 */
package app.dialog;

import listeners.DialogCallback;
import app.config.AppConstants;
import app.events.LabelledCode;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.material.snackbar.Snackbar;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.activity.UnderMaintainaceActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.net.URLEncoder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppBaseFragment extends Fragment {
    public static final String TAG = BaseActivity.class.getSimpleName();

    boolean selectionPending = false;

    //region Instance Variables
    public JobManager jobManager;
    /**
     * Opened in onCreate from the app's private preference file; the editor is created once there
     * and shared with subclasses.
     */
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor preferencesEditor;
    /**
     * Holds the most recently built error or warning dialog; the close and option listeners read
     * this field at click time, so they dismiss whichever dialog it holds then.
     */
    private Dialog dialog;
    /**
     * Timer of the latest warning dialog; cancelCountdown tolerates null when no warning has been
     * shown yet.
     */
    private CountDownTimer countDownTimer;
    /**
     * Labels of the error dialog's language row: language1Tv shows the current language and the
     * other two are the choices, looked up again on each showErrorDialog.
     */
    private TextView language2Tv;
    private TextView language3Tv;
    private TextView language1Tv;
    /**
     * Message view of the most recent error dialog; the LabelledCode subscriber writes into it.
     */
    private CustomFontTextView errorView;
    /**
     * Per instance, so each fragment uses the spinner created in its own onViewCreated.
     */
    private ProgressDialog progressDialog;

    //endregion

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    // Moves the chosen language to the first slot and requests the error message in that language
    public void switchLanguage(String language, final int areaId, final long latIntuitive) {
        // The tapped label's text picks the case: that label goes first, the other two fill the
        // remaining slots in a fixed order, and the matching code EN, SI or TA is sent with areaId
        // and latIntuitive. Text that matches no case changes nothing and queues no job.
        switch (language) {
            case "En":
                language1Tv.setText("En");
                language2Tv.setText("සිං");
                language3Tv.setText("த");
                // addJobInBackground queues the job without blocking the click handler that called
                // this.
                jobManager.addJobInBackground(new app.jobs.ErrorMessageJob(areaId, "EN", latIntuitive));
                break;
            case "සිං":
                language1Tv.setText("සිං");
                language2Tv.setText("En");
                language3Tv.setText("த");
                jobManager.addJobInBackground(new app.jobs.ErrorMessageJob(areaId, "SI", latIntuitive));
                break;
            case "த":
                language1Tv.setText("த");
                language2Tv.setText("En");
                language3Tv.setText("සිං");
                jobManager.addJobInBackground(new app.jobs.ErrorMessageJob(areaId, "TA", latIntuitive));
                break;


        }
    }

    protected void initProgressDialog() {
        // Not cancelable, so the back key cannot close it; only hideProgress, including the
        // warning dialog's dismiss listener, does.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    protected boolean isLoadingEnabled() {
        return true;
    }

    protected boolean isProgressShowing() {
        // False before onViewCreated has built the spinner.
        if (progressDialog != null) return progressDialog.isShowing();
        else return false;
    }

    public void shareViaWhatsApp(String receiptMessage) {
        // Number stored under ADD_CARD_CONTACT_NUMBER, or empty if none; it becomes the phone
        // parameter of the link.
        String sLocalNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
        try {
            Intent sendIntent = null;
            PackageManager pm = getActivity().getPackageManager();
            sendIntent = new Intent("android.intent.action.VIEW");
            String formattedString = sLocalNumber + "&text=" + URLEncoder.encode(receiptMessage, "UTF-8");
            String sURl = "https://api.whatsapp.com/send?phone=" + formattedString;
            // Pinning the package lets the intent resolve only to the WhatsApp app, not to a
            // browser.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setData(Uri.parse(sURl));
            // resolveActivity returns null when no activity of that package handles the link,
            // which shows a toast instead of starting anything.
            if (sendIntent.resolveActivity(pm) != null) {
                startActivity(sendIntent);
            } else {
                Toast.makeText(getActivity(), "WhatsApp Error", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception in the block, from encoding or from starting the activity, ends in
            // this toast.
            Toast.makeText(getActivity(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    protected void openUnderMaintenance() {
        Intent i = new Intent(getActivity(), UnderMaintainaceActivity.class);
        startActivity(i);
        // Finishing the host activity keeps the back key from returning to the screen that led
        // here.
        getActivity().finish();
    }

    protected void showErrorDialog(Context context, String errorTitle, String errorMsg, String salesCode, String statusCode, final DialogCallback callback, Boolean contactDetailsAccess, final String errorVal, int getErrorMsg, final boolean errFBFlipAccess, final long lat) {
        // Overwrites the shared dialog field; the full-screen, title-less theme is later sized to
        // match the parent.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_error_layout, null, false);
        CustomFontTextView tv_message = view.findViewById(R.id.msg_tv);
        // Kept so a later language switch can rewrite this message in place.
        errorView = tv_message;
        CustomFontTextView tv_title = view.findViewById(R.id.title_tv);
        final CustomFontTextView tv_info = view.findViewById(R.id.tv_url);

        RelativeLayout languageSelector = view.findViewById(R.id.languageSelector);
        RelativeLayout language2View = view.findViewById(R.id.language2_view);
        RelativeLayout language3View = view.findViewById(R.id.language3_view);
        language2Tv = view.findViewById(R.id.language2_tv);
        language3Tv = view.findViewById(R.id.language3_tv);
        language1Tv = view.findViewById(R.id.language1_tv);

        // The language row appears only when errFBFlipAccess is true; its two choice slots call
        // switchLanguage with getErrorMsg as the area id and lat.
        if (errFBFlipAccess) {
            // The stored number orders the labels: 15, also the default when nothing is stored,
            // puts En first, 16 puts the second label first, and any other value puts the third
            // first.
            int language = preferences.getInt("SELECTED_LANGUAGE", 15);
            languageSelector.setVisibility(View.VISIBLE);
            language2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionPending = false;
                    // The label text is read at tap time, so after a switch the same slot offers
                    // whichever language now sits there.
                    String l2 = language2Tv.getText().toString();
                    switchLanguage(l2, getErrorMsg, lat);
                }
            });

            language3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionPending = false;
                    String l3 = language3Tv.getText().toString();
                    switchLanguage(l3, getErrorMsg, lat);
                }
            });
            switch (language) {
                case 15:
                    language1Tv.setText("En");
                    language2Tv.setText("සිං");
                    language3Tv.setText("த");
                    break;
                case 16:
                    language1Tv.setText("සිං");
                    language2Tv.setText("En");
                    language3Tv.setText("த");
                    break;
                default:
                    language1Tv.setText("த");
                    language2Tv.setText("En");
                    language3Tv.setText("සිං");
            }
        } else {
            languageSelector.setVisibility(View.GONE);
        }
        tv_message.setText(errorMsg);
        // The link row shows only for a value that is not null, not empty and not the text null in
        // any letter case.
        if (errorVal != null && !errorVal.equalsIgnoreCase("") && !errorVal.equalsIgnoreCase("null")) {
            tv_info.setVisibility(View.VISIBLE);
            tv_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = errorVal;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + errorVal;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        } else {
            tv_info.setVisibility(View.GONE);
        }
        LinearLayout llTitle = view.findViewById(R.id.title_view);
        CharSequence titleText = errorTitle;
        // A null or empty title falls back to R.string.error; the title row is visible either way.
        if (errorTitle != null && errorTitle.length() > 0) {
            llTitle.setVisibility(View.VISIBLE);
        } else {
            llTitle.setVisibility(View.VISIBLE);
            titleText = getText(R.string.error);
        }
        tv_title.setText(titleText);
        RelativeLayout rlClose = view.findViewById(R.id.rlClose);

        RelativeLayout rlCallHelp = view.findViewById(R.id.rlCallHelp);
        CustomFontTextView tvLeftButtonText = view.findViewById(R.id.tvLeftButtonText);
        RelativeLayout rlLeftButton = view.findViewById(R.id.rlLeftButton);
        tvLeftButtonText.setText(getString(R.string.contact_us));
        rlLeftButton.setVisibility(View.VISIBLE);
        // The single option button is hidden; the left button, labelled contact us, opens WhatsApp
        // with an empty message.
        view.findViewById(R.id.option1Btn).setVisibility(View.GONE);
        tvLeftButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareViaWhatsApp("");
            }
        });
        rlCallHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the stored number filled in but places no
                // call.
                String sLocalNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + sLocalNumber));
                startActivity(callIntent);
            }
        });

        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses through the dialog field, then reports onPositiveClick; with a null
                // callback it only closes.
                dialog.dismiss();
                if (callback != null) {
                    callback.onPositiveClick();
                }
            }
        });

        // Changes the host activity's window, not the dialog's: the keyboard is shown and the
        // layout resizes around it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Not cancelable, so back and outside taps leave it open; the close button is the only way
        // out.
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    protected void showWarningDialog(Context context, String warningTitle, String warningMsg, final String positiveText, boolean isCancelable, int autoCloseAfterInSecond, final DialogCallback callback) {
        // Also overwrites the shared dialog field, so a later error or warning dialog takes over
        // what the listeners dismiss.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_warning_layout, null, false);
        CustomFontTextView tv_message = view.findViewById(R.id.msg_tv);
        CustomFontTextView tv_title = view.findViewById(R.id.title_tv);
        LinearLayout llTitle = view.findViewById(R.id.title_view);
        tv_message.setText(warningMsg);
        // Unlike the error dialog, an empty title hides the title row.
        if (warningTitle != null && warningTitle.length() > 0) {
            llTitle.setVisibility(View.VISIBLE);
            tv_title.setText(warningTitle);

        } else {
            llTitle.setVisibility(View.GONE);
        }
        CustomFontButton option1Btn = view.findViewById(R.id.option1Btn);
        CustomFontButton option2Btn = view.findViewById(R.id.option2Btn);
        option1Btn.setText(positiveText);

        // Both buttons stop the countdown before dismissing, so onFinish cannot run the positive
        // action after the user has chosen; option1 reports positive and option2 negative.
        option1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
                dialog.dismiss();
                if (callback != null) {
                    callback.onPositiveClick();
                }
            }
        });

        option2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
                dialog.dismiss();
                if (callback != null) {
                    callback.onNegativeClick();
                }
            }
        });
        option2Btn.setVisibility(View.VISIBLE);
        option2Btn.setEnabled(true);
        option2Btn.setTextColor(getActivity().getResources().getColor(R.color.colorTextBlue100));
        option2Btn.setText(getString(R.string.cancel));

        // Counts down on the first button and takes the positive action when time runs out
        countDownTimer = new CountDownTimer(autoCloseAfterInSecond, 1000) {
            @Override
            public void onTick(long l) {
                // CountDownTimer takes the total time in milliseconds and ticks every 1000 ms; the
                // label shows whole seconds left modulo 60 in two digits, so 65000 ms reads 05 and
                // 9000 ms reads 09.
                final String dateTimeString = String.format("%02d", (l / 1000) % 60);
                // getActivity() is null once the fragment is detached, which onDestroyView guards
                // against by cancelling the timer.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick replaces the first button's label with the pay-without-promo
                        // text plus the count, so positiveText shows only until the first tick.
                        option1Btn.setText(getString(R.string.pay_without_promo) + " ( " + dateTimeString + " )");
                    }
                });
            }

            @Override
            public void onFinish() {
                // Time running out counts as the positive choice.
                cancelCountdown();
                dialog.dismiss();
                if (callback != null) {
                    callback.onPositiveClick();
                }
            }
        };

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // isCancelable decides whether back or an outside tap may close it; that path calls
        // neither callback method, only the dismiss listener below.
        dialog.setCancelable(isCancelable);

        if (!dialog.isShowing()) {
            // The countdown starts only together with showing the dialog.
            dialog.show();
            countDownTimer.start();
        }

        // Runs on every dismissal, whether from a button, the timer or the back key, stopping both
        // the countdown and the spinner.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountdown();
                hideProgress();
            }
        });

    }

    protected void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    protected void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both come from the application and the host activity, so they exist only after this
        // runs; every helper that reads preferences or jobManager relies on it.
        jobManager = PayMasterApplication.getInstance().getJobManager();
        preferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops a running countdown so it cannot tick or finish after the view is gone.
        cancelCountdown();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetErrorMessageForErrorCodeWebJobCompletedEvent(LabelledCode event) {
        // Hides the spinner and, if an error dialog has been shown, puts the event's label into
        // that dialog's message view.
        hideProgress();
        if (errorView != null) {
            errorView.setText(event.getLabel());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner exists only from here on, so showProgress before the view is created does
        // nothing.
        initProgressDialog();
    }

}

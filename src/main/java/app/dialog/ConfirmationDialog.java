/*
 * Shows a confirmation pop-up with one message and two buttons, and hands the message, an integer
 * code and a Serializable payload back to the host activity's ConfirmationListener. newInstance
 * stores the three values in the argument Bundle, and onCreate restores them into fields.
 * onViewCreated fills the text and wires the buttons to submit and reject, each of which notifies
 * the listener and dismisses. The dialog also registers with the default EventBus in onStart and
 * unregisters in onDestroy.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class ConfirmationDialog extends BaseProgressDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String TAG = "ConfirmationDialog";
    private String message;
    private ConfirmationListener listener;
    private int code;
    /**
     * Passed through to the listener without being read, so the host can act on whatever object
     * the confirmation concerns.
     */
    private Serializable payload;
    CustomFontButton confirmButton;
    CustomFontButton cancelButton;
    CustomFontTextView alertText;

    public ConfirmationDialog() {
    }

    public static ConfirmationDialog newInstance(String message, int code, Serializable payload) {
        ConfirmationDialog fragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, message);
        args.putInt(ARG_PARAM2, code);
        args.putSerializable(ARG_PARAM3, payload);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the stored message, code and payload to onSubmitted. With no listener attached it
     * does nothing and the dialog stays open.
     */
    public void submit() {
        if (listener != null) {
            listener.onSubmitted(message, code, payload);
            ConfirmationDialog.this.dismiss();
        }
    }

    /**
     * Sends the same three values as submit, but through onRejected; the string argument is not
     * forwarded.
     */
    public void reject(String fc) {
        if (listener != null) {
            listener.onRejected(message, code, payload);
            ConfirmationDialog.this.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConfirmationListener; any other context makes attaching
        // throw a RuntimeException.
        if (context instanceof ConfirmationListener) {
            listener = (ConfirmationListener) context;
        } else
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString(ARG_PARAM1);
            code = getArguments().getInt(ARG_PARAM2);
            payload = getArguments().getSerializable(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_confirmation_popup, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registration is swallowed, so starting the dialog never fails because
        // of it.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the window background so only the inflated layout is drawn, then uses the full
        // width with the height fitted to the content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        alertText = view.findViewById(R.id.tvAlertText);
        confirmButton = view.findViewById(R.id.btnConfirm);
        cancelButton = view.findViewById(R.id.btnCancel);

        alertText.setText(message);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reject("");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Posting to the main looper runs the padding change after onViewCreated has returned. 16
        // dp is converted to pixels with rounding: at density 2.0, 16 * 2.0 + 0.5 = 32.5, which
        // the int cast truncates to 32 px.
        Handler handlerTop = new Handler(Looper.getMainLooper());
        handlerTop.post(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                int padding_in_dp = (int) (16 * density + 0.5f);
                confirmButton.setPadding(padding_in_dp, 0, padding_in_dp, 0);
            }
        });
    }

    /**
     * Implemented by the host activity. Both methods receive the stored message as their first
     * argument, along with the code and payload from newInstance.
     */
    public interface ConfirmationListener {
        void onSubmitted(String userInput, int code, Serializable payload);

        void onRejected(String cancelled, int code, Serializable payload);
    }
}

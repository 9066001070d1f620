/*
 * Shows a pop-up with an optional title, a message, up to two action buttons and an optional check
 * box, and reports the user's choice to the host activity. newInstance packs the texts and flags
 * into the argument Bundle, and onCreate reads them back into fields. onViewCreated then builds
 * the view from those fields and wires the buttons. Each button press passes the dialog type and
 * the check box state to the host's CheckBoxDialogListener, then dismisses the dialog. The host
 * must implement that interface, because onAttach rejects any other context.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

public class CheckBoxDialog extends BaseProgressDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String TAG = "CheckBoxDialog";
    private static final String TYPE = "TYPE";
    private static final String paramButtonsVertical = "paramButtonsVertical";
    private static final String argShowDontRemindCheckBox = "argShowDontRemindCheckBox";
    private final int buttonCount = 4;
    private String title;
    private String message;
    private String pText;
    private String nText;
    /**
     * Chooses between the vertical row (btn1, btn2) and the horizontal row (btn3, btn4); only the
     * chosen row is made visible.
     */
    private boolean buttonsVertical;
    private boolean showDontRemind;
    /**
     * Caller-chosen value echoed back to the listener so one host can tell several dialogs apart;
     * it also decides whether the image row is shown.
     */
    private int type;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, the fire methods do nothing.
     */
    private CheckBoxDialogListener listener;

    public CheckBoxDialog() {
    }

    /**
     * Values go into the argument Bundle rather than straight into fields so the framework can
     * restore them when it re-creates the fragment through the no-argument constructor. show
     * controls whether the check box row is displayed.
     */
    public static CheckBoxDialog newInstance(String title, String msg, String pText, String nText, boolean buttonsVertical, int type, boolean show) {
        CheckBoxDialog fragment = new CheckBoxDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        args.putString(ARG_PARAM2, msg);
        args.putString(ARG_PARAM3, pText);
        args.putString(ARG_PARAM4, nText);
        args.putBoolean(argShowDontRemindCheckBox, show);
        args.putBoolean(paramButtonsVertical, buttonsVertical);
        args.putInt(TYPE, type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reports a positive choice with the check box state, then closes the dialog. With no listener
     * attached the press is ignored and the dialog stays open.
     */
    public void firePositive(boolean show) {
        if (listener != null) {
            listener.onPositive(type, show);
            dismiss();
        }
    }

    /**
     * Mirror of firePositive for the negative buttons; show carries the same check box state.
     */
    public void fireNegative(boolean show) {
        if (listener != null) {
            listener.onNegative(type, show);
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only source of a listener; a context that does not implement
        // the interface makes attaching fail with a RuntimeException.
        if (context instanceof CheckBoxDialogListener) {
            listener = (CheckBoxDialogListener) context;
        } else
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null texts, false flags and type 0.
        // The view then shows no title, the text "n/a", no check box and no buttons.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
            message = getArguments().getString(ARG_PARAM2);
            pText = getArguments().getString(ARG_PARAM3);
            nText = getArguments().getString(ARG_PARAM4);
            showDontRemind = getArguments().getBoolean(argShowDontRemindCheckBox);
            buttonsVertical = getArguments().getBoolean(paramButtonsVertical);
            type = getArguments().getInt(TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_popup, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the window's own background fully transparent so only the inflated layout shows,
        // then stretches the dialog to the full screen width with its height fitted to the
        // content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button b1 = view.findViewById(R.id.btn1);
        Button b2 = view.findViewById(R.id.btn2);
        Button b3 = view.findViewById(R.id.btn3);
        Button b4 = view.findViewById(R.id.btn4);

        CustomFontTextView msgTv = view.findViewById(R.id.msg_tv);

        AppCompatImageView imageView = view.findViewById(R.id.imageView);
        LinearLayout ivContainer = view.findViewById(R.id.llIVContainer);

        CustomFontTextView titleTv = view.findViewById(R.id.title_tv);
        LinearLayout titleView = view.findViewById(R.id.title_view);

        LinearLayout verticalButtonsLayout = view.findViewById(R.id.llVerticalButtons);
        LinearLayout horizontalButtonsLayout = view.findViewById(R.id.llHorizontalButtons);

        LinearLayout checkBoxContainer = view.findViewById(R.id.llCheckBox);
        AppCompatCheckBox dontRemindCheckBox = view.findViewById(R.id.checkBox1);

        // The check box is still read on every button press while hidden, so a hidden box reports
        // whatever state the layout gives it.
        if (showDontRemind) {
            checkBoxContainer.setVisibility(View.VISIBLE);
        } else {
            checkBoxContainer.setVisibility(View.GONE);
        }

        // 1990 is the USSD dialog type
        if (type == 1990) {
            ivContainer.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getActivity().getDrawable(R.drawable.ussd));
        } else {
            ivContainer.setVisibility(View.GONE);
        }

        // Null, empty, or the literal text "null" in any letter case all count as no title; for
        // example, "NULL" hides the whole title row instead of printing it.
        if (title == null || title.equalsIgnoreCase("") || title.equalsIgnoreCase("null")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }

        // An absent message is not hidden but replaced by the placeholder "n/a", using the same
        // null, empty and "null" rule as the title.
        if (message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase("null")) {
            msgTv.setText("n/a");
        } else
            msgTv.setText(message);

        // A button whose label is absent is removed with GONE. For example, pText "OK" with nText
        // null in the horizontal layout shows only btn3.
        if (buttonsVertical) {
            verticalButtonsLayout.setVisibility(View.VISIBLE);
            horizontalButtonsLayout.setVisibility(View.GONE);
            if (pText == null || pText.equalsIgnoreCase("") || pText.equalsIgnoreCase("null")) {
                b1.setVisibility(View.GONE);
            } else {
                b1.setVisibility(View.VISIBLE);
                b1.setText(pText);
            }
            if (nText == null || nText.equalsIgnoreCase("") || nText.equalsIgnoreCase("null")) {
                b2.setVisibility(View.GONE);
            } else {
                b2.setVisibility(View.VISIBLE);
                b2.setText(nText);
            }
        } else {
            verticalButtonsLayout.setVisibility(View.GONE);
            horizontalButtonsLayout.setVisibility(View.VISIBLE);
            if (pText == null || pText.equalsIgnoreCase("") || pText.equalsIgnoreCase("null")) {
                b3.setVisibility(View.GONE);
            } else {
                b3.setVisibility(View.VISIBLE);
                b3.setText(pText);
            }
            if (nText == null || nText.equalsIgnoreCase("") || nText.equalsIgnoreCase("null")) {
                b4.setVisibility(View.GONE);
            } else {
                b4.setVisibility(View.VISIBLE);
                b4.setText(nText);
            }
        }

        // All four buttons keep click listeners, but only the visible row can be pressed. btn1 and
        // btn3 are positive, btn2 and btn4 are negative, and each passes the check box state at
        // the moment of the click.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePositive(dontRemindCheckBox.isChecked());
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNegative(dontRemindCheckBox.isChecked());
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePositive(dontRemindCheckBox.isChecked());
            }
        });
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNegative(dontRemindCheckBox.isChecked());
            }
        });
    }

    /**
     * Implemented by the host activity. type is the value given to newInstance, and autoSend is
     * the check box state.
     */
    public interface CheckBoxDialogListener {
        void onPositive(int type, boolean autoSend);

        void onNegative(int type, boolean autoSend);
    }

}

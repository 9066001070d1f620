/*
 * Shows an information pop-up with an optional title, a message, a second line of text and
 * buttons, and reports which button was pressed to the host activity's MessageDialogListener.
 * newInstance stores the texts, the layout flag and the type in the argument Bundle. onCreate
 * copies them into fields, and onViewCreated builds the view from them. Every button calls
 * firePositive or fireNegative, which pass the type to the listener with the boolean always false
 * and then dismiss. A middle OK button is always wired as a negative choice.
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
import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

public class MessageDialog extends BaseProgressDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";
    private final int buttonCount = 4;
    private String title;
    private String message;
    /**
     * Label for the positive buttons; it arrives as pText in newInstance.
     */
    private String fText;
    /**
     * Label for the negative buttons; it arrives as nText in newInstance.
     */
    private String sText;
    /**
     * Shown as-is in the third text view, without the null or "null" filtering applied to the
     * other texts.
     */
    private String extraMsg;
    /**
     * True shows the vertical row (btn1, btn2); false shows the horizontal row (btn3, btn4).
     */
    private boolean buttonsVertical;
    private int type;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, button presses do nothing.
     */
    private MessageDialogListener listener;
    private static final String TAG = "MessageDialog";
    private static final String TYPE = "TYPE";
    private static final String paramButtonsVertical = "paramButtonsVertical";

    public MessageDialog() {
    }

    /**
     * Values go into the argument Bundle so the framework can restore them when it re-creates the
     * fragment through the no-argument constructor. extraMsg is stored under the fifth key.
     */
    public static MessageDialog newInstance(String title, String msg, String pText, String nText, boolean buttonsVertical, int type, String extraMsg) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        args.putString(ARG_PARAM2, msg);
        args.putString(ARG_PARAM3, pText);
        args.putString(ARG_PARAM4, nText);
        args.putString(ARG_PARAM5, extraMsg);
        args.putBoolean(paramButtonsVertical, buttonsVertical);
        args.putInt(TYPE, type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always reports false as the second argument, because this dialog has no check box. With no
     * listener attached the press is ignored and the dialog stays open.
     */
    public void firePositive() {
        if (listener != null) {
            listener.onPositive(type, false);
            dismiss();
        }
    }

    /**
     * Used by both negative buttons and by the middle OK button.
     */
    public void fireNegative() {
        if (listener != null) {
            listener.onNegative(type, false);
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageDialogListener; any other context makes
        // attaching throw a RuntimeException.
        if (context instanceof MessageDialogListener) {
            listener = (MessageDialogListener) context;
        } else
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep null texts, a false layout flag and type 0. That
        // yields no title, "n/a" as the message and no row buttons.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
            message = getArguments().getString(ARG_PARAM2);
            fText = getArguments().getString(ARG_PARAM3);
            sText = getArguments().getString(ARG_PARAM4);
            extraMsg = getArguments().getString(ARG_PARAM5);
            buttonsVertical = getArguments().getBoolean(paramButtonsVertical);
            type = getArguments().getInt(TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_money_user_search_app_popup, container, false);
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
        // Clears the window's own background so only the layout is drawn, then uses the full
        // screen width with the height fitted to the content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button b1 = view.findViewById(R.id.btn1);
        Button b2 = view.findViewById(R.id.btn2);
        Button b3 = view.findViewById(R.id.btn3);
        Button b4 = view.findViewById(R.id.btn4);
        Button okay = view.findViewById(R.id.btnMiddleOk);

        CustomFontTextView msgTv = view.findViewById(R.id.msg_tv);

        CustomFontTextView msgTv3 = view.findViewById(R.id.msg_tv_3);

        AppCompatImageView imageView = view.findViewById(R.id.imageView);
        LinearLayout ivContainer = view.findViewById(R.id.llIVContainer);

        CustomFontTextView titleTv = view.findViewById(R.id.title_tv);
        LinearLayout titleView = view.findViewById(R.id.title_view);

        LinearLayout verticalButtonsLayout = view.findViewById(R.id.llVerticalButtons);
        LinearLayout horizontalButtonsLayout = view.findViewById(R.id.llHorizontalButtons);

        // Set before any checks; because TextView treats null as empty text, a null extraMsg just
        // leaves this line blank.
        msgTv3.setText(extraMsg);
        // 1990 is the USSD dialog type
        if (type == 1990) {
            ivContainer.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getActivity().getDrawable(R.drawable.ussd));
        } else {
            ivContainer.setVisibility(View.GONE);
        }

        // Null, empty, or "null" in any letter case counts as no title; for example, "Null" hides
        // the title row.
        if (title == null || title.equalsIgnoreCase("") || title.equalsIgnoreCase("null")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }

        // An absent message becomes the placeholder "n/a" rather than being hidden.
        if (message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase("null")) {
            msgTv.setText("n/a");
        } else
            msgTv.setText(message);

        // Only the chosen row is visible, and within it a button with an absent label is removed.
        // For example, fText "Retry" with sText "" in the vertical layout leaves just btn1.
        if (buttonsVertical) {
            verticalButtonsLayout.setVisibility(View.VISIBLE);
            horizontalButtonsLayout.setVisibility(View.GONE);
            if (fText == null || fText.equalsIgnoreCase("") || fText.equalsIgnoreCase("null")) {
                b1.setVisibility(View.GONE);
            } else {
                b1.setVisibility(View.VISIBLE);
                b1.setText(fText);
            }
            if (sText == null || sText.equalsIgnoreCase("") || sText.equalsIgnoreCase("null")) {
                b2.setVisibility(View.GONE);
            } else {
                b2.setVisibility(View.VISIBLE);
                b2.setText(sText);
            }
        } else {
            verticalButtonsLayout.setVisibility(View.GONE);
            horizontalButtonsLayout.setVisibility(View.VISIBLE);
            if (fText == null || fText.equalsIgnoreCase("") || fText.equalsIgnoreCase("null")) {
                b3.setVisibility(View.GONE);
            } else {
                b3.setVisibility(View.VISIBLE);
                b3.setText(fText);
            }
            if (sText == null || sText.equalsIgnoreCase("") || sText.equalsIgnoreCase("null")) {
                b4.setVisibility(View.GONE);
            } else {
                b4.setVisibility(View.VISIBLE);
                b4.setText(sText);
            }
        }

        // The middle OK button counts as a negative choice.
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNegative();
            }
        });
        // btn1 and btn3 are positive, while btn2 and btn4 are negative, matching the two layouts.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePositive();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNegative();
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePositive();
            }
        });
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireNegative();
            }
        });
    }

    /**
     * Implemented by the host activity. When called from this dialog, dontRemind is always false.
     */
    public interface MessageDialogListener {
        void onPositive(int type, boolean dontRemind);

        void onNegative(int type, boolean dontRemind);
    }
}

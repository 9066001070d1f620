/*
 * Tells the user how many points were earned and offers two buttons, invite-more and OK. Each tap
 * reports to the host Activity through PointsDialogListener and then closes the dialog. The points
 * arrive as a double under POINTS_EARNED. A value of zero or less, or missing arguments, closes
 * the dialog as soon as its view is created.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.R;

import java.text.DecimalFormat;

import app.config.AppConstants;

public class PointsEarnedDialog extends DialogFragment {

    private static final String TAG = PointsEarnedDialog.class.getSimpleName();
    public PointsDialogListener listener;


    public static PointsEarnedDialog newInstance(double points) {
        PointsEarnedDialog fragment = new PointsEarnedDialog();
        Bundle b = new Bundle();
        // Stored as a double; the whole-number formatting happens only when the text is shown.
        b.putDouble(AppConstants.POINTS_EARNED,points);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the DialogAnimation style to the window's enter and exit animations.
        getDialog().getWindow().getAttributes().windowAnimations = com.zenvinix.mobile.R.style.DialogAnimation;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A context without PointsDialogListener makes attaching throw a RuntimeException.
        if (context instanceof PointsDialogListener) {
            listener = (PointsDialogListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(com.zenvinix.mobile.R.layout.fragment_income_from_friends_dialog, container, false);
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so button taps after detach skip the callback, although they still dismiss.
        listener = null;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero alpha removes the default window background.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        Bundle passwordReasultBundle = new Bundle();
        // The window fills the whole screen in both directions.
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // getDouble returns 0.0 for a missing key, so absent points and non-positive values both
        // take the dismiss branch.
        if (getArguments() != null && getArguments().getDouble(AppConstants.POINTS_EARNED) > 0) {
            double points = getArguments().getDouble(AppConstants.POINTS_EARNED);
            Button invite_more_btn = view.findViewById(com.zenvinix.mobile.R.id.invite_more_btn);
            // The "#" pattern drops the fraction by rounding half-even: 12.4 gives "12", 12.5
            // gives "12", 13.5 gives "14", and 12.6 shows as "13 POINTS".
            String points_str = new DecimalFormat("#").format(points);
            ((TextView)view.findViewById(com.zenvinix.mobile.R.id.points_tv)).setText(points_str + " POINTS");

            invite_more_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle result = new Bundle();
                    if (listener != null) {
                        listener.onInviteMore();
                    }
                    // Dismisses whether or not a listener was there to be told.
                    dismiss();
                }
            });

            Button ok_btn = view.findViewById(com.zenvinix.mobile.R.id.ok_btn);

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                    // OK follows the same order: notify if attached, then always close.
                    dismiss();
                }
            });

        } else {
            dismiss();
        }

    }

    /**
     * Implemented by the hosting Activity to react to the two buttons.
     */
    public interface PointsDialogListener {
        void onInviteMore();
        void onOkClicked();
    }

}

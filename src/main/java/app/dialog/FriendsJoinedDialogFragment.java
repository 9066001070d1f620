/*
 * Shows a reward dialog that first reports how many friends joined and, when points were earned,
 * offers a second points step reached with the Next button. The values passed to newInstance drive
 * the texts and which buttons are visible. The host activity must implement
 * OnFriendsJoinedInteractionListener, which is bound in onAttach, cleared in onDetach, and
 * receives onInviteMore or onOkClicked. Without arguments the dialog dismisses itself as soon as
 * its view is created.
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.config.AppConstants;

import com.zenvinix.mobile.R;

import java.text.DecimalFormat;

public class FriendsJoinedDialogFragment extends DialogFragment {
    private static final String TAG = "FriendsJoinedDialogFragment";

    public OnFriendsJoinedInteractionListener listener;


    /**
     * Stores the three values under AppConstants keys, and onViewCreated reads them back under the
     * same keys.
     */
    public static FriendsJoinedDialogFragment newInstance(int friendsJoined, boolean hasEarnedPoints,
                                                          double pointsEarned) {
        FriendsJoinedDialogFragment fragment = new FriendsJoinedDialogFragment();
        Bundle args = new Bundle();

        args.putInt(AppConstants.FRIENDS_JOINED, friendsJoined);
        args.putBoolean(AppConstants.HAS_EARNED_POINTS, hasEarnedPoints);
        args.putDouble(AppConstants.POINTS_EARNED, pointsEarned);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnFriendsJoinedInteractionListener {
        void onInviteMore();
        void onOkClicked();

    }

    public FriendsJoinedDialogFragment() {

    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //dialog enter and exit animations
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host activity does not implement the
        // listener.
        if (context instanceof FriendsJoinedDialogFragment.OnFriendsJoinedInteractionListener) {
            listener = (FriendsJoinedDialogFragment.OnFriendsJoinedInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_joined_dialog, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set transparent background
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        new Bundle();
        // Unlike the PIN dialog, this window fills the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (getArguments() != null) {
            Button inviteMoreButton = view.findViewById(R.id.invite_more_btn);
            Button nextButton = view.findViewById(R.id.next_btn);
            AppCompatImageView imageView = view.findViewById(R.id.image_view);
            LinearLayout pointsMainLL = view.findViewById(R.id.points_earned_main_ll);
            LinearLayout friendsMainLL = view.findViewById(R.id.friends_joined_main_ll);
            TextView friendsTV = view.findViewById(R.id.friends_tv);
            TextView pointsTV = view.findViewById(R.id.points_tv);


            int friendsJoined = getArguments().getInt(AppConstants.FRIENDS_JOINED);
            double pointsEarned = getArguments().getDouble(AppConstants.POINTS_EARNED);
            boolean hasEarnedPoints = getArguments().getBoolean(AppConstants.HAS_EARNED_POINTS);

            // Only counts above one take the plural: 3 gives "3 FRIENDS", while 1 and 0 give "1
            // FRIEND" and "0 FRIEND".
            if (friendsJoined > 1) {
                friendsTV.setText("" + friendsJoined + " FRIENDS");
            } else {
                friendsTV.setText(""+ friendsJoined + " FRIEND");
            }

            imageView.setBackground(ContextCompat.getDrawable(getActivity(),
                    R.drawable.friends_joined_background));
            friendsMainLL.setVisibility(View.VISIBLE);
            pointsMainLL.setVisibility(View.GONE);


            // With points earned, Next replaces Invite More. The points are formatted with no
            // decimals using DecimalFormat's default half-even rounding, so 12.5 shows "12 POINTS"
            // and 13.5 shows "14 POINTS".
            if (hasEarnedPoints) {
                inviteMoreButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                pointsTV.setText(new DecimalFormat("#").format(pointsEarned) + " POINTS");
            } else {
                inviteMoreButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            }

            inviteMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new Bundle();
                    // The dialog is dismissed before the listener is called. The OK button does
                    // the reverse and calls the listener first.
                    dismiss();

                    if (listener != null) {
                        listener.onInviteMore();
                    }
                }
            });

            // Switches to the points step: the background image changes, the points section
            // replaces the friends section, and Invite More takes Next's place.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    imageView.setBackground(ContextCompat.getDrawable(getActivity(),
                            R.drawable.income_from_friends_background));

                    friendsMainLL.setVisibility(View.GONE);
                    pointsMainLL.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    inviteMoreButton.setVisibility(View.VISIBLE);

                }
            });

            Button okButton = view.findViewById(R.id.ok_btn);
            // Notifies the listener, if still attached, and then closes the dialog.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        listener.onOkClicked();
                    }

                    dismiss();
                }
            });
        } else {

            // Nothing can be shown without arguments, so the dialog closes immediately.
            dismiss();
        }
    }
}

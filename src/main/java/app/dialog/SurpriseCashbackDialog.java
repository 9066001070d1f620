/*
 * Shows a full-screen surprise cashback with the amount, an extra points line and a looping
 * animation, and tells the host when it is claimed. The host context must implement
 * CashbackClaimedListener or attach throws a RuntimeException. Showing the view also removes the
 * saved cashbacks from preferences, whether or not the user claims.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;

public class SurpriseCashbackDialog extends DialogFragment {
    private CashbackClaimedListener listener;

    private static final String AMOUNT = "AMOUNT";

    /**
     * Use this factory so the amount is in the arguments that onViewCreated reads.
     */
    public static SurpriseCashbackDialog newInstance(int amount) {
        SurpriseCashbackDialog dialog = new SurpriseCashbackDialog();
        Bundle args = new Bundle();
        args.putInt(AMOUNT, amount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CashbackClaimedListener) {
            listener = (CashbackClaimedListener) context;
        } else throw new RuntimeException(context
                + " must implement OnDailyRewardClaimedListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the MyDialog theme; onViewCreated then stretches the window to full screen.
        setStyle(STYLE_NO_FRAME, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surprise_cashback, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The cashback is being shown now, so the stored pending ones are cleared
        SharedPreferences preferences = getContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only this one key is removed; commit writes synchronously, so the removal is stored
        // before the amount is drawn.
        editor.remove("SAVED_SURPRISE_CASHBACKS");
        editor.commit();

        // Without arguments neither the amount texts nor the background tap are set up, which
        // leaves only the OK button.
        if (getArguments() != null) {
            int amount = getArguments().getInt(AMOUNT);
            TextView tvPointsAmount = (CustomFontTextView) view.findViewById(R.id.tvPointsAmount);
            TextView tvPoints = (CustomFontTextView) view.findViewById(R.id.tvPoints);
            LinearLayout llBackground = view.findViewById(R.id.llBackground);

            tvPointsAmount.setText("+" + amount);
            // The amount goes into the extra_points format as a string, so 25 shows +25 above and
            // the resource text with 25 in its slot below.
            tvPoints.setText(String.format(getString(R.string.extra_points), "" + amount));
            // A tap anywhere on the background claims just as OK does.
            llBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClaimed();
                    dismiss();
                }
            });
        }

        LottieAnimationView resultIcon = view.findViewById(R.id.resultIcon);

        CustomFontButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClaimed runs before dismiss on both claim paths.
                listener.onClaimed();
                dismiss();
            }
        });

        // Loaded by file name from the app's assets and looped from its start for as long as the
        // dialog is shown.
        resultIcon.setAnimation("new_surprise_animation.json");
        resultIcon.setRepeatMode(LottieDrawable.RESTART);
        resultIcon.setRepeatCount(LottieDrawable.INFINITE);
        resultIcon.playAnimation();
    }

    public interface CashbackClaimedListener {
        void onClaimed();
    }
}

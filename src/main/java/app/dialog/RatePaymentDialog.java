/*
 * Full-screen prompt that asks the user to rate one payment. It shows the payment title and
 * description, and its rating bar starts at five stars. Submit reports the star count with the
 * payment id, and tapping the background reports a skip as -1 with the same id. "Report an issue"
 * opens a WhatsApp chat with the contact number stored in shared preferences. The host Activity
 * must implement RatingListener or attaching fails.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import java.net.URLEncoder;
import java.util.Objects;

import app.config.AppConstants;

public class RatePaymentDialog extends DialogFragment {



    /**
     * Argument keys for the payment description, id and title set by newInstance.
     */
    private static final String PAYMENT_DESCRIPTION = "PAYMENT_DESCRIPTION";

    private RatingBar ratingBar;
    private CustomFontButton submitButton;

    private static final String PAYMENT_ID = "PAYMENT_ID";
    private static final String PAYMENT_TITLE = "PAYMENT_TITLE";

    private RatingListener listener;


    /**
     * The id, title and description are read back in onViewCreated; the id is passed to both
     * listener callbacks.
     */
    public static RatePaymentDialog newInstance(long paymentID,String paymentTitle, String paymentDescription ){
        RatePaymentDialog ratePaymentDialog = new RatePaymentDialog();
        Bundle bundle = new Bundle();
        bundle.putLong(PAYMENT_ID, paymentID);
        bundle.putString(PAYMENT_TITLE, paymentTitle);
        bundle.putString(PAYMENT_DESCRIPTION, paymentDescription);
        ratePaymentDialog.setArguments(bundle);

        return  ratePaymentDialog;

    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is built in onCreateDialog, which is why it is
        // called in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(com.zenvinix.mobile.R.layout.fragment_rate_payment, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireNonNull throws NullPointerException if the dialog or its window is missing;
        // otherwise the window fills the screen.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (getArguments() !=  null) {
            long paymentId = getArguments().getLong(PAYMENT_ID);
            String paymentTitle = getArguments().getString(PAYMENT_TITLE);
            String paymentDescription = getArguments().getString(PAYMENT_DESCRIPTION);

            RelativeLayout relativeLayout =  view.findViewById(R.id.rlBackground);
            ratingBar = view.findViewById(R.id.ratingBar);
            TextView tvReportIssue = view.findViewById(R.id.tvReportAnIssue);
            TextView payTvTitle = view.findViewById(R.id.tvTitle);
            TextView tvDescription = view.findViewById(R.id.tvDescription);
            submitButton = view.findViewById(R.id.btnSubmit);

            payTvTitle.setText(paymentTitle);
            tvDescription.setText(paymentDescription);
            // Starting at five stars means submit is enabled from the start.
            ratingBar.setRating(5);
            // Needs both ratingBar and submitButton, so it runs only after both lookups above.
            updateSubmitButton();

            tvReportIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty message opens the chat with no prefilled text.
                    shareOnWhatsApp("");

                }
            });

            // Each rating change re-checks whether submit may be enabled.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    updateSubmitButton();
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Integer cast truncates half stars: 3.5 is sent as 3, and half a star as 1.
                    // Assumes the listener is still attached.
                    listener.onRatingSubmitted(Math.max(1, (int) ratingBar.getRating()), paymentId);

                    dismiss();
                }

            });







            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 marks a skip, unlike submit, which always sends at least 1.
                    listener.onRatingSkipped(-1, paymentId);
                    dismiss();
                }
            });
        }
        updateSubmitButton();

    }

    /**
     * Reads the stored contact number, "" if none, and builds an api.whatsapp.com send URL with
     * the URL-encoded message. The intent is limited to the WhatsApp package. Any exception on the
     * way, such as a failed encode or start, shows the "not installed" toast.
     */
    public void shareOnWhatsApp(String message) {
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        String contactNumber = sharedPreferences.getString("ADD_CARD_CONTACT_NUMBER", "");
        try {
            PackageManager pm = requireActivity().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "https://api.whatsapp.com/send?phone="+contactNumber+"&text=" + URLEncoder.encode(message, "UTF-8");
            intent.setPackage("com.whatsapp");
            intent.setData(Uri.parse(url));
            // resolveActivity returns null when no installed activity in that package handles the
            // URL, which shows the error toast instead of starting.
            if (intent.resolveActivity(pm) != null)
            {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),	"WhatsApp Error"				, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), "WhatsApp not Installed", Toast.LENGTH_SHORT)
                    .show();

        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A context that does not implement RatingListener causes a RuntimeException during
        // attach.
        if (context instanceof RatingListener) {
            listener = (RatingListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnDailyRewardClaimedListener");
        }
    }

    /**
     * A rating above zero enables submit with the active background. A zero rating disables it and
     * swaps in the inactive background, so a zero rating cannot be submitted.
     */
    private void updateSubmitButton() {
        if (ratingBar.getRating() > 0) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.round_button_blue));

        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.inactive_round_button_blue));

        }
    }


    /**
     * Implemented by the hosting Activity. Both callbacks carry the payment id; a skip always
     * arrives with rating -1.
     */
    public interface RatingListener {
       void onRatingSubmitted(int rating, long paymentId);
       void  onRatingSkipped(int rating, long paymentId);
    }



}

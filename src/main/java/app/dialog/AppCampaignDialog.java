/*
 * Shows a campaign pop-up built from the serialized PostalAddress passed to newInstance. The title
 * picks an image that is fetched from the server with the stored access token. line1 names the
 * action run by the action button, line2 labels that button, and city supplies the address for the
 * open-URL action. The host Activity must implement AppCampaignListener: onAttach enforces this
 * and onDetach clears it, so top-up taps reach the host only while it is attached. When there is
 * no payload, onViewCreated dismisses the dialog at once.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.R;

import java.io.Serializable;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.PostalAddress;

public class AppCampaignDialog extends DialogFragment {

    private static final String TAG = AppCampaignDialog.class.getSimpleName();
    public AppCampaignListener listener;


    /**
     * data must implement Serializable or this cast throws ClassCastException. onViewCreated later
     * casts the stored value to PostalAddress, so any other serializable type fails there instead.
     */
    public static AppCampaignDialog newInstance(Object data) {
        AppCampaignDialog fragment = new AppCampaignDialog();
        Bundle b = new Bundle();
        b.putSerializable("data",(Serializable)data);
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
        // Applies the DialogAnimation style to the window's enter and exit animations; the dialog
        // from onCreateDialog already exists at this point.
        getDialog().getWindow().getAttributes().windowAnimations = com.zenvinix.mobile.R.style.DialogAnimation;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Attaching to a context that does not implement the listener fails immediately with a
        // RuntimeException, so listener is set for the whole attached lifetime.
        if (context instanceof AppCampaignListener) {
            listener = (AppCampaignListener) context;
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

        View v = inflater.inflate(com.zenvinix.mobile.R.layout.fragment_app_campaign_dialog, container, false);
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps later clicks from reaching a detached Activity; the top-up
        // branch checks for null before calling.
        listener = null;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero alpha hides the window's default background so only the inflated layout is visible.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);

        // Read only for the stored access token, which becomes the Authorization header of the
        // image request.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        AppCompatImageView imageView = view.findViewById(com.zenvinix.mobile.R.id.iv);


        // A campaign can only be shown with a payload, so the else branch closes the dialog
        // without wiring any views.
        if (getArguments() != null && getArguments().getSerializable("data") != null) {
            final String action;

            final PostalAddress campaign = (PostalAddress)getArguments().getSerializable("data");
            // The name is the title, then a suffix that CryptoUtils derives from the activity,
            // then ".png"; for example, title "promo" with suffix "_a" gives "promo_a.png".
            String imgName = campaign.getTitle() + CryptoUtils.getImageSuffix(getActivity()) + ".png";

            final Button next = view.findViewById(com.zenvinix.mobile.R.id.action_btn);


            String link = AppConstants.BASE_URL + AppConstants.ADVERTISEMENT_IMAGES + imgName;
                // If no token is stored, the Authorization header is sent with an empty value.
                com.bumptech.glide.load.model.GlideUrl userImageRequest = new com.bumptech.glide.load.model.GlideUrl(link, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "")).build());

                // The spinning drawable is the Glide placeholder until the image arrives or the
                // request ends.
                androidx.swiperefreshlayout.widget.CircularProgressDrawable progressDrawable = new androidx.swiperefreshlayout.widget.CircularProgressDrawable(this.getActivity());
                progressDrawable.setStrokeWidth(8f);
                progressDrawable.setCenterRadius(10f);
                progressDrawable.start();

                com.bumptech.glide.Glide
                        .with(this.getActivity())
                        .load(userImageRequest)
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(progressDrawable))
                        .into(imageView);

            // Captured once as a final value so the click handler below can compare it.
            action = campaign.getLine1();

            // A null or empty line2 hides the button, which makes the line1 action unreachable for
            // this campaign.
            if (campaign.getLine2() != null && campaign.getLine2().length() > 0){
                next.setText(campaign.getLine2());
            } else {
                next.setVisibility(View.GONE);
            }


                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no action in line1 the tap does nothing.
                        if (action == null) {
                            return;
                        }
                        // Action names are compared ignoring case, and an unrecognised name makes
                        // the tap do nothing. For open-URL, the city field is parsed as the URI to
                        // view.
                        if (action.equalsIgnoreCase(AppConstants.OPEN_URL)) {
                            Uri uri = Uri.parse(campaign.getCity());
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(intent);
                        } else if (action.equalsIgnoreCase(AppConstants.PURCHASE_PRODUCT) || action.equalsIgnoreCase(AppConstants.INVITE)) {
                            // Purchase and invite only close the dialog; nothing is reported to
                            // the listener for them.
                            dismiss();
                        } else if (action.equalsIgnoreCase(AppConstants.TOP_UP)) {
                            if (listener != null) {
                                listener.onTopUp();
                            }
                        }
                    }
                });


            Button cancelBtn = view.findViewById(com.zenvinix.mobile.R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });


        } else {
            // Closes a dialog that was created without a usable payload.
            dismiss();
        }

    }

    /**
     * Implemented by the hosting Activity; onTopUp fires only when a tapped button carries the
     * top-up action.
     */
    public interface AppCampaignListener {
        void onTopUp();
    }
}

/*
 * Shows an image from the app's server in a transparent, full-width dialog, with a spinner while
 * it loads. The image path comes from the arguments set by newInstance, is appended to the base
 * URL and the profile image path, and is fetched by Glide with the stored access token. It extends
 * the platform android.app.DialogFragment, not the AndroidX one, so it is shown through the
 * framework fragment manager.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;

import app.config.AppConstants;

public class ElectricityBillGuideDialog extends DialogFragment {

    private String imageUrl;

    private static final String IMAGE_URL = "imageUrl";

    public static ElectricityBillGuideDialog newInstance(String imageUrl) {
        ElectricityBillGuideDialog dialog = new ElectricityBillGuideDialog();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_electricity_bill_guide, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero alpha on the window background leaves only the inflated layout visible; the width
        // fills the screen and the height wraps the content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        AppCompatImageView ivCardImage = view.findViewById(R.id.iv_card_image);

        if (getArguments() != null) {
            // With no arguments imageUrl stays null and is appended to the URL as the text null.
            imageUrl = getArguments().getString(IMAGE_URL);
        }
        // Read when the view is created, so the token stored at that moment is sent; with no
        // stored token the header value is empty.
        SharedPreferences preferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The image is served behind authorization, so the access token goes along as a header
        GlideUrl imageRequest = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + imageUrl,
                new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());

        // Placeholder spinner with an 8 px stroke and a 10 px radius; start() is what makes it
        // animate instead of drawing still.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
        circularProgressDrawable.setStrokeWidth(8f);
        circularProgressDrawable.setCenterRadius(10f);
        circularProgressDrawable.start();

        // Glide bound to the activity ties the request to that activity's lifecycle.
        Glide.with(getActivity())
                .load(imageRequest)
                .apply(new RequestOptions().placeholder(circularProgressDrawable))
                .into(ivCardImage);
    }
}

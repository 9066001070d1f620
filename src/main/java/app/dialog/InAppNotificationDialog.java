/*
 * Shows an in-app notification from a serialized AccountInfo. branch holds a link, accountName the
 * message text, and accountNumber an image URL loaded with Glide. The link opens through
 * ACTION_VIEW from both the link row and a tap on the background, and the background tap also
 * closes the dialog. Once the views are wired, the "in_app_notifications" entry is removed from
 * shared preferences, so the stored notification is cleared after being shown. There is no host
 * callback: the lifecycle overrides only call super.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.R;

import java.io.Serializable;

import app.config.AppConstants;
import app.model.AccountInfo;

public class InAppNotificationDialog extends DialogFragment {

    private static final String TAG = InAppNotificationDialog.class.getSimpleName();


    public static InAppNotificationDialog newInstance(Object data) {
        InAppNotificationDialog fragment = new InAppNotificationDialog();
        Bundle b = new Bundle();
        // The cast throws ClassCastException here if data is not Serializable; onViewCreated
        // later casts the same value to AccountInfo.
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
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_in_app_media_notification, container, false);
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero alpha removes the window's default background so the layout's own background shows.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        // Stretches the window to full width while its height follows the content.
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The editor is used only at the end of the payload branch, to remove the stored
        // notification.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        RelativeLayout mainLayout = view.findViewById(com.zenvinix.mobile.R.id.background);
        LinearLayout ll_url = view.findViewById(com.zenvinix.mobile.R.id.llUrl);
        TextView message = view.findViewById(com.zenvinix.mobile.R.id.messageTv);
        AppCompatImageView imageView = view.findViewById(com.zenvinix.mobile.R.id.iv);

        // Without a payload there is nothing to show, so the else branch dismisses and leaves the
        // stored entry in place.
        if (getArguments() != null && getArguments().getSerializable("data") != null) {
            final String url;

            final AccountInfo accountInfo = (AccountInfo)getArguments().getSerializable("data");


            // The link row appears only for a non-empty branch; tapping it opens the link without
            // closing the dialog.
            if (accountInfo.getBranch() != null && !accountInfo.getBranch().equalsIgnoreCase("")) {
                ll_url.setVisibility(View.VISIBLE);
                ll_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountInfo.getBranch()));
                        startActivity(browserIntent);

                    }
                });

            } else {
                ll_url.setVisibility(View.GONE);
            }

            // A null or empty accountName hides the message view instead of showing blank text.
            if (accountInfo.getAccountName() != null && accountInfo.getAccountName().length() > 0){
                message.setText(accountInfo.getAccountName());
            } else {
                message.setVisibility(View.GONE);
            }


            String accountLink = accountInfo.getAccountNumber();
            // Besides null and empty values, the literal text "null" in any letter case also
            // counts as no image, and the image view is hidden.
            if (accountLink != null && !accountLink.equalsIgnoreCase("") && !accountLink.equalsIgnoreCase("null")) {
                imageView.setVisibility(View.VISIBLE);
                // Built with an empty header set, so no access token is sent with this image
                // request.
                com.bumptech.glide.load.model.GlideUrl userImageRequest = new com.bumptech.glide.load.model.GlideUrl(accountLink, new com.bumptech.glide.load.model.LazyHeaders.Builder().build());

                // The spinning drawable is shown as the placeholder while Glide loads the image.
                androidx.swiperefreshlayout.widget.CircularProgressDrawable progressDrawable = new androidx.swiperefreshlayout.widget.CircularProgressDrawable(this.getActivity());
                progressDrawable.setStrokeWidth(8f);
                progressDrawable.setCenterRadius(10f);
                progressDrawable.start();

                com.bumptech.glide.Glide
                        .with(this.getActivity())
                        .load(userImageRequest)
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(progressDrawable))
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }


            // Same branch value as the link row; here it decides whether the whole background acts
            // as a link.
            url = accountInfo.getBranch();

            // With no link the background gets no click handler, so only the cancel button closes
            // the dialog.
            if (url != null && url.length() > 0) {
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed first, then the link is opened with ACTION_VIEW.
                        dismiss();
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    }
                });
            }

            AppCompatImageView cancelBtn = view.findViewById(com.zenvinix.mobile.R.id.cancelBtn);


            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            // commit writes synchronously and its boolean result is ignored. This runs only on the
            // payload path, after all views are set up.
            editor.remove("in_app_notifications");
            editor.commit();


        } else {
            dismiss();
        }

    }



}

/*
 * Shows a QR code built from the QR_LINK extra, along with the user's photo and name read from
 * preferences, on a screen with a right-side drawer. The share button encodes the link into a new
 * QR image, saves it to the device gallery through MediaStore, and sends it with an ACTION_SEND
 * intent together with the QR_TEXT extra. A receiver registered in onCreate and unregistered in
 * onDestroy turns local push broadcasts into a blue banner and, for one push action, an in-app
 * dialog. The EventBus registration made in onStart is also dropped in onDestroy.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import de.hdodenhof.circleimageview.CircleImageView;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public class InviteAndEarnQRActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = "InviteAndEarnQRActivity";

    private AppCompatImageView qrCodeImageView;
    private Bitmap qrBitmap;
    /**
     * Both stay empty unless the launching intent carries QR_LINK or QR_TEXT. qrLink is encoded
     * into the shown QR image and again into the shared one, and qrText becomes the share's
     * EXTRA_TEXT.
     */
    private String qrLink="";
    private String qrText="";

    /**
     * Besides handling clicks, backLayout is the view that the push banner is attached to.
     */
    private LinearLayout backLayout, shareLayout;

    private CircleImageView userImageView;
    private CustomFontTextView userNameTextView;

    private DrawerLayout drawerLayout;
    private PlaceHolderView placeHolderView;

    /**
     * Only push action 8 opens the in-app media dialog; action 7 (a ProfileUpdate, shown as the
     * receiver's banner), any other action, or a missing "action" extra (read as 0), returns
     * without showing anything.
     */
    private void showPushMediaDialog(Intent intent) {
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        if (action != 7) {
            if (action != 8) {
                return;
            }
        } else {
            return;
        }
        // The dialog reads the push_intent_data payload as an AccountInfo. show() throws
        // IllegalStateException once the fragment manager has saved its state, for example while
        // the activity is stopping; the trace is printed and no dialog appears.
        try {
            InAppNotificationDialog.newInstance((AccountInfo) intent.getSerializableExtra("push_intent_data"))
                    .show(getSupportFragmentManager(), "fragment_in_app_media");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every NOTIFICATED_RECIEVED local broadcast while the activity exists. It first runs
     * the dialog check, then shows a blue banner whose text is the address of a ProfileUpdate
     * payload or the account name of an AccountInfo payload.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            showPushMediaDialog(intent);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(backLayout, InviteAndEarnQRActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(backLayout, InviteAndEarnQRActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    // Any other payload type returns here, before the banner is coloured or shown.
                    return;
                }
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    public void onBackClicked() {
        // The drawer's back action closes this screen instead of going back through any drawer
        // state.
        finish();
    }

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications form one string separated by "\n \n", so "a\n \nb" counts as 2.
        // The length check keeps an empty string at 0, because splitting "" would give one
        // element.
        String pushNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (pushNotifications.length() > 0) {
            notificationCount = pushNotifications.split("\n \n").length;
        }
        if (placeHolderView != null) {
            // The drawer's notification row is removed and added again at its fixed position so
            // that it shows the new count.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_and_earn_qr);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        shareLayout = findViewById(R.id.llShare);
        backLayout = findViewById(R.id.llBack);
        qrCodeImageView = findViewById(R.id.ivQRCode);
        userImageView = findViewById(R.id.ivUser);
        userNameTextView = findViewById(R.id.tvUserName);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each extra is read only when present, so a missing one keeps the empty default and the
        // QR code then encodes an empty link.
        if (getIntent().hasExtra("QR_LINK")) {
            qrLink = getIntent().getStringExtra("QR_LINK");
        }

        if (getIntent().hasExtra("QR_TEXT")) {
            qrText = getIntent().getStringExtra("QR_TEXT");
        }

        // The second argument differs from the one used for the shared image in createQrImageUri,
        // so the two bitmaps may not be identical.
        qrBitmap = CryptoUtils.generateQrCode(qrLink,0);
        qrCodeImageView.setImageBitmap(qrBitmap);

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click writes a new image to the gallery before opening the share sheet, so
                // sharing twice stores two images.
                shareQrImage(createQrImageUri(qrBitmap));
            }
        });

        this.setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean showDrawer) {
                // showDrawer is passed as closeDrawer's animate flag, so the right drawer always
                // closes and only the animation depends on it.
                drawerLayout.closeDrawer(Gravity.RIGHT, showDrawer);
            }
        });

        // Paired with the unregisterReceiver call in onDestroy, so the banner can also appear
        // while the screen is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        String userImage = preferences.getString(AppConstants.USER_IMAGE_URL, "");

        //if user has uploaded the image
        if (userImage.length() > 0 && !userImage.equalsIgnoreCase("null")) {
            userImageView.setVisibility(View.VISIBLE);
            // The photo URL is BASE_URL + GET_PROFILE_IMAGE + the stored image value, and the
            // access token is sent as the authorization header. The spinning placeholder stays
            // until Glide replaces it with the loaded image.
            GlideUrl request = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + userImage, new LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());


            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.setCenterRadius(10f);
            circularProgressDrawable.start();
            Glide.with(this)
                    .load(request)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(userImageView);
        } else {
            //user has not uploaded the image

            userImageView.setVisibility(View.GONE);
        }

        String userName = preferences.getString(AppConstants.USER_NAME, "");

        // As with the image, both an empty value and the literal text "null" hide the name view.
        if (userName.length() > 0 && !userName.equalsIgnoreCase("null")) {
            userNameTextView.setVisibility(View.VISIBLE);
            userNameTextView.setText(userName);
        } else {
            userNameTextView.setVisibility(View.GONE);
            userNameTextView.setText("");
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The isRegistered check stops a second registration when onStart runs again after
            // onStop, since the registration is only dropped in onDestroy.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Throwable t) {
            // the screen has no event handlers, which EventBus refuses to register
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The argument is the gallery URI of the saved QR image. The read-permission flag lets the
     * receiving app open that URI, and the PNG type limits the chooser to apps that accept images.
     */
    private void shareQrImage(Uri qrBitmap) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, qrBitmap);
        shareIntent.putExtra(Intent.EXTRA_TEXT, qrText);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.paymaster_pay_me));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.setType("image/png");
        startActivity(shareIntent);
    }

    private Uri createQrImageUri(Bitmap imageBitmap) {
        // the QR code is generated again from the link; the given bitmap is not used
        Bitmap qrCodeBitmap = CryptoUtils.generateQrCode(qrLink,-1);
        return insertBitmapIntoMediaStore(this, qrCodeBitmap);
    }


    public Uri insertBitmapIntoMediaStore(Context context, Bitmap bitmap) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        String imageTitle = preferences.getString(AppConstants.USER_MOBILE_NUMBER,"");
        // The title is the stored mobile number, a dash and the current time in milliseconds, so
        // each share gets a distinct title; with no number stored, the title becomes just "-"
        // followed by the time.
        imageTitle = imageTitle+"-"+System.currentTimeMillis();
        // insertImage returns null if the insert fails. In that case null is returned instead of
        // a URI.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), scaledBitmap, imageTitle, null);
        return path == null ? null : Uri.parse(path);
    }

}

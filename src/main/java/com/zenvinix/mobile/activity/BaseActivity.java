package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.material.snackbar.Snackbar;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import app.callback.DrawerFooterView;
import app.callback.DrawerHeaderView;
import app.callback.DrawerItemView;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.events.AuthRefreshCompletedEvent;
import app.jobs.RefreshTokenJob;
import listeners.ConfirmListener;
import listeners.DialogCallback;

/**
 * Base of the app's screens: preferences and the job queue ready before the subclass's onCreate
 * body, the loading spinner, error/warning/confirm dialogs, the side drawer, keyboard helpers and
 * the session refresh.
 */
public class BaseActivity extends AppCompatActivity implements DrawerNotificationItem.NotificationListener, DrawerHeaderView.HeaderListener {
    public static final String TAG = BaseActivity.class.getSimpleName();
    /** Drawer rows after the header, in order; 8 is the notifications row. */
    private static final int[] DRAWER_ITEM_IDS = {1, 2, 4, 5, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};

    public JobManager jobManager;
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor preferencesEditor;
    /** File the camera writes to in takePhotoWithPermission. */
    protected String currentPhotoPath;

    private Dialog loadingDialog;
    private DrawerLayout drawerLayout;
    private TabSelectionListener tabSelectionListener;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    public interface TabSelectionListener {
        void setTabSelected(boolean selected);
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    /** Each screen shows the language chosen in the app (SELECTED_LANGUAGE), as the Application does. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PayMasterApplication.localeWrapper == null ? base
                : PayMasterApplication.localeWrapper.applySavedLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PayMasterApplication.getInstance() != null) {
            jobManager = PayMasterApplication.getInstance().getJobManager();
        }
        preferences = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    /**
     * Any touch restarts the auto sign-out timer, so RESET_SIGNOUT_TIMER is only sent after the
     * chosen time without use.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (PayMasterApplication.getInstance() != null) {
            PayMasterApplication.getInstance().startSignOutTimer();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (keyboardLayoutListener != null) {
            findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        super.onDestroy();
    }

    // region Loading and network

    public void showLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showLoading);
            return;
        }
        if (isFinishing()) return;
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::hideLoading);
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * True when a network connection is up; callers show their own no-connection message.
     */
    protected boolean requiresNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Exchanges the stored refresh token for new tokens; the result comes as an
     * AuthRefreshCompletedEvent on the event bus.
     */
    protected void refreshSession() {
        jobManager.addJobInBackground(new RefreshTokenJob());
    }

    /**
     * RefreshTokenJob's listener, for every screen that registers on the event bus (the splash and
     * update screens override it): a rejected refresh token sends the user to sign in again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthRefreshWebJobCompletedEvent(AuthRefreshCompletedEvent event) {
        if (AppConstants.ERROR.equals(event.getStatus())) {
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    // endregion

    // region Screens

    /**
     * Replaces this screen with the maintenance screen; code is shown there when not empty.
     */
    protected void openMaintenance(String code) {
        Intent intent = new Intent(this, UnderMaintainaceActivity.class);
        intent.putExtra("ERROR_CODE", code == null ? "" : code);
        startActivity(intent);
        finish();
    }

    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Cards and accounts may only be added on a device with a screen lock; otherwise this explains
     * why and returns false.
     */
    protected boolean isScreenLockSet() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardSecure()) {
            return true;
        }
        showErrorDialog(this, "", getString(R.string.device_security_is_mandatory), getString(android.R.string.ok), "", null, false, 0, false, 0, false);
        return false;
    }

    /**
     * Opens WhatsApp with the message, addressed to the stored help-line number.
     */
    public void shareViaWhatsApp(String message) {
        String number = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.whatsapp");
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text=" + URLEncoder.encode(message, "UTF-8")));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "WhatsApp Error", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /** Starts the screen of the given class. */
    private void openScreen(Class<?> screenName) {
        try {
            startActivity(new Intent(this, screenName));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No screen " + screenName, e);
        }
    }

    // endregion

    // region Dialogs

    public void showSnackbar(View view, String message) {
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * errorCode, showLanguages, accountId and isMobile are not read here. An empty negative text
     * leaves out the negative button; closing the dialog without the positive button counts as
     * negative.
     */
    public void showErrorDialog(Context context, String title, String message, String positiveText, String negativeText, final DialogCallback callback, boolean cancelable, int errorCode, boolean showLanguages, long accountId, boolean isMobile) {
        showMessageDialog(context, title, message, positiveText, negativeText, callback, cancelable);
    }

    /**
     * The three trailing flags are not read here.
     */
    public void showWarningDialog(Context context, String title, String message, String positiveText, String negativeText, boolean cancelable, final DialogCallback callback, boolean flag1, boolean flag2, boolean flag3) {
        showMessageDialog(context, title, message, positiveText, negativeText, callback, cancelable);
    }

    private void showMessageDialog(Context context, String title, String message, String positiveText, String negativeText, final DialogCallback callback, boolean cancelable) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context != null ? context : this)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText != null && positiveText.length() > 0 ? positiveText : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onPositiveClick();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) callback.onNegativeClick();
                    }
                });
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (negativeText != null && negativeText.length() > 0) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) callback.onNegativeClick();
                }
            });
        }
        builder.show();
    }

    protected void showConfirmDialog(Context context, String title, String message, String positiveText, final ConfirmListener listener) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context != null ? context : this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel();
                    }
                });
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    protected void showConfirmDialog(String title, String message, String positiveText, ConfirmListener listener) {
        showConfirmDialog(this, title, message, positiveText, listener);
    }

    /**
     * Explains a permission the screen needs; the positive button usually opens the app settings.
     */
    protected void showPermissionDialog(Context context, String title, String message, String positiveText, ConfirmListener listener) {
        showConfirmDialog(context, title, message, positiveText, listener);
    }

    /**
     * Shows a CheckBoxDialog; its buttons reach this screen's CheckBoxDialogListener with type as
     * the reference.
     */
    protected void showAppPopup(String title, String message, String positiveText, String negativeText, boolean buttonsVertical, int type, boolean showCheckBox) {
        CheckBoxDialog.newInstance(title, message, positiveText, negativeText, buttonsVertical, type, showCheckBox)
                .show(getSupportFragmentManager(), "app_popup");
    }

    // endregion

    // region Drawer

    /**
     * Fills the drawer with the profile header (position 0), the menu rows and the footer. The
     * notifications row sits at position 6; screens replace these rows to update them.
     */
    public void setupNavigationDrawer(PlaceHolderView drawerView, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        if (drawerView == null) return;
        DrawerRowListener listener = new DrawerRowListener();
        String image = preferences.getString(AppConstants.USER_IMAGE_URL, "");
        drawerView.addView(new DrawerHeaderView(this, preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""),
                image.length() > 0 ? image : "null", this));
        for (int itemId : DRAWER_ITEM_IDS) {
            if (itemId == 20 && preferences.getInt(AppConstants.ewaCompanyId, 0) == 0) continue;
            if (itemId == 8) {
                drawerView.addView(new DrawerNotificationItem(this, 8, this, countNotifications()));
            } else {
                drawerView.addView(new DrawerItemView(this, itemId, listener));
            }
        }
        drawerView.addView(new DrawerFooterView(this, 0, listener));
    }

    public void setTabSelectionListener(TabSelectionListener listener) {
        this.tabSelectionListener = listener;
    }

    /** In-app notifications are stored as one string, newest first, separated by "\n \n". */
    private int countNotifications() {
        String notifications = preferences.getString("in_app_notifications", "");
        return notifications.length() > 0 ? notifications.split("\n \n").length : 0;
    }

    /** Closes the drawer, tells the screen, then opens the chosen screen. */
    private void openFromDrawer(Class<?> screenName) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        if (tabSelectionListener != null) {
            tabSelectionListener.setTabSelected(true);
        }
        openScreen(screenName);
    }

    @Override
    public void onNotificationsClick() {
        openFromDrawer(NotificationsActivity.class);
    }

    @Override
    public void onProfileClick() {
        openFromDrawer(ProfileActivity.class);
    }

    /** Each drawer row opens the screen its label names. */
    private class DrawerRowListener implements DrawerItemView.ItemListener, DrawerFooterView.FooterListener {
        @Override public void openUtilityPayments() { openFromDrawer(UtilityPaymentActivity.class); }
        @Override public void openDailyRewards() { openFromDrawer(DailyRewardsActivity.class); }
        @Override public void openManageCards() { openFromDrawer(ManageCardsActivity.class); }
        @Override public void openFriends() { openFromDrawer(InviteAndEarnActivity.class); }
        @Override public void openLeaderboard() { openFromDrawer(LeaderboardActivity.class); }
        @Override public void openContactUs() { openFromDrawer(ContactUsActivity.class); }
        @Override public void openHistory() { openFromDrawer(NewHistoryActivity.class); }
        @Override public void openLoan() { openFromDrawer(AllLoansActivity.class); }
        @Override public void openFaq() { openFromDrawer(FAQActivity.class); }
        @Override public void openEarnings() { openFromDrawer(InfluencerEarningsActivity.class); }
        @Override public void openInviteAndEarn() { openFromDrawer(InviteAndEarnActivity.class); }
        @Override public void openManagePaymentMethods() { openFromDrawer(ManagePaymentMethodsActivity.class); }
        @Override public void openBuyPoints() { openFromDrawer(ManagePaymentMethodsActivity.class); }
        @Override public void openVoucher() { openFromDrawer(VoucherReloadActivity.class); }
        @Override public void openPrepaidTopup() { openFromDrawer(PBTopupActivity.class); }
        @Override public void openEwa() { openFromDrawer(EWALandingActivity.class); }
        @Override public void openChangeLanguage() { openFromDrawer(UpdateLanguageActivity.class); }
        @Override public void onLogoutClick() { openFromDrawer(SignOutActivity.class); }
        @Override public void onSettingsClick() { openFromDrawer(ProfileActivity.class); }
    }

    // endregion

    // region Keyboard

    public static void hideKeyboardFromFocus(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reports keyboard open/close: the keyboard counts as open when it covers more than 15% of
     * the screen's root view.
     */
    public void setKeyboardVisibilityListener(final KeyboardVisibilityListener listener) {
        final View root = findViewById(android.R.id.content);
        if (root == null || listener == null) return;
        if (keyboardLayoutListener != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                boolean nowVisible = height - frame.bottom > height * 0.15;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardVisibilityChanged(visible);
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    // endregion

    // region Images

    /**
     * Asks for the camera permission if needed, else starts the camera writing to a new file
     * whose path is left in currentPhotoPath for the launcher's callback.
     */
    protected void takePhotoWithPermission(ActivityResultLauncher<Intent> launcher) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, AppConstants.CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }
        try {
            File dir = new File(getCacheDir(), "images");
            dir.mkdirs();
            File photo = File.createTempFile("IMG_", ".jpg", dir);
            currentPhotoPath = photo.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            launcher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "takePhotoWithPermission", e);
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Shows the image file upright, turned by its EXIF orientation and scaled down to about
     * 1024 pixels.
     */
    protected void loadRotatedImage(String path, ImageView imageView) {
        if (path == null || imageView == null) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return;
        float degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (Exception e) {
            Log.e(TAG, "loadRotatedImage", e);
        }
        imageView.setImageBitmap(rotateBitmap(bitmap, degrees));
    }

    /**
     * Copies the content at uri to a file in the cache and returns its path, or null on failure.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            File file = File.createTempFile("media_", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copyUriToFile", e);
            return null;
        }
    }

    // endregion

    public interface ScreenCallbacks {
        void onRefreshRequested();

        void onDismissed();
    }

    private ScreenCallbacks screenCallbacks;

    public void attachScreenCallbacks(ScreenCallbacks callbacks) {
        this.screenCallbacks = callbacks;
    }

    public interface NotificationListener {
        void onNotificationCountChanged(int notificationCount, boolean showNotificationSeen);

        void onMessageCountChanged(int notificationCount, boolean showNotificationSeen);
    }

    public interface MenuListener {
        void onStatusChanged(boolean success);

        void reloadCards();

        void reloadBankAccounts();
    }

    private MenuListener menuListener;

    public void registerCallbacks(MenuListener listener) {
        this.menuListener = listener;
    }

    public void exitApp(Activity activity) {
        activity.finishAffinity();
    }
}

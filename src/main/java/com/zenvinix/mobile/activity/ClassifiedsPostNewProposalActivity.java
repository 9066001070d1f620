/*
 * Screen for composing a classified proposal. It gathers a title, a long description from another
 * activity, a contact name, a mobile number and picked images, and it enables the next button only
 * when the validated fields, a picked image and the agreement box all allow it. Next opens a
 * confirmation dialog with code 101, whose onRejected either checks the user's credentials or
 * passes the draft to the payment screen. After the credentials pass, images upload one job at a
 * time: each success event queues the next upload, and the last one queues the post job. The event
 * handlers only receive events between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ImagePagerAdapter;
import app.banner.Banner;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;
import app.text.SpacingTextWatcher;
import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.model3.Member;
import app.model2.Category;

import android.view.Gravity;
import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the drawer, tabs, image dialogs, keyboard, date picker,
 * password and confirmation dialogs and the map, so each of those components reports straight back
 * to this activity. Several of these callbacks have empty bodies and do nothing here.
 */
public class ClassifiedsPostNewProposalActivity extends BaseActivity implements
        OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        ConfirmationDialog.ConfirmationListener
{
    private static final String TAG = "ClassifiedsPostNewProposalActivity";

    private ScrollView scrollView;
    private DrawerLayout drawerLayout;
    private CustomFontButton nextButton;
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerFragment;
    private TextInputLayout titleLayout;
    private TextInputLayout mobileLayout;
    private TextInputLayout bankLayout;
    private TextInputLayout categoryLayout;
    private TextInputLayout nicLayout;
    private LinearLayout amountErrorLayout;
    private TextInputLayout amountLayout;
    private LinearLayout bankErrorLayout;
    private LinearLayout titleErrorLayout;
    private LinearLayout mobileErrorLayout;
    private LinearLayout nicErrorLayout;
    private LinearLayout contactNameErrorLayout;
    private LinearLayout emailErrorLayout;
    private TextInputLayout emailLayout;
    private CustomFontTextView longDescriptionText;

    /**
     * Builder and dialog of the most recent permission dialog, replaced on every
     * showPermissionDialog call.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    private TextInputLayout contactNameLayout;
    /**
     * Category the post belongs to, read from the launching intent's DATA extra at the end of
     * onCreate. It stays null when that extra is absent, and its id is written into every post
     * payload.
     */
    private Category category;
    /**
     * Language selector read from preferences in onCreate with default 15. The value 16 shows the
     * category's getNameSi, 17 shows getNameTa, and any other value shows getNameEn.
     */
    private int selectedLanguage=0;

    private ViewPager imagePager;
    private PageIndicatorView imageIndicator;
    private CustomFontTextView expiryDateText;

    private LinearLayout addImageLayout;
    /**
     * Backing list of the image pager. Entries holding an imageName key are picked images; entries
     * without it are placeholders added by resetImages so the pager has a slot to show. The upload
     * and payload code only reads entries that have imageName.
     */
    private ArrayList<JSONObject> images = new ArrayList<>();
    private ImagePagerAdapter imageAdapter;
    /**
     * Value of mediaType set by every image-list entry point. onActivityResult adds a picked image
     * to the pager only when mediaType equals this value.
     */
    private static final int MEDIA_TYPE_AGREEMENT_PAPER=4;
    private RelativeLayout accountAlertLayout;
    private CustomFontButton cancelButton;
    private CustomFontButton confirmButton;
    private RelativeLayout shopImageUploadLayout;
    private RelativeLayout selfieUploadLayout;
    private LinearLayout selfieImageContainer;
    private AppCompatImageView selfieImage;
    private AppCompatImageView shopImage;
    /**
     * Which slot a picker or camera result belongs to. The values 1, 2 and 3 choose the front,
     * back and selfie path fields in the camera and gallery handlers, and
     * MEDIA_TYPE_AGREEMENT_PAPER routes results into the image list. It is set through
     * setMediaType before each picker launch.
     */
    private int mediaType = 0;

    /**
     * Chooses which permission set requestMediaPermissions asks for; startCameraPick and
     * startGalleryPick set it right before calling that method.
     */
    private int pickSource;
    private static final int SOURCE_CAMERA = 1;
    private static final int SOURCE_GALLERY = 2;

    /**
     * Local copy path of the video returned for GALLERY_REQUEST or CAMERA_REQUEST, written by
     * onActivityResult; it is null when copyContentUriToFile cannot copy.
     */
    private String galleryImagePath="";

    /**
     * Request codes for video capture and the video gallery pick; both are handled by the same
     * branch of onActivityResult.
     */
    private final int CAMERA_REQUEST = 401;
    private final int GALLERY_REQUEST = 402;
    /**
     * Path of the last image picked through request 102 while mediaType was
     * MEDIA_TYPE_AGREEMENT_PAPER. updateNextButtonState keeps the next button disabled while it is
     * empty.
     */
    private String shopImageName = "";

    /**
     * Names split out of images by collectAndUploadImages and read at uploadIndex, so each upload
     * event can queue the next name.
     */
    private List<String> imageNames;
    private LinearLayout selfieLayout;
    /**
     * Paths for media types 2, 1 and 3. The camera handler parses them as URIs to find the file to
     * process and then overwrites them with the saved file's path.
     */
    private String backImagePath = "";
    private String frontImagePath = "";
    private String selfieImagePath;

    private AppCompatCheckBox feeCheckBox;

    /**
     * Candidate entries for the bank field. validateInput accepts a non-empty bank text only when
     * it matches one of these names, ignoring case.
     */
    private ArrayList<Banner> cities = new ArrayList<>();
    /**
     * Entry matched by the last successful bank validation.
     */
    private Banner selectedCity;

    /**
     * Password received from the password dialog in onPasswordEntered.
     */
    private String pendingResult="";
    private String galleryImagePath2="";
    private List<String> pendingCities = new ArrayList<>();
    private List<String> pendingNames = new ArrayList<>();
    /**
     * Comma-joined names reported by successful upload events, in the order the events arrive;
     * passed as the last argument of the post job.
     */
    private String uploadedImageNames = "";
    /**
     * uploadedCount counts successful uploads, and uploadIndex points at the next name in
     * imageNames. Both move together and are reset to 0 when an upload round starts.
     */
    private int uploadedCount;
    private int uploadIndex = 0;
    /**
     * Reference to the watcher validateInput attaches to the bank field. It is kept so the
     * previous watcher can be removed first, leaving at most one such watcher attached at a time.
     */
    private TextWatcher bankWatcher;

    /**
     * Static helpers that take the activity as a parameter and forward to its private members. The
     * anonymous listeners call them with ClassifiedsPostNewProposalActivity.this.
     */
    static void refreshNextButtonState(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        postNewProposalActivity.updateNextButtonState();
    }

    static void toggleAccountAlert(ClassifiedsPostNewProposalActivity postNewProposalActivity, boolean show)
    {
        postNewProposalActivity.setAccountAlertVisible(show);
    }

    static void askConfirmation(ClassifiedsPostNewProposalActivity postNewProposalActivity, String message, int requestCode, Member member)
    {
        postNewProposalActivity.showConfirmationDialog(message,requestCode,member);
    }

    static void recordVideo(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        postNewProposalActivity.startVideoCapture();
    }

    /**
     * Returns validateInput's result for one layout and, through it, shows or clears that field's
     * error.
     */
    static boolean validateInputLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity,TextInputLayout textInputLayout)
    {
        return postNewProposalActivity.validateInput(textInputLayout);
    }

    /**
     * Appends an empty placeholder entry instead of clearing the list, hides the add-image control
     * and reattaches the adapter so the pager rebuilds its pages. onCreate calls it on the empty
     * list, leaving one placeholder; removeInvalidImages later drops that placeholder when the
     * first real image arrives.
     */
    private void resetImages()
    {
        addImageLayout.setVisibility(View.GONE);
        images.add(new JSONObject());
        imagePager.invalidate();
        imagePager.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Gate before uploading. With security option 1, the app's own password dialog is shown and
     * onPasswordEntered continues. Otherwise a secure keyguard prompts for the device credential,
     * and onActivityResult continues on RESULT_OK. Without a secure keyguard no upload starts; an
     * error dialog says device security is mandatory instead.
     */
    private void verifyUserCredentials() {
        // The security option defaults to 0, which takes the device credential path.
        final int userSecurityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

        if(userSecurityOption==1)
        {
            FragmentManager fm;
            fm = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("","",false).show(fm, "enter_acount_password_dialog_fragment");
        }
        else
        {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (km.isKeyguardSecure()) {
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // The delete job is queued only when this preference flag is set, and before the
                // error dialog appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(
                        this,
                        "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok),
                        "",
                        null, Boolean.FALSE,0,false,0L,false
                );
            }
        }
    }

    /**
     * Starts one upload round. It resets the counters, joins every imageName in images with
     * commas, splits that string back into imageNames and uploads the first. With two images at
     * /a.jpg and /b.jpg, the joined string is "/a.jpg,/b.jpg", imageNames has two items and /a.jpg
     * goes first. With no named image, splitting the empty string yields one empty element, so an
     * empty name is uploaded. Exceptions from the JSON reads are swallowed.
     */
    private void collectAndUploadImages()
    {
        uploadedImageNames="";
        String allImageNames="";

        try {
            uploadedCount=0;
            uploadIndex=0;

            for (int i = 0; i < images.size(); i++) {
                JSONObject jsonObject = images.get(i);

                if(jsonObject.has("imageName")) {
                    if(allImageNames.equalsIgnoreCase(""))
                    {
                        allImageNames=jsonObject.getString("imageName");
                    }
                    else
                    {
                        allImageNames+=","+jsonObject.getString("imageName");
                    }
                }
            }

            String[] imageArray = allImageNames.split(",");

            // Arrays.asList wraps the array in a fixed-size list, which is only read by index
            // here.
            imageNames= Arrays.asList(imageArray);

            // Images are uploaded one by one; the upload event starts the next one
            String imageName = imageNames.get(uploadIndex);
            uploadImage(imageName);
        } catch (Exception ignored) {}
    }

    /**
     * Checks the permissions the chosen source needs and, once they are all held, opens the video
     * source chooser. When a rationale should be shown for any of them, a dialog offers the app
     * settings screen. Otherwise the system request is made with code 9 for the camera set or 10
     * for the storage set, and onRequestPermissionsResult calls back into this method after a
     * grant.
     */
    private void requestMediaPermissions()
    {
        String title;
        String message;
        String acceptMessage ;

        if(pickSource == SOURCE_CAMERA)
        {
            // Camera capture needs storage write and read as well as the camera itself.
            final String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            if (PermissionUtils.hasPermissions(this, permissions)) {
                showImageSourceChooser();
            }
            else
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                    title = getString(R.string.permission_required);
                    message = getString(R.string.allow_both_permisions);
                    acceptMessage = getString(R.string.go_to_settings);

                    // Rationale dialog: confirming opens the app's settings through
                    // openAppSettings, and cancelling does nothing.
                    showPermissionDialog(
                            this,
                            title,
                            message,
                            acceptMessage,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }
                else
                {
                    PermissionUtils.requestPermissions(this, permissions, 9);
                }
            }
        }
        else
        {
            final String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            // Each storage permission is checked on its own here, with the same outcome as
            // checking both together.
            if(PermissionUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                showImageSourceChooser();
            }
            else
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    title = getString(R.string.permission_required);
                    message = getString(R.string.allow_gallery);
                    acceptMessage = getString(R.string.go_to_settings);

                    showPermissionDialog(
                            this,
                            title,
                            message,
                            acceptMessage,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }
                else
                {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }
            }
        }
    }

    /**
     * Queues the upload of one image when requiresNetwork allows, showing the loading indicator
     * until an event handler hides it. Otherwise it hides the loading indicator and shows a
     * no-connection snackbar. The round then stops, since only
     * onLoanImageUploadWebJobCompletedEvent queues further uploads.
     */
    private void uploadImage(String imageName)
    {
        if (requiresNetwork() ) {
            showLoading();

            jobManager.addJobInBackground(
                    new UploadClassifiedImageJob(
                            imageName,0));
        }
        else
        {
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the post job with the payload from buildPostData, the fixed value 2, the category id
     * as a string, then "0", two empty strings and the uploaded image names. The string builders
     * only turn the numbers into strings. Any exception while building the arguments is swallowed.
     */
    private void submitClassifiedPost()
    {
        showLoading();

        try {

            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostData().toString(),new StringBuilder().append(2).append("").toString(),new StringBuilder().append(this.category.getId()).append("").toString(),"0","","",uploadedImageNames));
        }catch (Exception ignored)
        {

        }
    }

    /**
     * Copies a content URI into the app's files directory and returns the copy's path. It returns
     * null below API 26, when the name would resolve outside that directory, or on an IOException.
     * The display name is reduced to its last path segment, so "a/b.jpg" becomes "b.jpg" and lands
     * at filesDir/b.jpg; an existing file with that name is overwritten.
     */
    public static String copyContentUriToFile(Context context, Uri contentUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor cursor = context.getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            String displayName = new File(String.valueOf(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))).getName();
            cursor.close();
            File file = new File(context.getFilesDir() + "/" + displayName);

            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;

            try {
                File parent = file.getCanonicalFile().getParentFile();
                // The canonical parent check rejects names that resolve anywhere other than
                // directly inside the files directory.
                if (parent == null || !parent.equals(context.getFilesDir().getCanonicalFile())) {
                    return null;
                }

                fileOutputStream = new FileOutputStream(file);
                inputStream = context.getContentResolver().openInputStream(contentUri);

                // Copies the stream in 1 KiB chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[1024];
                int read = -1;

                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }

                inputStream.close();
                fileOutputStream.close();

                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The finally block closes both streams again when an exception left them open.
                try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) {}
                try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException ignored) {}
            }
        } else {
            return null;
        }
    }

    /**
     * Enables the next button only when validateAllFields passes, shopImageName is non-empty and
     * the agreement box is checked, and swaps the background to match. validateAllFields runs the
     * field validators, so each call also shows or clears errors on the title, mobile and contact
     * name fields.
     */
    private void updateNextButtonState()
    {
        if(!validateAllFields()
                ||
                (shopImageName.length() <= 0)
                ||
                !feeCheckBox.isChecked()
        )
        {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
        else
        {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    /**
     * Builds the post payload: title, description text, comma-joined imageName values, the mobile
     * text as typed, the category id and the contact name. The mobile text keeps any spaces, which
     * validateInput strips only for its own check. An exception stops the puts, and the partly
     * filled object is still returned.
     */
    private JSONObject buildPostData()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("title",titleLayout.getEditText().getText().toString());
            jsonObject.put("description",longDescriptionText.getText().toString());

            String allImageNames="";
            for (int i = 0; i < images.size(); i++) {
                JSONObject imgObject = images.get(i);

                if(imgObject.has("imageName")) {
                    if(allImageNames.equalsIgnoreCase(""))
                    {
                        allImageNames=imgObject.getString("imageName");
                    }
                    else
                    {
                        allImageNames+=","+imgObject.getString("imageName");
                    }
                }
            }

            jsonObject.put("images",allImageNames);
            jsonObject.put("contact",mobileLayout.getEditText().getText().toString());
            jsonObject.put("category",category.getId());
            jsonObject.put("proposalContactName",contactNameLayout.getEditText().getText().toString());

        }catch (Exception ignored){}

        return jsonObject;
    }

    /**
     * Resolves a URI to a file path. With no cursor, the URI's own path is used; otherwise the
     * MediaStore DATA column of the first row.
     */
    private String getRealPathFromUri(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String result;
        if (cursor == null) {
            result = contentURI.getPath();
        }
        else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Post-processes a captured photo for media types 1 to 3. It finds the file from the matching
     * path field, decodes it, reads the EXIF thumbnail and rotates both by the EXIF orientation.
     * It then saves a copy to the gallery, rewrites the file as JPEG at quality 40 and stores the
     * file's path back into the same field. If the EXIF reader cannot open the file, the method
     * returns before anything is saved or the button refreshed.
     */
    private void handleCameraResult(Intent data)
    {
        File file;
        String imgFilePath = "";
        Bitmap bitmap = null;

        Bitmap ivImageThumbnail =null;
        if (mediaType == 1) {
            imgFilePath = getRealPathFromUri(Uri.parse(frontImagePath));
        } else if (mediaType == 2) {
            imgFilePath = getRealPathFromUri(Uri.parse(backImagePath));
        } else if (mediaType == 3) {
            imgFilePath = getRealPathFromUri(Uri.parse(selfieImagePath));
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int scale = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;

        bitmap = BitmapFactory.decodeFile(imgFilePath, options);

        // The embedded thumbnail is optional. Any failure reading it leaves ivImageThumbnail null,
        // which later decides whether the selfie checkmark is shown.
        try {
            final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(imgFilePath);
            final byte[] attachmentData = exif.getThumbnail();
            ivImageThumbnail = BitmapFactory.decodeByteArray(attachmentData, 0, attachmentData.length);
        } catch (Exception e) {
        }

        androidx.exifinterface.media.ExifInterface ei = null;
        try {
            ei = new androidx.exifinterface.media.ExifInterface(imgFilePath);
        } catch (Exception e) {
            return;
        }
        // Orientation defaults to 0, which matches none of the cases below, so a file without the
        // tag is kept unrotated; only the 90, 180 and 270 degree tags cause rotation.
        final int orientation = ei.getAttributeInt("Orientation", 0);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                ivImageThumbnail = rotateBitmap(ivImageThumbnail, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                ivImageThumbnail = rotateBitmap(ivImageThumbnail, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                ivImageThumbnail = rotateBitmap(ivImageThumbnail, 270);
                break;
        }

        // The rotated full image is added to the device gallery before the file itself is
        // rewritten.
        saveBitmapToGallery(getApplicationContext(), bitmap);

        // The quality-40 JPEG is written back over the capture file; createNewFile leaves an
        // existing file in place, and the output stream then replaces its contents.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        file = new File(imgFilePath);

        String base64Image = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        try {
            file.createNewFile();

            FileOutputStream fo = new FileOutputStream(file);
            fo.write(bytes.toByteArray());
            fo.flush();
            fo.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The stored paths are plain file paths, because Uri.parse of a file URI's getPath gives
        // back the path string itself.
        Uri capturedImageUri = Uri.fromFile(file);

        if (mediaType == 1) {
            frontImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        } else if (mediaType == 2) {
            backImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        } else if (mediaType == 3) {
            // The selfie checkmark appears only when an EXIF thumbnail was decoded.
            if (ivImageThumbnail != null)
            {
                selfieImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfieImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        }

        updateNextButtonState();
    }

    /**
     * Processes a gallery-picked photo for media types 1 to 3. It resolves the file path, decodes
     * a downsampled bitmap, adds that bitmap to the gallery and stores the file's path in the
     * field chosen by mediaType.
     */
    private void handleGalleryResult(Intent data)
    {
        String imgFilePath = FilePathUtils.getFilePath(this, data.getData());

        Bitmap bitmap=null;

        Uri capturedImageUri = Uri.fromFile(new File(imgFilePath));
        capturedImageUri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFilePath, options);

        // Doubles the sample size while both halved dimensions stay at least 200 pixels. For 1600
        // x 1200, scale 1 halves to 800 x 600, so scale becomes 2; scale 2 halves to 400 x 300, so
        // it becomes 4. Scale 4 halves to 200 x 150, which stops the loop, and the image decodes
        // at about 400 x 300.
        int scale = 1;
        while (options.outWidth / scale / 2 >= 200 && options.outHeight / scale / 2 >= 200) {
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imgFilePath, options);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        String attachment = Base64.encodeToString(byteArray, Base64.DEFAULT);
        // Adds the downsampled bitmap to the device gallery; the picked file itself is not
        // rewritten, so the stored path points at the untouched pick.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);

        if (mediaType == 1) {
            frontImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        } else if (mediaType == 2) {
            backImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        } else if (mediaType == 3) {
            selfieImagePath = Uri.parse(capturedImageUri.getPath()).toString();
        }

        updateNextButtonState();
    }

    /**
     * Replaces the content of the given container with the fragment and commits, adding the
     * transaction to the back stack under fragmentTag when asked. Exceptions, such as committing
     * after the state has been saved, are printed and otherwise ignored.
     */
    private void showFragment(final Fragment fragment, final int container, final boolean addToBackStack, final String fragmentTag) {
        FragmentTransaction transaction = null;
        try {
            FragmentManager sm = getSupportFragmentManager();
            transaction = sm.beginTransaction();
            transaction.replace(container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(fragmentTag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the list before a new image is appended. When the list has entries, placeholders
     * without imageName are removed and the add-image control is shown again; [{}] becomes [], and
     * the caller's append leaves one real entry. On an empty list, resetImages adds a placeholder
     * instead, so the caller ends up with a placeholder followed by the new image.
     */
    private void removeInvalidImages()
    {
        if(images.size() > 0)
        {
            // Drop the empty placeholder entries through the iterator while walking the list
            Iterator<JSONObject> iterator = images.iterator();

            while (iterator.hasNext())
            {
                if(!iterator.next().has("imageName"))
                    iterator.remove();
            }

            addImageLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            resetImages();
        }
    }


    /**
     * Wires the input fields. The mobile field gets a spacing watcher, a phone keyboard, a digit
     * filter and a 12-character cap, which equals the length of the hint "xxx xxx xxxx". Each
     * field revalidates whenever its focus changes, showing or clearing its error, and pressing
     * DONE refreshes the next button.
     */
    private void setupInputListeners()
    {
        mobileLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileLayout.getEditText()," ",3,6));
        mobileLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileLayout.getEditText().setHint("xxx xxx xxxx");
        mobileLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        // The focused flag is ignored, so validation runs both on entering and on leaving the
        // field.
        contactNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,contactNameLayout);
            }
        });

        mobileLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,mobileLayout);
            }
        });

        titleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,titleLayout);
            }
        });

        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,emailLayout);
            }
        });

        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,nicLayout);
            }
        });

        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                validateInputLayout(ClassifiedsPostNewProposalActivity.this,amountLayout);
            }
        });

        // The editor action handlers return false, so the keyboard's default DONE handling still
        // runs after the button refresh.
        contactNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });


        mobileLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });

        titleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateNextButtonState();
                }

                return false;
            }
        });
    }

    /**
     * Validates one field and shows or clears its error through CryptoUtils.showFieldError,
     * returning false on the first failed rule. Only the branch whose layout matches the argument
     * runs its rules; any other layout falls through to true. Blank fields fail with a null
     * message rather than an error text.
     */
    private boolean validateInput(TextInputLayout textInputLayout)
    {
        // Each call swaps in a fresh bank watcher after removing the one kept in bankWatcher, so
        // repeated validation never stacks watchers on the bank field.
        if (bankWatcher != null)
        {
            bankLayout.getEditText().removeTextChangedListener(bankWatcher);
        }
        bankLayout.getEditText().addTextChangedListener(bankWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                int length = getBankLayout(ClassifiedsPostNewProposalActivity.this).getEditText().getText().toString().length();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Amount rule: any non-empty text passes, and empty text fails.
        if(textInputLayout == amountLayout)
        {
            if(!amountLayout.getEditText().getText().toString().equalsIgnoreCase(""))
            {
                String value = amountLayout.getEditText().getText().toString();
            }

            if (textInputLayout.getEditText().getText().length() <= 0)
            {
                CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                return false;
            }
            else
            {
                if(amountLayout.getEditText().getText().length() == 0)
                {
                    CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                }
            }
        }

        // Bank rule: a non-empty text must equal a name in cities, ignoring case. A match stores
        // selectedCity, replaces the text with the stored spelling, closes the suggestion list and
        // passes. No match shows invalid_city and fails, and an empty bank field passes.
        if(textInputLayout == bankLayout)
        {
            if (textInputLayout.getEditText().getText().toString().length() > 0)
            {
                ArrayList<Banner> banners = cities;

                for (Banner banner1 : banners)
                {
                    if(textInputLayout.getEditText().getText().toString().equalsIgnoreCase(banner1.getName()))
                    {
                        Banner banner = banner1;
                        selectedCity = banner;
                        textInputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();

                        CryptoUtils.showFieldError(textInputLayout, null, bankErrorLayout, this);
                        return true;

                    }
                }

                CryptoUtils.showFieldError(textInputLayout, getResources().getString(R.string.invalid_city), bankErrorLayout, this);
                return false;
            }
            else
            {
                CryptoUtils.showFieldError(textInputLayout, null, bankErrorLayout, this);
            }
        }

        // Mobile rule: spaces are stripped before isValidMobileNumber, so text typed in the hint's
        // "xxx xxx xxxx" layout is checked as ten digits. Empty text fails with no message; other
        // invalid text shows invalid_mobile_number.
        if(textInputLayout == mobileLayout)
        {
            if (!CryptoUtils.isValidMobileNumber(textInputLayout.getEditText().getText().toString().replace(" ","")))
            {
                if(textInputLayout.getEditText().getText().length() == 0 )
                {
                    CryptoUtils.showFieldError(textInputLayout, null, mobileErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                    return false;
                }
            }
            else
            {
                CryptoUtils.showFieldError(textInputLayout, null, mobileErrorLayout, this);
            }

        }

        // Title rule: the length must be 4 to 99 characters. "Car" (3 characters) and a
        // 100-character title both fail with invalid_title, while an empty title fails with no
        // message.
        if(textInputLayout == titleLayout)
        {
            if (textInputLayout.getEditText().getText().length() <= 3  ||
                    textInputLayout.getEditText().getText().length() >= 100)
            {
                if(textInputLayout.getEditText().getText().length() == 0)
                {
                    CryptoUtils.showFieldError(textInputLayout, null, titleErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_title), titleErrorLayout, this);
                    return false;

                }
            }
            else
            {
                CryptoUtils.showFieldError(textInputLayout, null, titleErrorLayout, this);
            }
        }
        // Contact name rule: only emptiness is checked, and any non-empty text passes.
        if(textInputLayout == contactNameLayout)
        {
            if (textInputLayout.getEditText().getText().length() <= 0 )
            {
                if(textInputLayout.getEditText().getText().length() == 0)
                {
                    CryptoUtils.showFieldError(textInputLayout, null, contactNameErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_model), contactNameErrorLayout, this);
                    return false;

                }
            }
            else
            {
                CryptoUtils.showFieldError(textInputLayout, null, contactNameErrorLayout, this);
            }
        }

        // Email rule: non-empty text must pass isValidEmail, and empty text also fails.
        // validateAllFields does not run this branch, so email only affects its own error display
        // on focus changes.
        if(textInputLayout == emailLayout)
        {
            if (textInputLayout.getEditText().getText().length() > 0)
            {
                if(!CryptoUtils.isValidEmail(textInputLayout.getEditText().getText().toString()))
                {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
            }
            else
            {
                if(textInputLayout.getEditText().getText().length() == 0 )
                {
                    CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                }
            }
        }

        // The NIC rule mirrors the email rule: non-empty text must pass isValidNic and empty text
        // fails. It too runs only from the field's focus listener.
        if(textInputLayout == nicLayout)
        {
            if (textInputLayout.getEditText().getText().length() > 0)
            {
                if(!CryptoUtils.isValidNic(textInputLayout.getEditText().getText().toString()))
                {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
            }
            else
            {
                if(textInputLayout.getEditText().getText().length() == 0 )
                {
                    CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                    return false;
                }
                else
                {
                    CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                }
            }
        }

        return true;
    }

    /**
     * Static accessors that let the anonymous listeners reach private fields.
     */
    static Category getCategory(ClassifiedsPostNewProposalActivity postNewProposalActivity) {
        return postNewProposalActivity.category;
    }

    static ImagePagerAdapter getImageAdapter(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.imageAdapter;
    }

    /**
     * Returns the raw list type, so callers cast each element to JSONObject, as the confirm
     * handler does.
     */
    static ArrayList getImages(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.images;
    }

    static PageIndicatorView getImageIndicator(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.imageIndicator;
    }

    static TextInputLayout getAmountLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.amountLayout;
    }

    static TextInputLayout getBankLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.bankLayout;
    }

    static TextInputLayout getTitleLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.titleLayout;
    }

    static TextInputLayout getContactNameLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.contactNameLayout;
    }

    static TextInputLayout getEmailLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.emailLayout;
    }

    static TextInputLayout getMobileLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.mobileLayout;
    }

    static TextInputLayout getNicLayout(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.nicLayout;
    }

    static CustomFontTextView getLongDescriptionText(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.longDescriptionText;
    }

    static ViewPager getImagePager(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        return postNewProposalActivity.imagePager;
    }

    /**
     * Sets the slot the next picker or camera result belongs to; it must be called before
     * launching the picker.
     */
    static void setMediaType(ClassifiedsPostNewProposalActivity postNewProposalActivity,int type)
    {
        postNewProposalActivity.mediaType=type;
    }

    /**
     * Adds the placeholder unconditionally; onImageRemoved checks that the list is empty before
     * calling it.
     */
    static void resetImagesIfEmpty(ClassifiedsPostNewProposalActivity postNewProposalActivity)
    {
        postNewProposalActivity.resetImages();
    }

    /**
     * Offers two choices: item 0 opens the video gallery picker, and item 1 starts video capture.
     * Their results return as GALLERY_REQUEST and CAMERA_REQUEST, where onActivityResult copies
     * the returned content into galleryImagePath. This chooser is reached only after
     * requestMediaPermissions finds the permissions held.
     */
    private void showImageSourceChooser()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] options = { "Select video from gallery", "Record video from camera" };
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        startGalleryIntent();
                        break;
                    case 1:
                        recordVideo(ClassifiedsPostNewProposalActivity.this);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the shared confirmation dialog; its answer comes back through onSubmitted or
     * onRejected with the same request code.
     */
    private void showConfirmationDialog(final String message, final int requestCode, final Member extras)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message,requestCode,extras);
        confirmationDialog.show(fragmentManager, "app_confirmation_popup");
    }

    /**
     * Shows the account alert in place of the next button, or the reverse. Scrolling to the alert
     * uses scrollToDescendant, which exists only from API 29, so earlier versions show the alert
     * without scrolling.
     */
    private void setAccountAlertVisible(final boolean visible)
    {
        if (visible)
        {
            accountAlertLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                scrollView.scrollToDescendant(accountAlertLayout);
            }
        }
        else
        {
            accountAlertLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void startVideoCapture()
    {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Opens the result screen with the success flag, the message as accountOrMobileNumber and
     * isTripleBill as shouldSaveContact.
     */
    private void openPaymentResult(boolean status, String imagePath, String message, String shopName, boolean isTripleBill, Object extra)
    {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", status);
        // The action and productType extras carry the same fixed code, and goBackToDashboard is
        // always true from this screen.
        intent.putExtra("action", "-2008");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", message);
        intent.putExtra("productType", "-2008");
        intent.putExtra("shouldSaveContact", isTripleBill);
        intent.putExtra("goBackToDashboard", true);

        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }


    /**
     * Runs all three field validators without short-circuiting, so each field's error state is
     * refreshed even when an earlier one fails. The description text must also be non-empty.
     */
    private boolean validateAllFields()
    {
        boolean titleValid = validateInput(titleLayout);
        boolean descriptionValid = longDescriptionText.getText().toString().length() > 0;
        boolean mobileValid = validateInput(mobileLayout);
        boolean contactNameValid = validateInput(contactNameLayout);


        return  (
                titleValid &&
                descriptionValid &&
                mobileValid &&
                contactNameValid
        );
    }

    /**
     * Called by the image guide dialog to continue. It launches the image picker with cropping,
     * the 1024 compression limit and a 1080 x 1080 cap, and the result returns as request 102.
     */
    @Override
    public void onProceed()
    {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080,1080)
                .start(102);
    }

    public void startCameraPick()
    {

        // pickSource must be set before requestMediaPermissions, which branches on it.
        this.pickSource = SOURCE_CAMERA;
        requestMediaPermissions();
    }

    public void startGalleryIntent()
    {
        // Picks a video from the shared media store; the result arrives as GALLERY_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    public void startGalleryPick()
    {
        this.pickSource = SOURCE_GALLERY;
        requestMediaPermissions();
    }

    @Override
    public void onGallerySelected()
    {
        startGalleryPick();
    }

    /**
     * Adds a same-size scaled copy of the bitmap to the device gallery and returns the parsed
     * result path. The title is the stored mobile number, a hyphen and the current time in
     * milliseconds.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap)
    {
        Bitmap icon = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), icon, preferences.getString(AppConstants.USER_MOBILE_NUMBER,"")+"-"+System.currentTimeMillis(), null);

        return Uri.parse(path);
    }

    @Override
    public void onCameraSelected()
    {
        startCameraPick();
    }

    /**
     * Refreshes the next button whenever the keyboard opens or closes, so edits count even when
     * the user never presses DONE.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible)
    {
        updateNextButtonState();
    }

    /**
     * monthOfYear is zero-based, hence the + 1; a button refresh follows the chosen date.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        String day   = "" + dayOfMonth;
        String month = "" + (monthOfYear + 1);


        updateNextButtonState();
    }

    /**
     * Builds a non-cancelable dialog, so it can only be left through its buttons. The positive
     * button runs listener.onConfirm before dismissing, while the negative button dismisses first
     * and then runs listener.onCancel.
     */
    protected void showPermissionDialog(
            Context context,
            String title,
            String message,
            String acceptMessage,
            final ConfirmListener listener
    ) {
        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(acceptMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                listener.onCancel();
                            }
                        }
                );
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * An empty body: of the two confirmation callbacks, only onRejected acts in this screen.
     */
    @Override
    public void onSubmitted(String message, int messageCode, Serializable extras)
    {

    }

    @Override
    public void onBackClicked()
    {
        finish();
    }

    @Override
    public void onCancel()
    {
        // Hides the soft keyboard from the focused view.
        hideKeyboardFromFocus(this);

    }

    /**
     * Cancelling the password dialog leaves the draft untouched and starts no upload.
     */
    @Override
    public void onPasswordCancelled(Boolean isSilent) {

    }

    @Override
    public void onDrawerClicked()
    {
        // Gravity.RIGHT is absolute, so the drawer opens from the right edge in both left-to-right
        // and right-to-left layouts.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean isSilent) {

        // Keeps the entered password in pendingResult and starts the upload round.
        pendingResult= password;
        collectAndUploadImages();
    }

    /**
     * Acts only on code 101, the code the next button passes. With the freePostAvailable
     * preference set, credentials are checked and the upload and post follow. Otherwise the
     * payment screen receives the payload from buildPostData and the category.
     */
    @Override
    public void onRejected(String message, int messageCode, Serializable extras)
    {
        if (messageCode == 101)
        {

            boolean isFreePostAvailable = preferences.getBoolean("freePostAvailable",false);
            if(isFreePostAvailable)
            {
                verifyUserCredentials();
            }
            else
                {
                Intent intent = new Intent(this,ClassifiedsPaymentActivity.class);
                intent.putExtra("DATA",buildPostData().toString());
                intent.putExtra("CATEGORY",category);
                startActivity(intent);
            }
        }
    }

    /**
     * Counts notification entries by splitting the stored text on "\n \n": "a\n \nb" gives 2, and
     * an empty string gives 0. The drawer entry at DRAWER_NOTIFICATION_POSITION is then removed
     * and added again with the new count.
     */
    @Override
    public void onNotificationsUpdated()
    {
        String areaStr = preferences.getString("in_app_notifications", "");
        int numOfUpdates = areaStr.length() > 0 ? areaStr.split("\n \n").length : 0;

        if (placeHolderView != null)
        {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,8,this,numOfUpdates));
        }
    }

    /**
     * Dispatches results in two separate chains, then always refreshes the next button, so even a
     * cancelled result updates it. The first chain handles device credentials, the description
     * editor (801) and video picks. The second handles the image picker (101, 102), photo results
     * 17 and 18, and request 11.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE)
        {
            // Only RESULT_OK from the device credential prompt starts the upload round; a cancel
            // leaves everything as it was.
            if(resultCode == RESULT_OK)
            {
                collectAndUploadImages();
            }
        }
        else if (requestCode == 801)
        {
            // The description editor returns its text as the DATA extra, and the colour change
            // marks the field as filled.
            if ((data != null) && data.hasExtra("DATA"))
            {
                longDescriptionText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
                longDescriptionText.setText(data.getStringExtra("DATA"));
            }
            updateNextButtonState();
        }
        else if(requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST)
        {
            // A returned video URI is copied into the files directory; galleryImagePath becomes
            // null when the copy fails.
            if(data!=null)
            {
                Uri returnUri = data.getData();
                galleryImagePath = copyContentUriToFile(this, returnUri);
            }

            updateNextButtonState();
        }

        // Result of the image picker started with request code 102
        if(requestCode == 101
                || (requestCode == 102 && resultCode == RESULT_OK)
        )
        {
            String imagePath;
            Uri returnUri;

            // Content URIs are copied into the files directory; other URIs are resolved to a file
            // path by FilePathUtils.
            returnUri = (Uri)data.getData();
            if(returnUri.toString().contains("content://"))
            {
                imagePath = ClassifiedsPostNewProposalActivity.copyContentUriToFile(this, returnUri);
            }
            else
            {
                imagePath = FilePathUtils.getFilePath(this, returnUri);

            }

            // Only image-list picks go into the pager. The checkmark is shown, shopImageName
            // records the path, placeholders are removed and the new entry appended, and the
            // pager, adapter and indicator are rebuilt. With mediaType 3 from the selfie guide,
            // none of this runs.
            if (mediaType == MEDIA_TYPE_AGREEMENT_PAPER)
            {
                shopImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

                if(requestCode==102 && imagePath != null) {
                    shopImageName = imagePath;
                }

                try
                {
                    // JSONObject.put with a null value removes the key, so a failed copy adds an
                    // entry without imageName, which the upload and payload code skip.
                    JSONObject newImage = new JSONObject();
                    newImage.put("imageName",imagePath);
                    removeInvalidImages();
                    images.add(newImage);

                    imagePager.invalidate();
                    imagePager.setAdapter(imageAdapter);
                    imageAdapter.setImages(images);
                    imageAdapter.notifyDataSetChanged();
                    imageIndicator.setCount(images.size());
                    // Selecting the last page shows the image just added.
                    imagePager.setCurrentItem(images.size()-1);
                }catch (Exception ignored){}
            }

            updateNextButtonState();
        }
        else if(requestCode == 17)
        {
            if (resultCode == RESULT_OK)
            {
                handleCameraResult(data);
            }
        }
        else if(requestCode == 18)
        {
            if (resultCode == RESULT_OK)
            {
                handleGalleryResult(data);
            }
        }
        else if(requestCode == 11)
        {

            if(resultCode == RESULT_OK)
            {
                // Request 11 merges the returned extras into this activity's own intent, so later
                // getIntent reads see them.
                getIntent().putExtras(data.getExtras());
            }
        }

        updateNextButtonState();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Finds the views, sets up the image pager with one placeholder, wires the listeners,
        // fills the mobile field from preferences and reads the category. updateNextButtonState
        // runs only after every view it touches has been found.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_new_classified_proposal);

        longDescriptionText = findViewById(R.id.tvLongDescription);
        longDescriptionText.setTextColor(getResources().getColor(R.color.colorLightGray));

        // The description is edited in a separate activity, started with request 801 and read back
        // in onActivityResult.
        longDescriptionText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ClassifiedsPostNewProposalActivity.this, ClassifiedsPostAddLongDescriptionActivity.class);
                startActivityForResult(intent, 801);
            }
        });

        contactNameLayout = findViewById(R.id.tilEtContactName);
        contactNameErrorLayout = findViewById(R.id.llError11);

        selectedLanguage = this.preferences.getInt("SELECTED_LANGUAGE",  15);

        addImageLayout = findViewById(R.id.llAddNewImage);

        addImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);


        // Expires on - Current date + 14 days
        expiryDateText = findViewById(R.id.tvExpiresOn);
        // Calendar.add rolls over month and year ends, and the date is formatted with the device's
        // default locale.
        Date currentDate = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(currentDate);
        calendar.add(Calendar.DATE, 14);

        String dateString = dateFormat.format(calendar.getTime());
        expiryDateText.setText(dateString);

        // Image handling
        imagePager = findViewById(R.id.viewPager);
        imageIndicator = findViewById(R.id.pageIndicator);

        imageAdapter = new ImagePagerAdapter(this);
        // Removal through the adapter is turned off for this screen.
        imageAdapter.setCanRemove(false);

        imagePager.setAdapter(imageAdapter);
        imageIndicator.setCount(images.size());

        imageIndicator.setSelected(R.color.app_color_blue);
        imageIndicator.setSelected(0);


        // Keeps the dot indicator on the page the user swiped to.
        imagePager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                getImageIndicator(ClassifiedsPostNewProposalActivity.this).setSelected(position);
            }
        });

        // Adds another image. mediaType is set first so the 102 result is routed into the list;
        // unlike onProceed, this launch does not crop.
        addImageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMediaType(ClassifiedsPostNewProposalActivity.this,MEDIA_TYPE_AGREEMENT_PAPER);
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewProposalActivity.this)
                        .compress(1024)
                        .maxResultSize(1080,1080)
                        .start(102);
            }
        });

        // onImageSelected repeats the same picker launch, and onImageOpened shows the path in
        // ZoomImageActivity. onImageRemoved deletes the entry, adds a placeholder when the list
        // becomes empty, and rebuilds the pager with the last page selected.
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener()
        {
            @Override
            public void onImageSelected(JSONObject image)
            {
                setMediaType(ClassifiedsPostNewProposalActivity.this,MEDIA_TYPE_AGREEMENT_PAPER);
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewProposalActivity.this)
                        .compress(1024)
                        .maxResultSize(1080,1080)
                        .start(102);
            }

            @Override
            public void onImageOpened(String imageName)
            {
                startActivity (new Intent(ClassifiedsPostNewProposalActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageName));
            }

            @Override
            public void onImageRemoved(int position)
            {
                getImages(ClassifiedsPostNewProposalActivity.this).remove(position);

                if(getImages(ClassifiedsPostNewProposalActivity.this).size()==0)
                {
                    resetImagesIfEmpty(ClassifiedsPostNewProposalActivity.this);
                }

                getImagePager(ClassifiedsPostNewProposalActivity.this).invalidate();
                getImagePager(ClassifiedsPostNewProposalActivity.this).setAdapter(getImageAdapter(ClassifiedsPostNewProposalActivity.this));
                getImageAdapter(ClassifiedsPostNewProposalActivity.this).setImages(getImages(ClassifiedsPostNewProposalActivity.this));
                getImageAdapter(ClassifiedsPostNewProposalActivity.this).notifyDataSetChanged();
                getImageIndicator(ClassifiedsPostNewProposalActivity.this).setCount(getImages(ClassifiedsPostNewProposalActivity.this).size());
                getImagePager(ClassifiedsPostNewProposalActivity.this).setCurrentItem(getImages(ClassifiedsPostNewProposalActivity.this).size() - 1);
            }
        });

        // Keeps up to 10 pages on each side alive, so swiping does not rebuild them.
        imagePager.setOffscreenPageLimit(10);
        imageAdapter.setImages(images);
        imageAdapter.notifyDataSetChanged();

        // Starts with one placeholder and the add-image control hidden.
        resetImages();

        categoryLayout = findViewById(R.id.tilEtCategory);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);

        shopImage = findViewById(R.id.ivShopImage);

        bankLayout = findViewById(R.id.tilEtBank);
        bankErrorLayout = findViewById(R.id.llError6);

        mobileLayout = findViewById(R.id.tilEtMobileNumber);

        feeCheckBox = findViewById(R.id.feeCheckBox);

        // The figure is formatted with Locale.ENGLISH and no decimals, so 50.0 prints as "50" with
        // ASCII digits in every locale.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign),String.format(Locale.ENGLISH,"%.0f",50.0)));

        // Toggling the box refreshes the next button.
        feeCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                refreshNextButtonState(ClassifiedsPostNewProposalActivity.this);
            }
        });

        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);


        titleErrorLayout = findViewById(R.id.llError1);
        mobileErrorLayout = findViewById(R.id.llError5);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);

        accountAlertLayout = findViewById(R.id.rlDeleteAccountMain);

        selfieLayout = findViewById(R.id.llSelfieMain);


        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);

        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Hides the alert and opens the payment screen with a payload built like buildPostData,
        // except that it adds vehiclePrice from the amount field and leaves out
        // proposalContactName.
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleAccountAlert(ClassifiedsPostNewProposalActivity.this,false);

                Intent intent = new Intent(ClassifiedsPostNewProposalActivity.this, ClassifiedsPaymentActivity.class);

                JSONObject jsonObject = new JSONObject();

                try
                {
                    jsonObject.put("title",titleLayout.getEditText().getText().toString());
                    jsonObject.put("description",longDescriptionText.getText().toString());

                    String allImageNames="";
                    for (int i = 0; i < getImages(ClassifiedsPostNewProposalActivity.this).size(); i++) {
                        JSONObject imgObject = (JSONObject) getImages(ClassifiedsPostNewProposalActivity.this).get(i);

                        if(imgObject.has("imageName")) {
                            if(allImageNames.equalsIgnoreCase(""))
                            {
                                allImageNames=imgObject.getString("imageName");
                            }
                            else
                            {
                                allImageNames+=","+imgObject.getString("imageName");
                            }
                        }
                    }

                    jsonObject.put("images",allImageNames);
                    jsonObject.put("contact",getMobileLayout(ClassifiedsPostNewProposalActivity.this).getEditText().getText().toString());
                    jsonObject.put("category",getCategory(ClassifiedsPostNewProposalActivity.this).getId());
                    jsonObject.put("vehiclePrice",getAmountLayout(ClassifiedsPostNewProposalActivity.this).getEditText().getText().toString());


                }catch (Exception ignored){}

                intent.putExtra("DATA",jsonObject.toString());
                intent.putExtra("CATEGORY",getCategory(ClassifiedsPostNewProposalActivity.this));

                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleAccountAlert(ClassifiedsPostNewProposalActivity.this,false);
            }
        });


        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);

        selfieImageContainer = findViewById(R.id.llIVSelfie);
        selfieImage = findViewById(R.id.ivSelfie);

        nextButton = findViewById(R.id.btnNext);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Drawer menu fragment, placed without a back stack entry, so no back stack pop removes
        // it.
        drawerFragment = DrawerMenuFragment.newInstance(true, false,false);

        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeHolderView, drawerLayout);

        hideKeyboardFromFocus(this);

        // Selfie upload: sets media type 3 and shows a non-cancelable guide dialog, whose
        // onProceed launches the cropping image picker.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMediaType(ClassifiedsPostNewProposalActivity.this,3);
                hideKeyboardFromFocus(ClassifiedsPostNewProposalActivity.this);
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment dialogFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                dialogFragment.setCancelable(false);
                dialogFragment.show(fm, "loanImageGuideDialogFragment");
            }
        });

        // Shop image upload: the same launch as the add-image control.
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMediaType(ClassifiedsPostNewProposalActivity.this,MEDIA_TYPE_AGREEMENT_PAPER);
                hideKeyboardFromFocus(ClassifiedsPostNewProposalActivity.this);

                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewProposalActivity.this)
                        .compress(1024)
                        .maxResultSize(1080,1080)
                        .start(102);
            }
        });

        // Next asks for confirmation with code 101 and no member; onRejected continues from there.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                askConfirmation(ClassifiedsPostNewProposalActivity.this,getString(R.string.are_you_sure_the_details_are_correct),101,null);
            }
        });

        // The alert starts hidden, so the next button is visible.
        setAccountAlertVisible(false);

        setKeyboardVisibilityListener(this);

        // setupInputListeners runs before the mobile number is filled in, so the stored number
        // passes through the spacing watcher and the input filters, which setText also applies.
        setupInputListeners();

        // Prefills the mobile field with the number stored in preferences, or leaves it empty.
        mobileLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER,""));

        updateNextButtonState();

        // The category arrives as a Serializable DATA extra, and its displayed name depends on
        // selectedLanguage.
        if(getIntent().hasExtra("DATA"))
        {
            category = (Category) getIntent().getSerializableExtra("DATA");

            if(selectedLanguage == 16) {
                categoryLayout.getEditText().setText(category.getNameSi());
            } else if(selectedLanguage == 17) {
                categoryLayout.getEditText().setText(category.getNameTa());
            } else  {
                categoryLayout.getEditText().setText(category.getNameEn());
            }
        }
    }

    /**
     * Continues an upload round on the main thread. On success, the returned name is appended to
     * uploadedImageNames and both counters advance. When uploadedCount reaches images.size(), the
     * post is submitted; otherwise the next name from imageNames is queued, so with three images
     * the first two events queue uploads 2 and 3 and the third submits. On failure or a null
     * status, the loader is hidden, a snackbar is shown and the round stops.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {

        if(loanImageUploadEvent.getStatus()!= null &&  loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
        {
            uploadedImageNames =  (uploadedImageNames.equalsIgnoreCase("")) ?
                    loanImageUploadEvent.getImageName() : uploadedImageNames+","+loanImageUploadEvent.getImageName();
            uploadedCount++;
            uploadIndex++;

            if(images.size() == uploadedCount)
            {
                submitClassifiedPost();
            }
            else
            {
                String imageName = imageNames.get(uploadIndex);
                uploadImage(imageName);
            }
        } else {
            hideLoading();

            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places a marker at fixed coordinates and moves the camera there.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney)
                .title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));

    }

    /**
     * Ends the post on the main thread. Success opens the result screen. Failure shows the event's
     * message, or the default error message when that message is null, empty or the literal text
     * "null".
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult postMarketplaceAddNewShopWebJobCompletedEvent) {
        hideLoading();

        if (postMarketplaceAddNewShopWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))
        {
            openPaymentResult(true,"","","",false,null );
        }
        else
        {
            if( postMarketplaceAddNewShopWebJobCompletedEvent.getMessage() !=null
                    && !postMarketplaceAddNewShopWebJobCompletedEvent.getMessage().equalsIgnoreCase("")
                    && !postMarketplaceAddNewShopWebJobCompletedEvent.getMessage().equalsIgnoreCase("null"))
            {
                showErrorDialog(
                        this,
                        null,
                        postMarketplaceAddNewShopWebJobCompletedEvent.getMessage(),
                        getResources().getString(R.string.ok),
                        null,
                        null, Boolean.TRUE, 0,false,0L,false);
            }
            else
            {
                showErrorDialog(
                        this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok),
                        null,
                        null, Boolean.TRUE, 0,false,0L,false);
            }
        }
    }

    /**
     * Handles the two permission requests from requestMediaPermissions. After a grant, it calls
     * that method again, which now finds the permissions and opens the chooser. An interrupted
     * request (empty arrays) or a denial that may still be asked again returns quietly. Otherwise
     * a dialog offers the system Settings screen, opened with request code 19.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String title;
        String message;
        String acceptMessage;
        String rejectMessage;
        DialogCallback dialogListener;

        switch (requestCode) {
            case 9:
                // Code 9 rechecks every requested permission, while code 10 looks only at the
                // first grant result.
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestMediaPermissions();
                    return;
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                }

                title = getString(R.string.permission_required);
                message = getString(R.string.camera_permissions);
                acceptMessage = getString(R.string.go_to_settings);
                rejectMessage = getString(R.string.cancel);

                dialogListener = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                showErrorDialog(
                        this,
                        title,
                        message,
                        acceptMessage,
                        rejectMessage,
                        dialogListener, Boolean.FALSE,0,false,0L,false);

                break;
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();
                    return;
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                }

                title = getString(R.string.permission_required);
                message = getString(R.string.allow_gallery);
                acceptMessage = getString(R.string.go_to_settings);
                rejectMessage = getString(R.string.cancel);

                dialogListener = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                showErrorDialog(
                        this,
                        title,
                        message,
                        acceptMessage,
                        rejectMessage,
                        dialogListener, Boolean.FALSE,0,false,0L,false);

                break;
            default:
                break;
        }
    }

    /**
     * Registers for EventBus events while the screen is started; any error from register, such as
     * a second registration, is swallowed.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        catch (Throwable e) {}
    }

    /**
     * Unregisters on stop, so events posted while the screen is stopped never reach the upload or
     * post handlers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}

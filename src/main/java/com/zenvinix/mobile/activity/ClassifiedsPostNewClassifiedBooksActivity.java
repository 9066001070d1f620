/*
 * Runs the screen for posting a book classified: the user fills in listing, contact and book
 * fields, attaches images through a swipeable pager, and submits. Focus changes, keyboard Done,
 * checkbox toggles and activity results all funnel into updateSubmitButton, which re-runs every
 * field check through isFormValid and also needs a picked image path. Next opens a confirmation
 * dialog whose callback either sends the built JSON to ClassifiedsPaymentActivity or, when a free
 * post is available, asks for an app password or device credential. Once that succeeds, images
 * upload one at a time, each upload event starting the next, and the final event queues
 * ClassifiedPostJob. The AddShopResult event then opens the result screen or an error dialog. The
 * image list, upload counters, pickTarget and category are shared across these callbacks, and the
 * event subscriptions are live only between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;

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

import app.adapters.ImagePagerAdapter;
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
import app.model2.Category;
import app.model3.Member;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.text.SpacingTextWatcher;
import app.banner.Banner;
import listeners.ConfirmListener;
import listeners.DialogCallback;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Each implemented listener interface is a callback entry point that dialogs, the drawer, the date
 * picker, the map and the base activity use to drive this screen.
 */
public class ClassifiedsPostNewClassifiedBooksActivity extends BaseActivity implements OnMapReadyCallback,
    DrawerMenuFragment.DrawerListener,
    BaseActivity.TabSelectionListener,
    ImageCaptureMethodDialog.ImageSourceListener,
    LoanImageGuideDialog.LoanImageGuideListener,
    BaseActivity.KeyboardVisibilityListener,
    DatePickerDialog.OnDateSetListener,
    EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
    ConfirmationDialog.ConfirmationListener {
  /**
   * Assigned once in the static initializer at the end of the class.
   */
  private static final String TAG;
  private Banner selectedBank;
  private boolean bankWatcherAdded = false;
  /**
   * Candidate names for the bank field; validateInput accepts bank text only if it equals one of
   * these names, ignoring case.
   */
  private ArrayList<Banner> cityList = new ArrayList<>();
  private TextInputLayout mobileInput;
  private TextInputLayout nicInput;
  private TextInputLayout emailInput;
  private TextInputLayout bankInput;
  private TextInputLayout categoryField;
  private TextInputLayout titleInput;
  private TextInputLayout descriptionInput;

  private TextInputLayout bookTitleInput;
  private TextInputLayout coverTypeInput;
  private TextInputLayout authorsInput;
  private TextInputLayout yearInput;
  private TextInputLayout languageInput;
  private TextInputLayout isbnInput;
  private TextInputLayout publisherInput;
  private TextInputLayout categoryInput;
  private TextInputLayout conditionInput;
  private TextInputLayout priceInput;

  private LinearLayout mobileErrorLayout;
  private LinearLayout emailErrorLayout;
  private LinearLayout nicErrorLayout;
  private LinearLayout bankErrorLayout;
  private LinearLayout titleErrorLayout;
  private LinearLayout descriptionErrorLayout;

  private LinearLayout priceErrorLayout;
  private LinearLayout conditionErrorLayout;
  private LinearLayout categoryErrorLayout;
  private LinearLayout publisherErrorLayout;
  private LinearLayout isbnErrorLayout;
  private LinearLayout languageErrorLayout;
  private LinearLayout yearErrorLayout;
  private LinearLayout authorsErrorLayout;
  private LinearLayout coverTypeErrorLayout;
  private LinearLayout bookTitleErrorLayout;
  private CustomFontTextView expiresOnText;

  private PlaceHolderView drawerView;

  private DrawerLayout drawerLayout;
  private AlertDialog alertDialog;
  private AlertDialog.Builder dialogBuilder;
  /**
   * Paths for pick targets 1 and 2; handleGalleryImage and handleCameraImage read and overwrite
   * them according to pickTarget.
   */
  private String firstImagePath = "";
  private String secondImagePath = "";
  /**
   * Must be non-empty before the submit button is enabled; it is set only when request 102 returns
   * OK while pickTarget is 4.
   */
  private String shopImagePath = "";
  private String selfieUrl;
  private String shopUrl;
  private AppCompatImageView shopImageView;
  private RelativeLayout shopImageUploadLayout;
  private RelativeLayout selfieUploadLayout;
  private AppCompatCheckBox termsCheckBox;
  private CustomFontButton nextButton;
  /**
   * Records which slot the next image result belongs to: 1 and 2 are the first and second image, 3
   * the selfie, 4 the pager image. Every result handler branches on it, so it must be set before
   * the picker is launched.
   */
  private int pickTarget = 0;
  private ScrollView scrollView;
  private LinearLayout addImageLayout;
  private String selfieImagePath;
  private LinearLayout selfieLayout;
  private LinearLayout selfieImageLayout;
  private AppCompatImageView selfieImageView;
  private RelativeLayout deleteAccountLayout;
  private CustomFontButton cancelButton;
  private CustomFontButton confirmButton;
  private final double defaultScaleX = 1.0;
  private final double defaultScaleY = 0.0;
  private final double defaultAlpha = 0.0;
  private final int defaultFlags = 0;
  /**
   * Filled by onDateSet in yyyy-MM-dd form.
   */
  private String selectedDate = "";
  /**
   * Holds the app-local copy of a picked video, made by getPathFromUri.
   */
  private String videoPath = "";
  /**
   * Request codes for recording and picking a video; onActivityResult matches both.
   */
  private final int videoRequestCode = 401;
  private final int pickVideoRequestCode = 402;
  /**
   * Receives the password entered in the password dialog before uploading starts.
   */
  private String pendingAction = "";
  private ImagePagerAdapter imagePagerAdapter;
  private DrawerMenuFragment drawerFragment;
  private String extraText = "";
  /**
   * Backs the image pager. Entries that carry an "imageName" key are real images, and empty
   * objects are placeholder pages shown when nothing has been added yet.
   */
  private ArrayList<JSONObject> imageList = new ArrayList<>();
  private ViewPager imagePager;
  private PageIndicatorView pageIndicator;
  /**
   * Image paths split out of imageList by loadUploadedImages and indexed by uploadIndex while the
   * sequential upload runs.
   */
  private List<String> imageNames;
  /**
   * Comes from the "DATA" intent extra; its id goes into the post JSON and into ClassifiedPostJob.
   */
  private Category category;
  /**
   * 16 and 17 select the Si and Ta category names, and any other value selects the English one;
   * onCreate reads it with a default of 15.
   */
  private int selectedLanguage = 0;
  /**
   * Upload progress shared between loadUploadedImages and the upload event handler: returned names
   * are joined with commas, and the count and index advance together after each success.
   */
  private String uploadedImageNames = "";
  private int uploadedCount;
  private int uploadIndex = 0;

  /**
   * Starts the same picker chain used elsewhere, ending with request code 102, which
   * onActivityResult handles as a picked image; pickTarget is not changed here, so the result goes
   * to whatever target was set last.
   */
  @Override
  public void onProceed() {
    com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this)
        .compress(1024)
        .crop()
        .maxResultSize(1080, 1080)
        .start(102);
  }

  @Override
  public void setTabSelected(boolean updateNow) {
  }

  /**
   * Appends an empty JSONObject so the pager has a placeholder page, and hides the add button
   * meanwhile. The adapter is reattached and notified so the ViewPager rebuilds its pages from the
   * changed list.
   */
  private void addEmptyImageSlot() {
    addImageLayout.setVisibility(View.GONE);
    imageList.add(new JSONObject());
    imagePager.invalidate();
    imagePager.setAdapter(imagePagerAdapter);
    imagePagerAdapter.notifyDataSetChanged();
  }

  /**
   * Gates posting. If the preference option is 1, an app password dialog is shown, and
   * onPasswordEntered later starts the upload. Otherwise the system keyguard is used: when it is
   * secure, its confirm-credential screen opens, and a RESULT_OK for DEVICE_CREDENTIAL_REQUEST
   * starts the upload. Without a secure lock the post cannot proceed; an error dialog is shown
   * instead, after first queuing DeleteAllPaymentMethodsJob when the stored flag asks for it.
   */
  private void checkDeviceSecurity() {
    if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      DialogFragment newFragment = EnterPasswordDialogFragment.newInstance("", "", false);
      newFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
    } else {
      KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
      if (keyguardManager.isKeyguardSecure()) {
        final Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(
            getString(R.string.password_confirmation),
            getString(R.string.password_pin_confirmation)
        );
        startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
      } else {
        if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
          jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
        }
        showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0L, false);
      }
    }
  }

  /**
   * Resets the upload counters and then starts the chain with the first path; later uploads are
   * triggered from onLoanImageUploadWebJobCompletedEvent. Example: entries {imageName:"/a.jpg"},
   * {} and {imageName:"/b.jpg"} join to "/a.jpg,/b.jpg", which splits to two paths, and index 0 is
   * uploaded first. With no named entries, the split yields one empty string, and that is what
   * gets passed on. Any exception ends the method silently.
   */
  private void loadUploadedImages() {

    try {
      uploadedImageNames = "";
      uploadedCount = 0;
      uploadIndex = 0;
      String images = "";
      for (int i = 0; i < imageList.size(); i++) {
        JSONObject data = imageList.get(i);
        if (data.has("imageName")){
          if (images.equalsIgnoreCase("")) {
            images = data.getString("imageName");
          } else {
            images += "," + data.getString("imageName");
          }
        }
      }
      imageNames = Arrays.asList(images.split(","));

      uploadImage(imageNames.get(uploadIndex));

    } catch (Exception e) {
    }
  }

  /**
   * permissionSource 1 needs camera plus both storage permissions and uses request code 9; any
   * other value needs only storage and uses code 10. There are three outcomes: all granted opens
   * the source dialog; a rationale is due, so a dialog offers the app settings; otherwise the
   * permissions are requested, and onRequestPermissionsResult calls back into this method to check
   * again.
   */
  private void checkStoragePermissions() {
    if (permissionSource == 1) {
      String[] permissions = new String[]{
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.CAMERA,
          Manifest.permission.READ_EXTERNAL_STORAGE
      };

      if (PermissionUtils.hasPermissions(this, permissions)) {
        // All required permissions granted. Perform the task.
        showImageSourceDialog();

      } else if (
          shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
              shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
              shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
      ) {
        showPermissionDialog(
            this,
            getString(R.string.permission_required),
            getString(R.string.allow_both_permisions),
            getString(R.string.go_to_settings),
            new ConfirmListener() {
              @Override
              public void onCancel() {
              }

              @Override
              public void onConfirm() {
                openAppSettings();
              }
            }
        );

      } else {
        // Request the permissions
        PermissionUtils.requestPermissions(
            this,
            permissions,
            9
        );
      }
    } else {
      // Check and request photo permissions
      if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        // Photo permissions granted. Perform the task.
        showImageSourceDialog();

      } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        // Show rationale for photo permissions
        showPermissionDialog(
            this,
            getString(R.string.permission_required),
            getString(R.string.allow_gallery),
            getString(R.string.go_to_settings),
            new ConfirmListener() {
              @Override
              public void onCancel() {
              }

              @Override
              public void onConfirm() {
                openAppSettings();
              }
            }
        );
      } else {
        // Request photo permissions
        PermissionUtils.requestPermissions(
            this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
            10
        );
      }
    }
  }

  /**
   * The loading indicator shown here is hidden by the upload event handler only on failure; on
   * success it stays up through the whole chain until the post result arrives. Offline, only a
   * snackbar is shown and the chain stops at this image.
   */
  private void uploadImage(String path) {
    if (requiresNetwork()) {
      showLoading();

      jobManager.addJobInBackground(new UploadClassifiedImageJob(path, 0));
    } else {
      hideLoading();
      showSnackbar(priceInput, getString(R.string.no_internet_connetion));
    }
  }

  /**
   * The category id and the comma-joined names returned by the uploads go to the job alongside the
   * JSON body. The post JSON still lists local image paths under "images". Any exception is
   * swallowed and leaves the loading indicator showing.
   */
  private void submitPost() {

    showLoading();

    try {

      jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 + "", category.getId() + "", "0", selfieUrl, shopUrl, uploadedImageNames));

    } catch (Exception e) {

    }

  }

  /**
   * From API 26 on, copies the content behind the URI into the app's files directory under its
   * display name and returns that copy's path; below API 26 it returns null. The canonical-parent
   * check rejects a name that resolves outside the files directory. A later pick with the same
   * display name overwrites the earlier copy. On IOException the stack trace is printed and null
   * is returned.
   */
  public static String getPathFromUri(Context context, Uri uri) {
    String filePath = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
      cursor.moveToFirst();
      String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
      cursor.close();
      File baseDir = context.getFilesDir();
      File file = new File(baseDir, new File(String.valueOf(filename)).getName());
      try {
        File parentDir = file.getCanonicalFile().getParentFile();
        if (parentDir == null || !parentDir.equals(baseDir.getCanonicalFile())) {
          throw new IOException("Invalid file name: " + filename);
        }
        try (OutputStream outputStream = new FileOutputStream(file);
             InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
          byte[] buffer = new byte[1024];
          int bytesRead;
          while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
          }
        }
        filePath = file.getPath();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return filePath;
  }

  /**
   * isFormValid also refreshes every field's error display as a side effect, so this call updates
   * the visible errors as well as the button state.
   */
  private void updateSubmitButton() {
    if (isFormValid() && shopImagePath.length() > 0 && termsCheckBox.isChecked()) {
      nextButton.setEnabled(true);
      nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
    } else {
      nextButton.setEnabled(false);
      nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
    }
  }

  /**
   * Builds the body sent to the payment screen and to ClassifiedPostJob. Book fields are read as
   * raw text, and "images" joins the local paths of named entries with commas. The confirm-button
   * lambda in onCreate builds the same keys inline, so a key change here must be repeated there.
   * If anything throws, for example category being null, the keys put so far are kept and the rest
   * are skipped.
   */
  private JSONObject buildPostJson() {
    JSONObject campaignData = new JSONObject();


    try {

      campaignData.put("title", titleInput.getEditText().getText().toString());
      campaignData.put("description", descriptionInput.getEditText().getText().toString());

      String images = "";
      for (int i = 0; i < imageList.size(); i++) {
        JSONObject data = imageList.get(i);
        if (data.has("imageName")){
          if (images.equalsIgnoreCase("")) {
            images = data.getString("imageName");
          } else {
            images += "," + data.getString("imageName");
          }
        }
      }
      campaignData.put("images", images);

      campaignData.put("contact", mobileInput.getEditText().getText().toString());

      campaignData.put("category", category.getId());

      campaignData.put("bookCategory", categoryInput.getEditText().getText().toString());

      campaignData.put("bookPublisher", publisherInput.getEditText().getText().toString());

      campaignData.put("bookIsbn", isbnInput.getEditText().getText().toString());

      campaignData.put("bookLanguage", languageInput.getEditText().getText().toString());

      campaignData.put("bookYear", yearInput.getEditText().getText().toString());

      campaignData.put("bookAuthors", authorsInput.getEditText().getText().toString());

      campaignData.put("bookCoverType", coverTypeInput.getEditText().getText().toString());

      campaignData.put("bookPrice", priceInput.getEditText().getText().toString());

      campaignData.put("bookTitle", bookTitleInput.getEditText().getText().toString());

    } catch (Exception e) {

    }

    return campaignData;
  }

  /**
   * Queries all columns and reads the MediaStore DATA column from the first row. A null cursor
   * falls back to the URI's own path component.
   */
  private String getFilePathFromUri(Uri uri) {
    String filePath;
    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
    if (cursor == null) {
      filePath = uri.getPath();
    } else {
      cursor.moveToFirst();
      int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
      filePath = cursor.getString(idx);
      cursor.close();
    }
    return filePath;
  }

  /**
   * Reloads the image for the current pickTarget, rotates it upright, re-encodes it as a JPEG at
   * quality 40, writes the result back over the source file, and stores that file's path in the
   * target's field. If the orientation reader cannot be created, the method returns before
   * anything is saved or any field changes. The selfie checkmark is set only when the second
   * bitmap decoded.
   */
  private void handleGalleryImage(Intent data) {
    String filePath = "";
    if (pickTarget == 1) {
      filePath = getFilePathFromUri(Uri.parse(firstImagePath));
    } else if (pickTarget == 2) {
      filePath = getFilePathFromUri(Uri.parse(secondImagePath));
    } else if (pickTarget == 3) {
      filePath = getFilePathFromUri(Uri.parse(selfieImagePath));
    }

    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
    bmpFactoryOptions.inJustDecodeBounds = true;
    int height = bmpFactoryOptions.outHeight;
    int width = bmpFactoryOptions.outWidth;
    int inSampleSize = Math.min(width, height);

    bmpFactoryOptions.inJustDecodeBounds = false;
    bmpFactoryOptions.inSampleSize = inSampleSize;
    bmpFactoryOptions.inPurgeable = true;

    Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
    Bitmap thumbnail = null;

    try {
      androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(filePath);
      byte[] picData = exifReader.getThumbnail();
      thumbnail = BitmapFactory.decodeByteArray(picData, 0, picData.length);
    } catch (Exception e) {

    }


    androidx.exifinterface.media.ExifInterface exif = null;
    try {
      exif = new androidx.exifinterface.media.ExifInterface(filePath);
    } catch (Exception e) {
      return;
    }

    // The values 3, 6 and 8 map to 180, 90 and 270 degrees; any other value leaves both bitmaps as
    // they are.
    int orientation = exif.getAttributeInt("Orientation", 0);
    // Rotate both bitmaps to match the EXIF orientation
    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
      bitmap = rotateBitmap(bitmap, 180.0F);
      thumbnail = rotateBitmap(thumbnail, 180.0F);
    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
      bitmap = rotateBitmap(bitmap, 90.0F);
      thumbnail = rotateBitmap(thumbnail, 90.0F);
    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
      bitmap = rotateBitmap(bitmap, 270.0F);
      thumbnail = rotateBitmap(thumbnail, 270.0F);
    }


    // A copy of the rotated bitmap is also inserted into the shared MediaStore before the local
    // file is overwritten.
    Uri uri = saveBitmapToMediaStore(getApplicationContext(), bitmap);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
    File file = new File(filePath);
    byte[] byteArray = byteArrayOutputStream.toByteArray();
    String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);

    try {
      file.createNewFile();
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      fileOutputStream.write(byteArrayOutputStream.toByteArray());
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The stored path is the plain file path; parsing it as a Uri and calling toString leaves it
    // unchanged.
    uri = Uri.fromFile(file);
    if (pickTarget == 1) {
      firstImagePath = Uri.parse(uri.getPath()).toString();
    } else if (pickTarget == 2) {
      secondImagePath = Uri.parse(uri.getPath()).toString();
    } else if (pickTarget == 3) {
      if (thumbnail != null) {
        selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
      }
      selfieImagePath = Uri.parse(uri.getPath()).toString();

    }


    updateSubmitButton();
  }


  /**
   * Decodes a downsampled bitmap, inserts it into the MediaStore, and records the original file
   * path, not the recompressed bytes, in the field chosen by pickTarget.
   */
  private void handleCameraImage(Intent data) {
    String tpath = FilePathUtils.getFilePath(this, data.getData());
    Uri uri = Uri.fromFile(new File(tpath));


    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, this call only fills outWidth and outHeight, which the sampling
    // loop below needs.
    BitmapFactory.decodeFile(tpath, o);
    int REQUIRED_SIZE = 200;
    int scale = 1;
    // The scale doubles while halving both sides would still leave at least 200 pixels. Example
    // for 4000x3000: scale 2 gives 2000x1500, 4 gives 1000x750, and 8 gives 500x375; halving again
    // would give a height of 187, so the loop stops at 8 and decodes about 500x375.
    while (o.outWidth / scale / 2 >= REQUIRED_SIZE &&
        o.outHeight / scale / 2 >= REQUIRED_SIZE) {
      scale *= 2;
    }


    o.inSampleSize = scale;
    o.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeFile(tpath, o);


    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();


    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);


    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);

    if (pickTarget == 1) {
      firstImagePath = Uri.parse(uri.getPath()).toString();
    } else if (pickTarget == 2) {
      secondImagePath = Uri.parse(uri.getPath()).toString();
    } else if (pickTarget == 3) {
      selfieImagePath = Uri.parse(uri.getPath()).toString();
    }


    updateSubmitButton();
  }

  /**
   * Any failure while committing the transaction is printed and swallowed, so drawer setup cannot
   * abort onCreate. Only when the flag is true is the transaction put on the back stack, under
   * the tag.
   */
  private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String fragmentTag) {
    try {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(container, fragment);
      if (addToBackStack)
        fragmentTransaction.addToBackStack(fragmentTag);

      fragmentTransaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called before a newly picked image is appended, so the placeholder page does not sit beside
   * real images. It deletes entries without "imageName" and shows the add button again. On an
   * empty list it adds a placeholder instead.
   */
  private void removeEmptyImages() {
    if (imageList.size() > 0) {
      Iterator<JSONObject> iterator = imageList.iterator();
      while (iterator.hasNext()) {
        if (!iterator.next().has("imageName")) {
          iterator.remove();
        }
      }
      addImageLayout.setVisibility(View.VISIBLE);
    } else {
      addEmptyImageSlot();
    }
  }

  /**
   * Must run after onCreate has found every input layout, since each one is dereferenced here.
   */
  private void setupFieldListeners() {
    // Inserts spaces at positions 3 and 6 to match the hint. The length filter of 12 fits ten
    // digits plus the two spaces.
    mobileInput.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileInput.getEditText(), " ", 3, 6));
    mobileInput.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
    mobileInput.getEditText().setHint("xxx xxx xxxx");
    mobileInput.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

    // Focus listeners ignore hasFocus, so each field is validated both when it gains focus and
    // when it loses it.
    bookTitleInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(bookTitleInput);
      }
    });

    coverTypeInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(coverTypeInput);
      }
    });

    authorsInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(authorsInput);
      }
    });


    yearInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(yearInput);
      }
    });


    languageInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(languageInput);
      }
    });

    isbnInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(isbnInput);
      }
    });

    publisherInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(publisherInput);
      }
    });

    categoryInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(categoryInput);
      }
    });

    conditionInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(conditionInput);
      }
    });


    mobileInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(mobileInput);
      }
    });

    titleInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(titleInput);
      }
    });

    descriptionInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(descriptionInput);
      }
    });

    emailInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(emailInput);
      }
    });
    nicInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(nicInput);
      }
    });
    priceInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        validateInput(priceInput);
      }
    });



    // Done on the soft keyboard re-evaluates the submit button. Returning false lets the default
    // Done handling still run.
    coverTypeInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    bookTitleInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    authorsInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    languageInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    yearInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    isbnInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    publisherInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    categoryInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    priceInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });

    emailInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    mobileInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });

    titleInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    descriptionInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    conditionInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
    nicInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          updateSubmitButton();
        }
        return false;
      }
    });
  }

  /**
   * Swaps between the payment confirmation panel and the Next button, so only one of them is
   * visible at a time. scrollToDescendant exists only from API 29, so older devices leave the
   * scroll position unchanged.
   */
  private void setPaymentVisible(boolean show) {
    if (show) {
      deleteAccountLayout.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.GONE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        scrollView.scrollToDescendant(deleteAccountLayout);
      }
    } else {
      deleteAccountLayout.setVisibility(View.GONE);
      nextButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The callbackId reaches the dialog's listener methods; the Next button passes 101, which is the
   * value onRejected acts on.
   */
  private void showConfirmationDialog(String text, int callbackId, Member memberData) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    DialogFragment newFragment = ConfirmationDialog.newInstance(text, callbackId, memberData);
    newFragment.show(fragmentManager, "app_confirmation_popup");
  }

  /**
   * Item index 0 opens the gallery video picker and index 1 the camera recorder.
   */
  private void showImageSourceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Select Action");

    String[] items = {"Select video from gallery", "Record video from camera"};

    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            pickVideoFromGallery();
            break;

          case 1:
            recordVideo();
            break;
        }
      }
    });

    builder.show();
  }

  @Override
  public void onSubmitted(String reason, int method, Serializable object) {

  }

  /**
   * Method 101 comes from the Next button's confirmation dialog. When the stored freePostAvailable
   * flag is set, posting continues through the security check and the upload chain; otherwise the
   * form JSON and the category are handed to ClassifiedsPaymentActivity.
   */
  @Override
  public void onRejected(String reason, int method, Serializable object) {
    if (method == 101) {
      if(preferences.getBoolean("freePostAvailable", false)){
        checkDeviceSecurity();
      }else{
        Intent paymentActivity = new Intent(this, ClassifiedsPaymentActivity.class);
        paymentActivity.putExtra("DATA", buildPostJson().toString());
        paymentActivity.putExtra("CATEGORY", category);
        startActivity(paymentActivity);
      }
    }
  }

  /**
   * Opens the result screen with request code 65 and asks it to return to the dashboard. The
   * transactionId extra is always sent empty, whatever value is passed in.
   */
  private void openPaymentResult(boolean isTransactionSuccess, String transactionId, String accountOrMobileNumber, String narration, boolean shouldSaveContact, Object itemObj) {
    String productType = "-2008";

    Intent paymentResultIntent = new Intent(this, PaymentResultActivity.class);
    paymentResultIntent.putExtra("SUCCESS", isTransactionSuccess);
    paymentResultIntent.putExtra("action", productType);
    paymentResultIntent.putExtra("transactionId", "");
    paymentResultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
    paymentResultIntent.putExtra("productType", productType);
    paymentResultIntent.putExtra("shouldSaveContact", shouldSaveContact);
    paymentResultIntent.putExtra("goBackToDashboard", true);
    startActivityForResult(paymentResultIntent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
  }

  @Override
  public void onBackClicked() {
    finish();
  }

  /**
   * Counts stored notifications by splitting on "\n \n"; for example, "a\n \nb" gives 2. The
   * length guard is needed because splitting an empty string yields one element, which would
   * wrongly count as 1. The drawer's notification item is then rebuilt with the new count under
   * NOTIFICATION_VIEW_ID.
   */
  @Override
  public void onNotificationsUpdated() {
    String in_app_notifications = preferences.getString("in_app_notifications", "");
    int notificationCount = 0;
    if (in_app_notifications.length() > 0) {
      String[] previousNotificationsVector = in_app_notifications.split("\n \n");
      notificationCount = previousNotificationsVector.length;
    }
    if (drawerView != null) {
      drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
      drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A confirmed device credential starts the image upload chain; a cancelled one leaves the form
    // as it was.
    if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        loadUploadedImages();
      }
    }else if (requestCode == pickVideoRequestCode || requestCode == videoRequestCode) {
      if (data != null) {
        Uri selectedVideo = data.getData();
        videoPath = getPathFromUri(this, selectedVideo);
      }
      updateSubmitButton();
    }


    // Code 101 is handled whatever the result code, while 102 needs RESULT_OK. Content URIs are
    // copied into app storage, and other URIs are resolved by UriPathUtils.
    if (requestCode == 101 || ((requestCode == 102) && resultCode == RESULT_OK)) {
      Uri uri = data.getData();
      String imagePath = "";
      if (uri.toString().contains("content://")) {
        imagePath = getPathFromUri(this, uri);
      } else {
        imagePath = FilePathUtils.getFilePath(this, uri);
      }

      {
        // Only the pager target 4 is handled here. shopImagePath is set only for request 102, and
        // the new entry is appended after the placeholders are cleared. The pager is rebuilt, the
        // indicator count updated, and the view moved to the newest image.
        if (pickTarget == 4) {
          shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
          if (requestCode == 102 && imagePath != null) {
            shopImagePath = imagePath;
          }
          try {
            JSONObject data2 = new JSONObject();
            data2.put("imageName", imagePath);
            removeEmptyImages();
            imageList.add(data2);
            imagePager.invalidate();
            imagePager.setAdapter(imagePagerAdapter);
            imagePagerAdapter.setImages(imageList);
            imagePagerAdapter.notifyDataSetChanged();
            pageIndicator.setCount(imageList.size());
            imagePager.setCurrentItem(imageList.size() - 1);
          } catch (Exception e) {
          }

        }
      }
      updateSubmitButton();
    }
    // Codes 17 and 18 lead to the gallery and camera handlers, both keyed on pickTarget. Code 11
    // merges the returned extras into this activity's own intent.
    if (requestCode == 17) {
      if (resultCode == RESULT_OK)
        handleGalleryImage(data);
    } else if (requestCode == 18) {
      if (resultCode == RESULT_OK)
        handleCameraImage(data);
    } else if (requestCode == 11 && resultCode == RESULT_OK) {
      getIntent().putExtras(data.getExtras());
    }
    // Runs after every result, including ones no branch handled, so the button always reflects the
    // latest state.
    updateSubmitButton();
  }


  /**
   * Sets the source before checkStoragePermissions reads it: 1 requests camera and storage, and 2
   * requests storage only.
   */
  public void requestGalleryPermission() {
    permissionSource = 1;
    checkStoragePermissions();

  }

  public void requestCameraPermission() {
    permissionSource = 2;
    checkStoragePermissions();
  }

  @Override
  public void onCancel() {
    hideKeyboardFromFocus(this);
  }

  /**
   * Closes the screen straight away; the form and any picked images are discarded.
   */
  @Override
  public void onBackPressed() {
    finish();
  }


  /**
   * Order matters here. Views are found before setupFieldListeners and updateSubmitButton use
   * them, and the pager adapter is created before addEmptyImageSlot. The category extra is read
   * last, so it is not present during the first button update.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post_new_classified_books);
    selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);


    bookTitleInput = findViewById(R.id.tilEtBookTitle);
    bookTitleErrorLayout = findViewById(R.id.llError20);

    coverTypeInput = findViewById(R.id.tilEtBookCoverType);
    coverTypeErrorLayout = findViewById(R.id.llError18);

    authorsInput = findViewById(R.id.tilEtAuthors);
    authorsErrorLayout = findViewById(R.id.llError17);

    yearInput = findViewById(R.id.tilEtYear);
    yearErrorLayout = findViewById(R.id.llError16);

    languageInput = findViewById(R.id.tilEtLanguage);
    languageErrorLayout = findViewById(R.id.llError14);

    isbnInput = findViewById(R.id.tilEtISBN);
    isbnErrorLayout = findViewById(R.id.llError13);

    categoryInput = findViewById(R.id.tilEtBookCategory);
    categoryErrorLayout = findViewById(R.id.llError15);

    publisherInput = findViewById(R.id.tilEtPublisher);
    publisherErrorLayout = findViewById(R.id.llError12);

    addImageLayout = findViewById(R.id.llAddNewImage);

    scrollView = findViewById(R.id.scrollView);

    expiresOnText = findViewById(R.id.tvExpiresOn);
    // The expiry label shows today plus 14 calendar days in dd-MM-yyyy form; Calendar.add rolls
    // into the next month or year as needed.
    Date c = Calendar.getInstance().getTime();
    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(c);
    calendar.add(Calendar.DATE, 14); // expires 14 days from today

    String formattedDate = df.format(calendar.getTime());
    expiresOnText.setText(formattedDate);

    imagePager = findViewById(R.id.viewPager);
    pageIndicator = findViewById(R.id.pageIndicator);

    imagePagerAdapter = new ImagePagerAdapter(this);
    imagePagerAdapter.setCanRemove(false);
    imagePager.setAdapter(imagePagerAdapter);

    pageIndicator.setCount(imageList.size());
    pageIndicator.setSelected(R.color.app_color_blue);
    pageIndicator.setSelected(0);
    // Only page selection matters; it moves the indicator's highlighted dot to the current page.
    imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }

      @Override
      public void onPageSelected(int position) {
        pageIndicator.setSelected(position);
      }
    });

    // Both the add button and a tap on a pager page set pickTarget to 4 before starting the
    // picker, so the result is added to the pager.
    addImageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pickTarget = 4;
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBooksActivity.this)
            .compress(1024)
            .maxResultSize(1080, 1080)
            .start(102);
      }
    });

    imagePagerAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
      @Override
      public void onImageSelected(JSONObject photoSubHeader) {
        pickTarget = 4;
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBooksActivity.this)
            .compress(1024)
            .maxResultSize(1080, 1080)
            .start(102);
      }

      @Override
      public void onImageOpened(String imageData) {
        startActivity(new Intent(ClassifiedsPostNewClassifiedBooksActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageData));
      }

      // Removing the last real image puts a placeholder back, so the pager never has zero pages.
      // The adapter is reattached and the view jumps to the last page.
      @Override
      public void onImageRemoved(int position) {
        imageList.remove(position);
        if (imageList.size() == 0) {
          addEmptyImageSlot();
        }
        imagePager.invalidate();
        imagePager.setAdapter(imagePagerAdapter);
        imagePagerAdapter.setImages(imageList);
        imagePagerAdapter.notifyDataSetChanged();
        pageIndicator.setCount(imageList.size());
        imagePager.setCurrentItem(imageList.size() - 1);
      }
    });
    // Keeps up to 10 pages on each side of the current one alive, so swiping does not recreate the
    // image views.
    imagePager.setOffscreenPageLimit(10);
    imagePagerAdapter.setImages(imageList);
    imagePagerAdapter.notifyDataSetChanged();
    // Starts the pager with one placeholder page, which also hides the add button until an image
    // exists.
    addEmptyImageSlot();


    categoryField = findViewById(R.id.tilEtCategory);
    priceInput = findViewById(R.id.tilEtAmount);
    priceErrorLayout = findViewById(R.id.llError3);

    shopImageView = findViewById(R.id.ivShopImage);
    bankInput = findViewById(R.id.tilEtBank);
    bankErrorLayout = findViewById(R.id.llError6);

    mobileInput = findViewById(R.id.tilEtMobileNumber);
    conditionInput = findViewById(R.id.tilEtCondition);
    conditionErrorLayout = findViewById(R.id.llError4);


    termsCheckBox = findViewById(R.id.feeCheckBox);
    // The fee shown in the terms text is formatted as "%.0f", so 50.0 appears as "50".
    // Locale.ENGLISH keeps the digits Western whatever the device language is.
    termsCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", Double.valueOf(50.0))));
    termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateSubmitButton());

    titleInput = findViewById(R.id.tilEtCampaignTitle);
    descriptionInput = findViewById(R.id.tilEtDescription);
    nicInput = findViewById(R.id.tilEtNIC);
    emailInput = findViewById(R.id.tilEtEmail);


    titleErrorLayout = findViewById(R.id.llError1);
    descriptionErrorLayout = findViewById(R.id.llError2);

    mobileErrorLayout = findViewById(R.id.llError5);
    nicErrorLayout = findViewById(R.id.llError8);
    emailErrorLayout = findViewById(R.id.llError9);
    deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
    selfieLayout = findViewById(R.id.llSelfieMain);

    shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);

    confirmButton = findViewById(R.id.btnAccountAlertConfirm);
    cancelButton = findViewById(R.id.btnAccountAlertCancel);

    // Hides the panel and opens the payment screen with the same JSON keys as buildPostJson, built
    // inline here; keep the two in step.
    confirmButton.setOnClickListener(view -> {
      setPaymentVisible(false);
      Intent paymentActivity = new Intent(this, ClassifiedsPaymentActivity.class);
      JSONObject campaignData = new JSONObject();


      try {

        campaignData.put("title", titleInput.getEditText().getText().toString());
        campaignData.put("description", descriptionInput.getEditText().getText().toString());

        String images = "";
        for (int i = 0; i < imageList.size(); i++) {
          JSONObject data = imageList.get(i);
          if (data.has("imageName")){
            if (images.equalsIgnoreCase("")) {
              images = data.getString("imageName");
            } else {
              images += "," + data.getString("imageName");
            }
          }
        }
        campaignData.put("images", images);

        campaignData.put("contact", mobileInput.getEditText().getText().toString());

        campaignData.put("category", category.getId());

        campaignData.put("bookCategory", categoryInput.getEditText().getText().toString());

        campaignData.put("bookPublisher", publisherInput.getEditText().getText().toString());

        campaignData.put("bookIsbn", isbnInput.getEditText().getText().toString());

        campaignData.put("bookLanguage", languageInput.getEditText().getText().toString());

        campaignData.put("bookYear", yearInput.getEditText().getText().toString());

        campaignData.put("bookAuthors", authorsInput.getEditText().getText().toString());

        campaignData.put("bookCoverType", coverTypeInput.getEditText().getText().toString());

        campaignData.put("bookPrice", priceInput.getEditText().getText().toString());

        campaignData.put("bookTitle", bookTitleInput.getEditText().getText().toString());

      } catch (Exception e) {

      }

      paymentActivity.putExtra("DATA", campaignData.toString());
      paymentActivity.putExtra("CATEGORY", category);
      startActivity(paymentActivity);
    });
    cancelButton.setOnClickListener(view -> setPaymentVisible(false));

    selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
    shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
    selfieImageLayout = findViewById(R.id.llIVSelfie);


    selfieImageView = findViewById(R.id.ivSelfie);

    nextButton = findViewById(R.id.btnNext);

    drawerView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);

    drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
    replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

    setupNavigationDrawer(drawerView, drawerLayout);

    hideKeyboardFromFocus(this);


    // Sets pickTarget 3 so the next image result fills the selfie slot. The guide dialog cannot be
    // dismissed by tapping outside it; it must be answered through its own buttons.
    selfieUploadLayout.setOnClickListener(view -> {
      pickTarget = 3;
      hideKeyboardFromFocus(ClassifiedsPostNewClassifiedBooksActivity.this);
      FragmentManager fragmentManager = getSupportFragmentManager();
      DialogFragment newFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
      newFragment.setCancelable(false);
      newFragment.show(fragmentManager, "loanImageGuideDialogFragment");
    });

    shopImageUploadLayout.setOnClickListener(view -> {
      pickTarget = 4;
      hideKeyboardFromFocus(ClassifiedsPostNewClassifiedBooksActivity.this);
      com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBooksActivity.this)
          .compress(1024)
          .maxResultSize(1080, 1080)
          .start(102);
    });


    // The confirmation dialog's response comes back through onRejected with method 101.
    nextButton.setOnClickListener(view -> showConfirmationDialog(getString(R.string.are_you_sure_the_details_are_correct), 101, null));


    setPaymentVisible(false);
    setKeyboardVisibilityListener(this);
    setupFieldListeners();


    // Prefills the stored mobile number. The spacing watcher attached in setupFieldListeners
    // formats it as it is set.
    mobileInput.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

    updateSubmitButton();


    // Without this extra, category stays null, and the later category.getId() calls throw inside
    // their try blocks.
    if (getIntent().hasExtra("DATA")) {
      category = (Category) getIntent().getSerializableExtra("DATA");

      if (selectedLanguage == 16) {
        categoryField.getEditText().setText(category.getNameSi());
      } else if (selectedLanguage == 17) {
        categoryField.getEditText().setText(category.getNameTa());
      } else {
        categoryField.getEditText().setText(category.getNameEn());
      }
    }

  }

  /**
   * Each success appends the value of event.getImageName() to uploadedImageNames; for example, "x1" and then
   * "x2" give "x1,x2". When uploadedCount reaches imageList.size(), the post is submitted;
   * otherwise the next path from imageNames is uploaded. A failure stops the chain with a
   * snackbar, and a new attempt restarts from index 0 because loadUploadedImages resets the
   * counters.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {

    if (event.getStatus() == null || !event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
      hideLoading();
      showSnackbar(priceInput, getResources().getString(R.string.image_upload_failed));
    } else {
      uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? event.getImageName() : uploadedImageNames + "," + event.getImageName();
      uploadedCount++;
      uploadIndex++;
      if (imageList.size() == uploadedCount) {
        submitPost();
      } else {
        uploadImage(imageNames.get(uploadIndex));
      }
    }
  }

  /**
   * Puts one marker at a fixed coordinate and centres the camera on it.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    LatLng sydney = new LatLng(-33.852, 151.211);
    googleMap.addMarker(new MarkerOptions().position(sydney)
        .title("Marker in Sydney"));
    googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
  }

  /**
   * Ends the posting flow. On success the result screen opens. On failure, a message from getMessage() is
   * shown unless it is empty or the literal text "null"; otherwise the default error message is
   * used.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult result) {
    hideLoading();
    if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
      openPaymentResult(true, "", "", "", false, null);
    } else {
      if (result.getMessage() != null && !result.getMessage().equalsIgnoreCase("") && !result.getMessage().equalsIgnoreCase("null")) {
        showErrorDialog(this, null, result.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
      } else {
        showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
      }
    }
  }


  /**
   * Request 9 needs every requested permission held; request 10 checks only the first grant
   * result. On a grant, checkStoragePermissions runs again, so the
   * source dialog opens only once every required permission is held. On a denial where no
   * rationale is due, meaning the user chose not to be asked again, a dialog offers the system
   * Settings screen with request code 19.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 9: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
          checkStoragePermissions();
        } else {
          if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
            // The permission can still be requested again; nothing to show.
          } else {
            String headingData = getString(R.string.permission_required);
            String messageData = getString(R.string.camera_permissions);
            String okCall = getString(R.string.go_to_settings);
            String cancelCall = getString(R.string.cancel);
            DialogCallback callbackData = new DialogCallback() {
              @Override
              public void onPositiveClick() {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
              }

              @Override
              public void onNegativeClick() {
              }
            };
            showErrorDialog(this, headingData, messageData, okCall, cancelCall, callbackData, false, 0, false, 0L, false);
          }
        }
        break;
      }
      case 10:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          checkStoragePermissions();
        } else {
          if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
            // The permission can still be requested again; nothing to show.
          } else {
            String headingData = getString(R.string.permission_required);
            String messageData = getString(R.string.allow_gallery);
            String okCall = getString(R.string.go_to_settings);
            String cancelCall = getString(R.string.cancel);
            DialogCallback callbackData = new DialogCallback() {
              @Override
              public void onPositiveClick() {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
              }

              @Override
              public void onNegativeClick() {
              }
            };
            showErrorDialog(this, headingData, messageData, okCall, cancelCall, callbackData, false, 0, false, 0L, false);
          }
        }
        break;
    }
  }

  /**
   * Pairs with onStop, so the subscriber methods receive events only while the screen is started;
   * any failure to register is swallowed.
   */
  @Override
  public void onStart() {
    super.onStart();
    try {
      EventBus.getDefault().register(this);
    } catch (Throwable e) {

    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);

  }

  @Override
  public void onKeyboardVisibilityChanged(boolean visible) {
    updateSubmitButton();
  }

  /**
   * Chooses the permission set that checkStoragePermissions requests; it is set by
   * requestGalleryPermission and requestCameraPermission.
   */
  private int permissionSource;

  /**
   * The dialog cannot be dismissed with the back button or by tapping outside it. Positive runs
   * the callback before cancelling the dialog, and negative cancels first and then runs the
   * callback. The builder and dialog are kept in fields, so each call replaces the previous ones.
   */
  protected void showPermissionDialog(
      Context context,
      String title,
      String message,
      String okCall,
      ConfirmListener callback
  ) {
    // Build the alert dialog
    dialogBuilder = new AlertDialog.Builder(context);
    if (title != null) {
      dialogBuilder.setTitle(title);
    }
    dialogBuilder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(okCall, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogData, int id) {
            callback.onConfirm();
            dialogData.cancel();
          }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogData, int id) {
            dialogData.cancel();
            callback.onCancel();
          }
        });

    alertDialog = dialogBuilder.create();

    // Display dialog
    alertDialog.show();
  }

  @Override
  public void onPasswordCancelled(Boolean remember) {

  }

  /**
   * A password entered in the app's own dialog goes straight into the upload chain, the same as a
   * confirmed device credential.
   */
  @Override
  public void onPasswordEntered(String password, Boolean remember) {
    pendingAction = password;
    loadUploadedImages();
  }

  @Override
  public void onGallerySelected() {
    requestCameraPermission();
  }

  @Override
  public void onCameraSelected() {
    requestGalleryPermission();
  }

  @Override
  public void onDrawerClicked() {
    drawerLayout.openDrawer(Gravity.RIGHT);
  }

  /**
   * Checks only the branch for the given layout and returns true for any layout without a branch.
   * An empty field clears its error display but still returns false, so required fields block
   * submission without showing a message. Only non-empty invalid input gets error text.
   */
  private boolean validateInput(TextInputLayout inputLayout) {

    if (!bankWatcherAdded) {
    bankWatcherAdded = true;
    bankInput.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        int textLength = bankInput.getEditText().getText().toString().length();

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    }

    // The price passes whenever it is non-empty. Its error display is always cleared, and an empty
    // price returns false.
    if (inputLayout == priceInput) {
      int textLength = 0;
      if (!priceInput.getEditText().getText().toString().equalsIgnoreCase("")) {
        textLength = priceInput.getEditText().getText().toString().length();
      }

      if (inputLayout.getEditText().getText().length() > 0) {

        if (priceInput.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, priceErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, null, priceErrorLayout, this);
        }
      } else {
        CryptoUtils.showFieldError(inputLayout, null, priceErrorLayout, this);

        return false;
      }


    }

    // A case-insensitive match against cityList replaces the text with the stored name and closes
    // the dropdown. An empty bank field clears the error and falls through, ending up true.
    if (inputLayout == bankInput) {
      if (inputLayout.getEditText().getText().toString().length() > 0) {
        boolean available = false;
        for (Banner city : cityList) {
          if (inputLayout.getEditText().getText().toString().equalsIgnoreCase(city.getName())
          ) {
            available = true;
            selectedBank = city;

            inputLayout.getEditText().setText(selectedBank.getName());
            ((AutoCompleteTextView) bankInput.getEditText()).dismissDropDown();
            break;
          }
        }
        if (available) {
          CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, this);
          return true;
        } else {
          CryptoUtils.showFieldError(inputLayout, getResources().getString(R.string.invalid_city), bankErrorLayout, this);
          return false;
        }
      } else {
        CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, this);
      }
    }


    // Spaces added by the formatter are removed before the mobile number check.
    if (inputLayout == mobileInput) {
      if (!CryptoUtils.isValidMobileNumber(inputLayout.getEditText().getText().toString().replace(" ", ""))) {
        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
          return false;
        }
      } else {
        CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, this);

      }
    }
    if (inputLayout == titleInput) {
      // Accepts 4 to 99 characters. For example, "abc" (3 characters) shows invalid_title, while
      // "abcd" passes.
      if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
        CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_title), titleErrorLayout, this);
          return false;
        }

      }

    }
    if (inputLayout == bookTitleInput) {
      if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
        CryptoUtils.showFieldError(inputLayout, null, bookTitleErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, bookTitleErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_book_tittle), bookTitleErrorLayout, this);
          return false;
        }

      }
    }
    if (inputLayout == coverTypeInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, coverTypeErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, coverTypeErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_authors), coverTypeErrorLayout, this);
          return false;
        }

      }
    }
    if (inputLayout == authorsInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, authorsErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, authorsErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_authors), authorsErrorLayout, this);
          return false;
        }

      }
    }
    if (inputLayout == conditionInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), conditionErrorLayout, this);
          return false;
        }

      }
    }


    if (inputLayout == yearInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, yearErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, yearErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_year), yearErrorLayout, this);
          return false;
        }

      }
    }
    if (inputLayout == languageInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, languageErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, languageErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_language), languageErrorLayout, this);
          return false;
        }

      }
    }  if (inputLayout == isbnInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, isbnErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, isbnErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_isbn), isbnErrorLayout, this);
          return false;
        }

      }
    }  if (inputLayout == publisherInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, publisherErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, publisherErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), publisherErrorLayout, this);
          return false;
        }

      }
    }  if (inputLayout == categoryInput) {
      if (inputLayout.getEditText().getText().length() > 0) {
        CryptoUtils.showFieldError(inputLayout, null, categoryErrorLayout, this);
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, categoryErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), categoryErrorLayout, this);
          return false;
        }

      }
    }
    // The description needs more than 3 characters and has no upper limit.
    if (inputLayout == descriptionInput) {
      if (inputLayout.getEditText().getText().length() > 3) {
        CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
      } else {


        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_description), descriptionErrorLayout, this);
          return false;
        }


      }


    }

    // Email and NIC are checked for format only when non-empty; an empty value clears the error
    // and returns false.
    if (inputLayout == emailInput) {

      if (inputLayout.getEditText().getText().length() > 0) {
        if (!CryptoUtils.isValidEmail(inputLayout.getEditText().getText().toString())) {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
        }
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);

        }
      }

    }
    if (inputLayout == nicInput) {

      if (inputLayout.getEditText().getText().length() > 0) {
        if (!CryptoUtils.isValidNic(inputLayout.getEditText().getText().toString())) {
          CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
        }
      } else {

        if (inputLayout.getEditText().getText().length() == 0) {
          CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
          return false;
        } else {
          CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);

        }
      }

    }
    return true;
  }

  /**
   * Only title, description, price, mobile, publisher, ISBN, language, authors, cover type and
   * book title decide the result. Email, NIC and condition are validated just to refresh their
   * error displays, and year and category are not checked here at all.
   */
  private boolean isFormValid() {
    boolean enableButton = false;


    validateInput(emailInput);
    boolean isTitleValid = validateInput(titleInput);
    validateInput(nicInput);
    boolean isDescriptionValid = validateInput(descriptionInput);
    boolean isMobileValid = validateInput(mobileInput);

    validateInput(conditionInput);

    boolean isPriceValid = validateInput(priceInput);

    boolean isPublisherValid = validateInput(publisherInput);
    boolean isISBNValid = validateInput(isbnInput);
    boolean isLanguageValid = validateInput(languageInput);
    boolean isAuthorValid = validateInput(authorsInput);
    boolean isBookCoverTypeValid = validateInput(coverTypeInput);
    boolean isBookTitleValid = validateInput(bookTitleInput);

    if (
        isTitleValid &&
            isDescriptionValid &&

            isPriceValid &&
            isMobileValid &&
            isPublisherValid &&
            isISBNValid &&
            isLanguageValid &&
            isAuthorValid &&
            isBookCoverTypeValid &&
            isBookTitleValid
    ) {
      enableButton = true;
    }
    return enableButton;
  }

  /**
   * monthOfYear from the picker starts at 0, hence the +1. Month and day are zero-padded; for
   * example, month index 2 and day 5 give "03" and "05".
   */
  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    String monthNum = "";
    monthOfYear = monthOfYear + 1;

    if (monthOfYear < 10) {
      monthNum = "0" + monthOfYear;
    } else {
      monthNum += "" + monthOfYear;
    }

    String dateNum = "";
    if (dayOfMonth < 10) {
      dateNum = "0" + dayOfMonth;
    } else {
      dateNum += "" + dayOfMonth;
    }

    selectedDate = year + "-" + monthNum + "-" + dateNum;
    updateSubmitButton();
  }

  /**
   * The MediaStore title is the stored mobile number, a dash, and the current time in
   * milliseconds, so repeated saves get distinct titles. The returned URI is parsed from the
   * string that insertImage gives back.
   */
  public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null));
  }

  /**
   * The result comes back under pickVideoRequestCode and is copied into app storage by
   * getPathFromUri.
   */
  public void pickVideoFromGallery() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, pickVideoRequestCode);
  }

  private void recordVideo() {
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    startActivityForResult(takeVideoIntent, videoRequestCode);
  }

  static {
    TAG = ClassifiedsPostNewClassifiedBooksActivity.class.getSimpleName();
  }
}

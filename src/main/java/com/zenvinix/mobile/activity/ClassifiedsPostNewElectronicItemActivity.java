/*
 * Collects a classified listing for an electronic item and sends it either to a paid posting
 * screen or, when a free post is available, uploads its images and submits it directly. The title,
 * description, price, brand, model and contact fields are checked by validateInput;
 * updateSubmitState uses those checks, plus the ticked terms checkbox and a non-empty shopImagePath,
 * to enable the Next button.
 * Images chosen through ImagePicker are stored as JSONObjects in imageObjects and shown in a
 * ViewPager. A placeholder entry keeps the pager non-empty until the first real image arrives.
 * After the user confirms, a security check (app password or device credential) starts a chain of
 * upload jobs, one image at a time, driven by EventBus events. The last upload triggers
 * ClassifiedPostJob, which is why the activity registers with EventBus in onStart and unregisters
 * in onStop.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ImagePagerAdapter;
import listeners.ConfirmListener;
import listeners.DialogCallback;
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
import app.callback.DrawerNotificationItem;
import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;
import app.banner.Banner;
import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;
import app.model3.Member;
import app.model2.Category;
import app.text.SpacingTextWatcher;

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
import android.view.Gravity;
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
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.dhaval2404.imagepicker.ImagePicker;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The activity implements the callback interfaces of the dialogs, pickers and drawer it opens, so
 * their results come back here as method calls. imageTarget records which slot the next picked
 * image fills. Values 1 to 3 select firstImagePath, secondImagePath or thirdImagePath, and value 4
 * appends to the image list.
 */
public class ClassifiedsPostNewElectronicItemActivity extends BaseActivity implements
        OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        ConfirmationDialog.ConfirmationListener {

    private static final java.lang.String TAG = "ClassifiedsPostNewElectronicItemActivity";
    /**
     * All of these layouts are bound in onCreate. validateInput tells them apart by reference
     * identity, so they must be assigned before any focus, editor or keyboard callback can run a
     * validation.
     */
    private TextInputLayout categoryLayout, amountLayout, bankLayout, mobileLayout, titleLayout, descriptionLayout, emailLayout, nicLayout, brandLayout, modelLayout;
    private AppCompatImageView selfieImageView, shopImageView;
    private CustomFontTextView addSinhalaText, addTamilText;
    private AppCompatCheckBox termsCheckBox;
    private CustomFontButton nextButton, confirmButton, cancelButton;
    /**
     * Set only from the Serializable "DATA" extra in onCreate, so it stays null when that extra is
     * absent. Both JSON builders read it inside try blocks: a null category ends the object early,
     * and every key after "category" is then missing.
     */
    private Category category;
    private RelativeLayout selfieUploadLayout, shopImageUploadLayout, loadingLayout;
    private LinearLayout selfieImageLayout, selfieMainLayout,
            amountErrorLayout,
            titleErrorLayout,
            errorLayout1_1,
            modelErrorLayout,
            sinhalaTitleLayout,
            modelNameErrorLayout,
            errorLayout1_2,
            tamilTitleLayout,
            descriptionErrorLayout,
            nicErrorLayout,
            mobileErrorLayout,
            emailErrorLayout,
            bankErrorLayout;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    /**
     * pickerMode is 1 for the camera flow and 2 for the gallery flow, and requestImagePermissions
     * reads it to choose which permissions to demand. imageTarget is set by the click listeners
     * just before a picker is launched, so it must still hold that value when onActivityResult
     * runs.
     */
    private int pickerMode, imageTarget = 0;
    private int selectedLanguage = 0;
    /**
     * Counts the successful uploads in the current chain. onLoanImageUploadWebJobCompletedEvent
     * compares it with imageObjects.size() to decide when to submit the post.
     */
    private int uploadedImageCount;
    private String firstImagePath = "";
    private String secondImagePath = "";
    /**
     * A non-empty value is one of the conditions for enabling Next. It is set only when a
     * request-102 picker result arrives while imageTarget is 4.
     */
    private String shopImagePath = "";
    /**
     * Snapshot of local image paths, split on commas by uploadAllImages. uploadIndex points to the
     * entry that is uploaded next.
     */
    private List<String> imageNameList;

    private final double defaultAmount = 1;
    private final double defaultFee = 0;
    private final double defaultTax = 0;
    private final int defaultCount = 0;
    private String thirdImagePath;
    /**
     * Starts as the localized "other" string in onCreate. onDateSet replaces it with a dd-MM-yyyy
     * value.
     */
    private String selectedDate = "";
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView notificationView;
    private CustomFontTextView expiryText;
    private ViewPager previewViewPager;
    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter imageSliderAdapter;
    private ScrollView scrollView;
    private LinearLayout addImageLayout;
    /**
     * Position in imageNameList of the image being uploaded. It is reset to 0 when a chain starts
     * and advanced after each successful upload event.
     */
    private int uploadIndex = 0;

    private final int videoCaptureRequest = 401;
    /**
     * Request codes for recording a video and picking one from the gallery. Either result copies
     * the file into videoPath.
     */
    private final int pickVideoRequest = 402;
    private String enteredPassword = "";
    private String videoPath = "";
    /**
     * Comma-joined names returned by the server, one per upload event in order. They are passed to
     * ClassifiedPostJob once every image has uploaded.
     */
    private String uploadedImageNames = "";
    private String uploadedVideoURI = "";
    private String locationLatitude;
    private String locationLongitude;
    /**
     * The bank field's text is matched against these names, ignoring case, to set selectedCity.
     */
    private ArrayList<Banner> cities = new ArrayList<>();
    private boolean bankWatcherAdded = false;
    private Banner selectedCity;
    /**
     * Each entry with an "imageName" key holds the local path of a picked image. An entry without
     * that key is the placeholder that resetImageList adds so the pager still has a page. The
     * upload chain, the payment JSON and the pager all read this one list.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    private List<String> pendingImageList = new ArrayList<>();
    private List<String> pendingVideoList = new ArrayList<>();

    /**
     * Puts a placeholder into the image list and hides the add-image button, so the pager shows an
     * empty slot instead of nothing. It runs in onCreate and again whenever the last real image is
     * removed.
     */
    private void resetImageList() {
        addImageLayout.setVisibility(View.GONE);
        imageObjects.add(new JSONObject());
        // Setting the adapter again makes the ViewPager drop its current pages and rebuild them
        // from the adapter. This way the new placeholder appears even if an old page was cached.
        previewViewPager.invalidate();
        previewViewPager.setAdapter(imageSliderAdapter);
        imageSliderAdapter.notifyDataSetChanged();
    }

    /**
     * Called by LoanImageGuideDialog once the user reads the selfie guide. It opens ImagePicker
     * with a square crop, compression to about 1024 KB and a 1080×1080 limit, under request code
     * 102. In onActivityResult only imageTarget 4 adds a 102 result to the image list, and this
     * flow runs with imageTarget 3.
     */
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(this)
                .compress(1024)
                .cropSquare()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    /**
     * Chooses one of three gates before uploading. If the app password option is set (preference
     * value 1), EnterPasswordDialogFragment appears, and onPasswordEntered starts the upload.
     * Otherwise, if a device lock is set, the system credential screen returns through
     * onActivityResult under SECURITY_CONFIRM_REQUEST. With neither, nothing is uploaded.
     */
    private void checkDeviceSecurity() {

        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager,
                    "enter_acount_password_dialog_fragment");
        } else {//First check if device security is not turned ON.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure())
                startActivityForResult(keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation)), AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            else {
                // With no device lock, a pending flag queues removal of all stored payment methods
                // before the "device security is mandatory" dialog appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(ClassifiedsPostNewElectronicItemActivity.this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Starts the upload chain by sending only the first image. Each success event then uploads the
     * next one, so the images go to the server strictly one at a time and in list order. Any
     * exception while building the list is swallowed, and in that case no job is queued.
     */
    private void uploadAllImages() {

        // All counters are cleared first, so a retry after a failed upload starts again from the
        // first image.
        uploadedImageNames = "";
        try {
            uploadedImageCount = 0;
            uploadIndex = 0;
            String imageString = "";
            // Placeholders lack "imageName" and are skipped. For two real images "a.jpg" and
            // "b.jpg" this builds "a.jpg,b.jpg", which splits back into a two-entry list.
            for (int i = 0; i < imageObjects.size(); i++) {
                JSONObject jsonObject = imageObjects.get(i);
                if (jsonObject.has("imageName")) {
                    if (imageString.equalsIgnoreCase("")) {
                        imageString = jsonObject.getString("imageName");
                    } else {
                        imageString = imageString + "," + jsonObject.getString("imageName");
                    }
                }
            }
            // Arrays.asList gives a fixed-size list that is only indexed by uploadIndex and never
            // changed.
            imageNameList = Arrays.asList(imageString.split(","));
            uploadImage(imageNameList.get(uploadIndex));
        } catch (Exception e) {
        }
    }

    /**
     * For imageTarget 1 to 3, it resolves the stored URI to a file path, decodes the image, turns
     * it upright using its EXIF orientation, and writes it back over the same file as a JPEG at
     * quality 40. It then stores that file's plain path in the matching path field and rechecks
     * the Next button.
     */
    private void processCameraImage(final Intent data) {
        Bitmap thumbnail = null;

        String picturePath = "";

        // The image location comes from the path field already stored for the target slot, not
        // from the Intent data.
        if (imageTarget == 1) {
            String imageUri = firstImagePath;
            Uri uri = Uri.parse(imageUri);
            picturePath = getRealPathFromUri(uri);
        } else if (imageTarget == 2) {
            String imageUri = secondImagePath;
            Uri uri = Uri.parse(imageUri);
            picturePath = getRealPathFromUri(uri);
        } else if (imageTarget == 3) {
            String imageUri = thirdImagePath;
            Uri uri = Uri.parse(imageUri);
            picturePath = getRealPathFromUri(uri);
        }

        final String filePath = picturePath;
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        int inSampleSize = Math.min(o.outWidth, o.outHeight);

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = inSampleSize;

        o.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, o);
        ExifInterface exif = null;

        // Read EXIF Data
        try {
            // getThumbnail returns null when the EXIF block has no thumbnail. The array access
            // then throws, the catch swallows it, and thumbnail stays null, which later keeps
            // the selfie checkmark hidden.
            exif = new ExifInterface(picturePath);
            byte[] imageData = exif.getThumbnail();
            thumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
        }
        ExifInterface orientationExif = null;
        // If the file's EXIF data cannot be opened, the method returns before changing any path
        // field, so the slot keeps its previous value.
        try {
            orientationExif = new ExifInterface(picturePath);
        } catch (Exception e) {
            return;
        }

        // EXIF orientation 3 means the picture is upside down (rotate 180°), 6 means rotate 90°
        // clockwise, and 8 means rotate 270°. Any other value, including the default 0, leaves the
        // bitmap as decoded.
        int orientation = orientationExif.getAttributeInt(
                "Orientation", 0);

        // Rotate Bitmap
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            bitmap = rotateBitmap(bitmap, 180);
            thumbnail = rotateBitmap(thumbnail, 180);

        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            bitmap = rotateBitmap(bitmap, 90);
            thumbnail = rotateBitmap(thumbnail, 90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            bitmap = rotateBitmap(bitmap, 270);
            thumbnail = rotateBitmap(thumbnail, 270);
        }

        Uri tempUri = saveBitmapToGallery(getApplicationContext(), bitmap);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The upright bitmap is compressed into memory first and then written over the original
        // file below. The file on disk therefore ends up rotated and recompressed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        File destination = new File(filePath);
        bytes.toByteArray();
        String encodedImage = Base64.encodeToString(bytes.toByteArray(), 0);


        try {
            // createNewFile does nothing if the file already exists. The FileOutputStream then
            // truncates it before the new bytes are written.
            destination.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(destination);
            outputStream.write(bytes.toByteArray());
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // getPath() of a file URI is a plain filesystem path, so the stored values are paths, not
        // content URIs.
        tempUri = Uri.fromFile(destination);
        if (imageTarget == 1) {
            firstImagePath = Uri.parse(tempUri.getPath()).toString();
        } else if (imageTarget == 2) {
            secondImagePath = Uri.parse(tempUri.getPath()).toString();
        } else if (imageTarget == 3) {
            if (thumbnail != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            thirdImagePath = Uri.parse(tempUri.getPath()).toString();
        }

        updateSubmitState();
    }

    /**
     * Handles a gallery pick. It resolves the content URI to a file path and decodes a smaller
     * copy to store in the shared image store. Like the camera branch, it then records the
     * original file's path in the slot chosen by imageTarget.
     */
    private void processGalleryImage(final Intent data) {
        String filePath = FilePathUtils.getFilePath(this, data.getData());

        Uri tempUri = Uri.fromFile(new File(filePath));
        tempUri.getPath();
        // Decode image size
        final BitmapFactory.Options o = new BitmapFactory.Options();
        // A decode with inJustDecodeBounds only fills outWidth and outHeight, so the size can be
        // measured without allocating pixel memory.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

        final int REQUIRED_SIZE = 200;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Doubles the sample size while both halved dimensions stay at or above 200 pixels. For a
        // 1600×1200 image: scale 1 gives 800×600, so it becomes 2; scale 2 gives 400×300, so it
        // becomes 4; scale 4 gives 200×150, and 150 < 200 ends the loop. The decode then runs at
        // scale 4, about 400×300. An image already under 400 pixels on a side keeps scale 1.
        while (true) {
            if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                break;
            }
            scale *= 2;
        }

        // Decode with inSampleSize
        o.inSampleSize = scale;
        o.inJustDecodeBounds = false;

        Bitmap photo = BitmapFactory.decodeFile(filePath, o);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        int byteCount = byteArray.length;
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        // The downsampled bitmap is stored in the shared image store under a fixed title. The slot
        // still records the path of the full-size source file.
        String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), photo, "r2x", null);

        if (imageTarget == 1) {
            firstImagePath = Uri.parse(tempUri.getPath()).toString();
        } else if (imageTarget == 2) {
            secondImagePath = Uri.parse(tempUri.getPath()).toString();
        } else if (imageTarget == 3) {
            thirdImagePath = Uri.parse(tempUri.getPath()).toString();
        }

        updateSubmitState();

    }

    /**
     * Swaps the fragment in the container inside a transaction. Only when the flag is true is it
     * added to the back stack, with the tag as the entry's name. Exceptions from
     * commit, such as committing after the state is saved, are printed rather than thrown.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the placeholder entries before a real image is added, then shows the add-image
     * button again so more images can be picked. Iterator.remove lets entries be dropped while the
     * list is being walked, without a ConcurrentModificationException. If the list is already
     * empty, a placeholder is put back instead.
     */
    private void removeEmptyImages() {
        if (imageObjects.size() > 0) {
            Iterator<JSONObject> iterator = imageObjects.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            resetImageList();
        }
    }
    /**
     * Next is enabled only when all six fields pass, the terms box is ticked and at least one image
     * has set shopImagePath.
     * Each call runs every field check, so error labels refresh as a side effect.
     */
    private void updateSubmitState() {
        if (isFormValid() && termsCheckBox.isChecked() && shopImagePath.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Each check is stored in its own variable before the results are combined. This makes all six
     * validations run even when an earlier one fails, so every field's error label stays current.
     * Email and NIC are not part of this gate.
     */
    private boolean isFormValid() {
        boolean title = validateInput(titleLayout);
        boolean description = validateInput(descriptionLayout);
        boolean mobile = validateInput(mobileLayout);
        boolean price = validateInput(amountLayout);
        boolean brandName = validateInput(brandLayout);
        boolean modelName = validateInput(modelLayout);
        return title && description  && price && mobile && brandName && modelName ? true : false;
    }



    /**
     * Wires up field behaviour. The mobile field gets digit spacing and a length cap. Each field
     * re-validates when its focus changes, and re-checks the Next button when the keyboard's Done
     * action fires.
     */
    private void setupInputListeners() {
        // Spaces are inserted at positions 3 and 6, matching the "xxx xxx xxxx" hint. The
        // 12-character cap fits ten digits plus two spaces.
        mobileLayout.getEditText().addTextChangedListener(
                new SpacingTextWatcher(mobileLayout.getEditText(), " ", 3, 6));
        mobileLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileLayout.getEditText().setHint("xxx xxx xxxx");
        mobileLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER,
                new InputFilter.LengthFilter(12)});

        // The focus flag is ignored, so the field is validated both when it gains focus and when
        // it loses it.
        brandLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(brandLayout);
            }
        });

        modelLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(modelLayout);
            }
        });

        mobileLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(mobileLayout);
            }
        });

        titleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(titleLayout);
            }
        });

        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(descriptionLayout);
            }
        });

        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(emailLayout);
            }
        });

        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(nicLayout);
            }
        });

        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateInput(amountLayout);
            }
        });

        // Returning false leaves the action unconsumed, so the IME's default Done handling still
        // runs after the state check.
        modelLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        brandLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        mobileLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        titleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitState();
                }
                return false;
            }
        });


    }

    /**
     * Shows or hides the confirmation panel. While it is visible, the Next button is hidden so it
     * cannot be pressed twice. scrollToDescendant exists only from API 29, so older devices just
     * show the panel without scrolling to it.
     */
    private void setDeleteAccountVisible(boolean visible) {
        if (visible) {
            loadingLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                scrollView.scrollToDescendant(loadingLayout);
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates one field, chosen by reference identity. An empty field returns false and shows no
     * message, so a fresh form is not covered in red while Next stays disabled. A non-empty but
     * invalid field returns false with a message. Fields without a rule fall through to true.
     */
    private boolean validateInput(TextInputLayout inputLayout) {
        if (!bankWatcherAdded) {
        bankWatcherAdded = true;
        bankLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int stringLength = bankLayout.getEditText().getText().toString().length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        }

        // Price only needs to be non-empty. When it is, the error is cleared and execution falls
        // through to the final true, because this block is not part of the else-if chain below.
        if (inputLayout == amountLayout) {
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                String amountValue = amountLayout.getEditText().getText().toString();
            }

            if (inputLayout.getEditText().getText().length() <= 0) {
                CryptoUtils.showFieldError(inputLayout,
                        null, amountErrorLayout, this);
                return false;
            }
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout,
                        null, amountErrorLayout, this);
                return false;
            }
            CryptoUtils.showFieldError(inputLayout,
                    null, amountErrorLayout, this);
        }

        // Bank text counts as valid only when it equals one of the city names, ignoring case. A
        // match also records selectedCity and rewrites the text in that entry's exact spelling.
        // Empty text clears the error and falls through to true.
        if (inputLayout == bankLayout) {
            if (inputLayout.getEditText().getText().toString().length() > 0) {
                for (Banner item : cities) {
                    if (inputLayout.getEditText().getText().toString().equalsIgnoreCase(item.getName())) {
                        selectedCity = item;
                        inputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(inputLayout,
                                null, bankErrorLayout, this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(inputLayout,
                        getResources().getString(R.string.invalid_city), bankErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout,
                        null, bankErrorLayout, this);
            }
        }

        // Spaces added by SpacingTextWatcher are removed before the number is checked, so "xxx xxx
        // xxxx" is tested as ten digits.
        if (inputLayout == mobileLayout) {
            String mobile = inputLayout.getEditText().getText().toString();
            mobile = mobile.replace(" ", "");
            if (CryptoUtils.isValidMobileNumber(mobile)) {
                CryptoUtils.showFieldError(inputLayout,
                        null, mobileErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, mobileErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout,
                            getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                    return false;
                }
            }
        } else if (inputLayout == titleLayout) {
            // Title must be 4 to 99 characters. "abc" fails with the invalid-title message; a
            // 4-character title passes.
            if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(inputLayout,
                        null, titleErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, titleErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        getString(R.string.invalid_title), titleErrorLayout, this);
                return false;
            }
        } else if (inputLayout == descriptionLayout) {
            // Description needs at least 4 characters, with no upper limit here.
            if (inputLayout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(inputLayout,
                        null, descriptionErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, descriptionErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        getString(R.string.invalid_description), descriptionErrorLayout, this);
                return false;
            }
        }else if (inputLayout == modelLayout) {
            // Model and brand only need to be non-empty. The empty case returns before the message
            // line can run, so an empty field gets no error text.
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout,
                        null, modelErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, modelErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        getString(R.string.invalid_model), modelErrorLayout, this);
                return false;
            }
        } else if (inputLayout == brandLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout,
                        null, modelNameErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, modelNameErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        getString(R.string.invalid_model), modelNameErrorLayout, this);
                return false;
            }
        }

        // Email is mandatory when checked: empty returns false without a message, and non-empty
        // text must pass isValidEmail.
        if (inputLayout == emailLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidEmail(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, emailErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout,
                            getString(R.string.invalid_email), emailErrorLayout, this);
                    return false;
                }
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, emailErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        null, emailErrorLayout, this);
            }
        }

        // NIC follows the same pattern as email but uses isValidNic.
        if (inputLayout == nicLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidNic(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, nicErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout,
                            getString(R.string.invalid_nic), nicErrorLayout, this);
                    return false;
                }
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout,
                            null, nicErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout,
                        null, nicErrorLayout, this);
            }
        }
        return true;
    }


    /**
     * Both entry points record the mode before the shared permission flow runs.
     * onRequestPermissionsResult re-enters that flow and reads the mode again.
     */
    public void requestCameraPermissions() {
        pickerMode = 1;
        requestImagePermissions();
    }

    public void requestGalleryPermissions() {
        pickerMode = 2;
        requestImagePermissions();
    }

    /**
     * When every needed permission is held, the video source chooser opens. If Android says a
     * rationale should be shown, a dialog offers the app settings. Otherwise the system prompt
     * opens under request 9 (camera mode) or 10 (gallery mode). Camera mode needs camera and both
     * storage permissions; any other mode needs only the two storage permissions.
     */
    private void requestImagePermissions() {
        String title;
        String content;
        String okButton;
        ConfirmListener listener;

        if (pickerMode == 1) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            if (PermissionUtils.hasPermissions(this, permissions)) {
                startVideoCaptureFromMenu();
                return;
            }

            // The rationale check is true when the user has denied a permission before without
            // choosing "don't ask again". In that case the system prompt is skipped and the user
            // is sent toward settings.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {


                Boolean camera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                Boolean storage = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Boolean readStorage = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                title = getString(R.string.permission_required);
                content = getString(R.string.allow_both_permisions);
                okButton = getString(R.string.go_to_settings);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
            } else {
                PermissionUtils.requestPermissions(this, permissions,
                        9);
                return;
            }
        } else {
            if (PermissionUtils.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startVideoCaptureFromMenu();
                return;
            }

            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                title = getString(R.string.permission_required);
                content = getString(R.string.allow_gallery);
                okButton = getString(R.string.go_to_settings);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
            } else {
                PermissionUtils.requestPermissions(this, permissions,
                        10);
                return;
            }
        }

        // Only the rationale branches reach this line; every other path has already returned. That
        // is why title, content, okButton and listener are always assigned here.
        showPermissionDialog(ClassifiedsPostNewElectronicItemActivity.this, title,
                content, okButton, listener);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * The source chooser's callbacks go into the permission flow, which opens the next screen only
     * after access is granted.
     */
    @Override
    public void onGallerySelected() {
        requestGalleryPermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermissions();
    }

    /**
     * Re-checks Next whenever the soft keyboard shows or hides, which catches edits finished
     * without the Done key.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateSubmitState();
    }

    /**
     * The request-code checks run as separate if chains, not as one switch, so a result can pass
     * through more than one block. The state check at the end always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A successful device-credential check goes straight into the upload chain. A cancelled or
        // failed check leaves everything as it was.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadAllImages();
            }
        } else if (requestCode == pickVideoRequest || requestCode == videoCaptureRequest) {
            if (data != null) {
                videoPath = copyContentUriToFile(this, data.getData());
            }
            updateSubmitState();

        }


        // Handles ImagePicker results; every picker launch in this activity uses request code 102.
        // Content URIs are copied into the app's files directory, and other URIs are resolved to a
        // path.
        if (requestCode == 101 || requestCode == 102 && resultCode == RESULT_OK) {
            String imagePath;
            final Uri uri = data.getData();
            if (uri.toString().contains("content://")) {
                imagePath = copyContentUriToFile(this, uri);
            } else {
                imagePath = FilePathUtils.getFilePath(this, uri);
            }
            // For imageTarget 4 the image is appended after any placeholder is removed. The pager
            // is then rebuilt and moved to the new last page. Starting from a lone placeholder,
            // one pick leaves a list of one image, an indicator count of 1 and page 0 selected.
            if (imageTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102 && imagePath != null) {
                    shopImagePath = imagePath;
                }
                try {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("imageName", imagePath);
                    removeEmptyImages();
                    imageObjects.add(imageObject);
                    previewViewPager.invalidate();
                    previewViewPager.setAdapter(imageSliderAdapter);
                    imageSliderAdapter.setImages(imageObjects);

                    imageSliderAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageObjects.size());
                    previewViewPager.setCurrentItem(imageObjects.size() - 1);
                }catch (Exception e) {}

            }
            updateSubmitState();

        }

        // Request 17 is a camera result and 18 a gallery result, handled by the processors above.
        // Request 11 merges the returned extras back into this activity's intent.
        if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processCameraImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processGalleryImage(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // Restore extra param to intent
                getIntent().putExtras(data.getExtras());

            }
        }

        updateSubmitState();
    }

    /**
     * Asks the content resolver about the URI. With no cursor, it falls back to the URI's own
     * path; otherwise it reads the DATA column of the first row. The cursor is closed before
     * returning.
     */
    private String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        String result = "";
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Streams the content behind a URI into the app's files directory, named by the content's
     * display name, and returns the new path. It returns null below API 26 or when the copy fails.
     * Two items with the same display name share one file, and the later copy overwrites the
     * earlier one.
     */
    public static String copyContentUriToFile(Context context, Uri contentUri) {
        String destinationPath = null;

        // Copies the content behind the URI into the app's files directory (API 26+ only)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Cursor returnCursor =
                    context.getContentResolver().query(contentUri,
                            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            // Keep only the last path segment so the copy stays inside the files directory
            if (name != null) {
                name = new File(name).getName();
            }

            File file = new File(
                    context.getFilesDir() + "/" + name
            );
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(contentUri)) {
                // Copies in 1 KB chunks until read returns -1 at end of stream. Only the bytes
                // actually read are written, since the last chunk is usually short: 2500 bytes are
                // written as 1024, 1024 and 452.
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                inputStream.close();
                outputStream.close();
                destinationPath = file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return destinationPath;
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds the views and sets up the image pager, buttons and drawer, then fills in the stored
     * mobile number and the category from the intent. resetImageList is called only after the
     * pager, adapter and add-image layout are bound, because it uses all three. updateSubmitState
     * runs only after the listeners and the prefilled number are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_new_classified_electronic_item);
        brandLayout = findViewById(R.id.tilEtBrandName);
        modelNameErrorLayout = findViewById(R.id.llError4);
        modelLayout = findViewById(R.id.tilEtModel);
        modelErrorLayout = findViewById(R.id.llError11);
        // 16 selects the Sinhala category name, 17 the Tamil name, and anything else, including
        // the default 15, the plain name.
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);
        addImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiryText = findViewById(R.id.tvExpiresOn);
        // The expiry label shows today plus 14 days. Calendar.add rolls over month ends, so 14
        // days after the 25th of a 30-day month falls on the 9th of the next month.
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 14);

        String strDate = dateFormat.format(c.getTime());
        expiryText.setText(strDate);

        previewViewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        imageSliderAdapter = new ImagePagerAdapter(this);
        imageSliderAdapter.setCanRemove(false);
        previewViewPager.setAdapter(imageSliderAdapter);
        pageIndicator.setCount(imageObjects.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        previewViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator in step with the page the user swiped to.
                pageIndicator.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // The add-image button and the adapter's pick callback use the same settings as the
        // square-crop picker, but without the crop. imageTarget 4 sends the result into the image
        // list.
        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    imageTarget = 4;
                    ImagePicker.Companion.with(ClassifiedsPostNewElectronicItemActivity.this)
                            .compress(1024)
                            .maxResultSize(1080, 1080)
                            .start(102);
            }
        });

        imageSliderAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject imageObject) {
                imageTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewElectronicItemActivity.this)
                                .compress(1024)
                                .maxResultSize(1080, 1080)
                                .start(102);
            }

            @Override
            public void onImageOpened(String imageName) {
                // Opens the chosen image full-screen, passing its stored path under "ImgUrl".
                startActivity(new Intent(ClassifiedsPostNewElectronicItemActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageName));
            }

            // After removing an entry, a placeholder is added back if the list is now empty. The
            // pager is then rebuilt and moved to the last page. Removing position 1 from three
            // images leaves two, and the pager shows page 1.
            @Override
            public void onImageRemoved(int position) {
                imageObjects.remove(position);
                if (imageObjects.size() == 0) {
                    resetImageList();
                }
                previewViewPager.invalidate();
                previewViewPager.setAdapter(imageSliderAdapter);
                imageSliderAdapter.setImages(imageObjects);

                imageSliderAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageObjects.size());
                previewViewPager.setCurrentItem(imageObjects.size() - 1);
            }
        });

        // Keeps up to ten pages on each side of the current one alive, so swiping among the picked
        // images does not rebuild their views.
        previewViewPager.setOffscreenPageLimit(10);
        imageSliderAdapter.setImages(imageObjects);
        imageSliderAdapter.notifyDataSetChanged();

        resetImageList();

        categoryLayout = findViewById(R.id.tilEtCategory);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        bankLayout = findViewById(R.id.tilEtBank);
        bankErrorLayout = findViewById(R.id.llError6);
        mobileLayout = findViewById(R.id.tilEtMobileNumber);

        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        addSinhalaText = findViewById(R.id.tvAddSinhala);
        addTamilText = findViewById(R.id.tvAddTamil);

        // Each link reveals its optional title row once and then hides itself, so it cannot be
        // used again.
        addSinhalaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSinhalaText.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        addTamilText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTamilText.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });


        termsCheckBox = findViewById(R.id.feeCheckBox);
        // Formats 50.00 with no decimals as "50" and inserts it into the terms text.
        // Locale.ENGLISH keeps Western digits whatever the device locale is.
        String terms = String.format(Locale.ENGLISH, "%.0f", 50.00);
        String termsAndCondition = String.format(getString(R.string.i_agree_to_the_terms_campaign), terms);
        termsCheckBox.setText(termsAndCondition);
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });
        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);
        titleErrorLayout = findViewById(R.id.llError1);
        errorLayout1_1 = findViewById(R.id.llError1_1);
        errorLayout1_2 = findViewById(R.id.llError1_2);
        descriptionErrorLayout = findViewById(R.id.llError2);
        mobileErrorLayout = findViewById(R.id.llError5);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);
        loadingLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        // Hides the panel and opens ClassifiedsPaymentActivity. It builds its own JSON here, using
        // keys "vehicleMake" and "vehiclePrice" rather than the electric-item keys of
        // buildPostJson, and sends the category alongside it.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeleteAccountVisible(false);


                Intent intent = new Intent(ClassifiedsPostNewElectronicItemActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject postObject = new JSONObject();

                try {
                    postObject.put("title", titleLayout.getEditText().getText().toString());
                    postObject.put("description", descriptionLayout.getEditText().getText().toString());
                    String imageString = "";
                    // Only entries with "imageName" are joined, so placeholders never reach the
                    // payload.
                    for (int i = 0; i < imageObjects.size(); i++) {
                        JSONObject jsonObject = imageObjects.get(i);
                        if (jsonObject.has("imageName")) {
                            if (imageString.equalsIgnoreCase("")) {
                                imageString = jsonObject.getString("imageName");
                            } else {
                                imageString = imageString + "," + jsonObject.getString("imageName");
                            }
                        }
                    }
                    postObject.put("images", imageString);
                    postObject.put("contact", mobileLayout.getEditText().getText().toString());
                    postObject.put("category", category.getId());
                    postObject.put("vehicleMake", brandLayout.getEditText().getText().toString());
                    postObject.put("vehiclePrice", amountLayout.getEditText().getText().toString());
                }catch (Exception e) {}

                intent.putExtra("DATA", postObject.toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeleteAccountVisible(false);
            }
        });
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        nextButton = findViewById(R.id.btnNext);
        notificationView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.
                newInstance(true, false, false);

        // The drawer menu goes into container_view before setupNavigationDrawer attaches the
        // notification view and drawer layout.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(notificationView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The selfie flow sets imageTarget 3 and shows the guide dialog, which cannot be
        // dismissed. The picker opens only when the dialog calls onProceed.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 3;
                hideKeyboardFromFocus(ClassifiedsPostNewElectronicItemActivity.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment loanImageGuideDialog = LoanImageGuideDialog
                        .newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager,
                        "loanImageGuideDialogFragment");
            }
        });

        // The upload-shop-image area behaves like the add-image button. Its result both fills the
        // list and sets shopImagePath, which Next requires.
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 4;
                hideKeyboardFromFocus(ClassifiedsPostNewElectronicItemActivity.this);
                ImagePicker.Companion.with(ClassifiedsPostNewElectronicItemActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });

        // The confirmation dialog uses request code 101. The listener that continues the flow is
        // onRejected with that code; onSubmitted does nothing.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppConfirmation(
                        getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });

        selectedDate = getString(R.string.other);

        // The panel starts hidden and Next visible, before any validation can run.
        setDeleteAccountVisible(false);
        setKeyboardVisibilityListener(this);
        setupInputListeners();
        // The stored mobile number is filled in before the first updateSubmitState, so a valid
        // saved number already counts toward enabling Next.
        mobileLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

        updateSubmitState();

        if (getIntent().hasExtra("DATA")) {
            category = (Category) getIntent().getSerializableExtra("DATA");
            if (selectedLanguage == 16) {
                categoryLayout.getEditText().setText(category.getNameSi());
            } else if (selectedLanguage == 17) {
                categoryLayout.getEditText().setText(category.getNameTa());
            } else {
                categoryLayout.getEditText().setText(category.getNameEn());
            }
        }
    }

    private void startVideoCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(cameraIntent, videoCaptureRequest);
    }

    public void pickVideoFromGallery() {
        Intent intent;
        intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickVideoRequest);
    }

    /**
     * Shows a two-item chooser: index 0 picks a video from the gallery, and index 1 records one
     * with the camera.
     */
    private void startVideoCaptureFromMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        builder.setItems(new String[]{"Select video from gallery", "Record video from camera"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickVideoFromGallery();
                        } else if (which == 1) {
                            startVideoCapture();
                        }
                    }
                });
        builder.show();
    }

    /**
     * When requiresNetwork() returns true, it shows the loading state and queues one image upload.
     * The LoanImageUploadEvent handler below continues the chain. Otherwise only a snackbar
     * anchored to the price field appears, and no job runs.
     */
    private void uploadImage(String imageName) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imageName, 0));
        } else {
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs on the main thread because it updates UI. Success opens the payment result screen. On
     * failure the server message is shown, or the default error text when the message is null,
     * empty or the literal string "null".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            if (event.getMessage() == null || event.getMessage().equalsIgnoreCase("") || event.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(ClassifiedsPostNewElectronicItemActivity.this, null,
                        getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(ClassifiedsPostNewElectronicItemActivity.this, null,
                        event.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Each success appends the returned name, with commas between names, and advances both
     * counters. For three images, the third success brings uploadedImageCount to 3, which equals
     * imageObjects.size(), so the post is submitted; earlier successes upload the next entry. A
     * failure hides loading and stops the chain, and starting again resets the counters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? event.getImageName() : uploadedImageNames + "," + event.getImageName();
            uploadedImageCount++;
            uploadIndex++;
            if (imageObjects.size() == uploadedImageCount) {
                submitPost();
            } else {
                uploadImage(imageNameList.get(uploadIndex));
            }
        } else {
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    /**
     * Queues the post job with the JSON body, the category id, the location fields and the
     * comma-joined server image names. Any exception, including one from a null category, is
     * swallowed after the loading state is already shown.
     */
    private void submitPost() {
        showLoading();
        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 +"", "" + category.getId(),
                    "0", locationLatitude, locationLongitude, uploadedImageNames));
        } catch (Exception e) {
        }
    }


    /**
     * Stores a same-size scaled copy in the shared image store. Its title is the stored mobile
     * number, a dash and the current millisecond time, so repeated saves get distinct titles.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapResized, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(url);
    }

    /**
     * DatePickerDialog months are zero-based, so one is added, and day and month are zero-padded.
     * Year Y, monthOfYear 2 and day 5 give "05-03-Y".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        int currentMonth = monthOfYear + 1;
        String day = "" + dayOfMonth;
        String month = "" + currentMonth;
        if (dayOfMonth < 10) {
            day = "0" + day;
        }
        if (currentMonth < 10) {
            month = "0" + month;
        }
        selectedDate = day + "-" + month + "-" + year;
        updateSubmitState();
    }

    @Override
    public void onSubmitted(String action, int requestCode, Serializable data) {
        //Action is not used

    }

    /**
     * Builds a dialog that cannot be dismissed by touching outside it. The confirm button runs the
     * listener before closing; the cancel button closes first and then runs the listener. Both
     * callers pass a non-null listener, which the button handlers depend on.
     */
    protected void showPermissionDialog(Context context, String title, String message, String okButton, final ConfirmListener listener) {

        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only hides the soft keyboard; no form or image state is reset.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onPasswordCancelled(Boolean completed) {

    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, so it is closed with Gravity.RIGHT.
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Keeps the password and starts the upload chain right away; the completed flag is not
     * checked.
     */
    @Override
    public void onPasswordEntered(String password, Boolean completed) {
        enteredPassword = password;
        uploadAllImages();
    }

    private void showAppConfirmation(String message, int requestCode, Member member) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, member).show(fragmentManager,
                "app_confirmation_popup");
    }

    /**
     * Continues after the user confirms the details. With a free post available, it goes through
     * the security gate to upload and submit. Otherwise the payment screen gets the post JSON and
     * the category.
     */
    @Override
    public void onRejected(String action, int requestCode, Serializable data) {
        if (requestCode == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                checkDeviceSecurity();
            } else {
                Intent intent = new Intent(ClassifiedsPostNewElectronicItemActivity.this, ClassifiedsPaymentActivity.class);
                intent.putExtra("DATA", buildPostJson().toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the post payload: title, description, comma-joined local image paths, contact and
     * category id, then price, brand and model under electric-item keys. The fields are read in
     * that order and exceptions are swallowed. A failure partway returns an object holding only
     * the keys written before it.
     */
    private JSONObject buildPostJson() {
        JSONObject postObject = new JSONObject();

        try {
            postObject.put("title", titleLayout.getEditText().getText().toString());
            postObject.put("description", descriptionLayout.getEditText().getText().toString());
            String imageString = "";
            for (int i = 0; i < imageObjects.size(); i++) {
                JSONObject jsonObject = imageObjects.get(i);
                if (jsonObject.has("imageName")) {
                    if (imageString.equalsIgnoreCase("")) {
                        imageString = jsonObject.getString("imageName");
                    } else {
                        imageString = imageString + "," + jsonObject.getString("imageName");
                    }
                }
            }
            postObject.put("images", imageString);
            postObject.put("contact", mobileLayout.getEditText().getText().toString());
            postObject.put("category", category.getId());
            postObject.put("electricItemPrice", amountLayout.getEditText().getText().toString());
            postObject.put("electricItemBrand", brandLayout.getEditText().getText().toString());
            postObject.put("electricItemModel", modelLayout.getEditText().getText().toString());
        } catch (Exception e) {
        }
        return postObject;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this subscriber is already registered, and the catch absorbs that.
        // Because registration lasts only from onStart to onStop, events posted while another
        // activity covers this one are not delivered here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the result screen under request code 65. It sends the success flag, the reference and
     * the save-contact flag, along with fixed action and product-type values, and asks the result
     * screen to return to the dashboard.
     */
    private void openPaymentResult(boolean success, String description,
                                   String responseReference, String moduleType, boolean isSaved, Object contact) {

        Intent res = new Intent(this, PaymentResultActivity.class);
        res.putExtra("SUCCESS", success);
        res.putExtra("action", -2008 + "");
        res.putExtra("transactionId", "");
        res.putExtra("accountOrMobileNumber", responseReference);
        res.putExtra("productType", -2008 + "");
        res.putExtra("shouldSaveContact", isSaved);
        res.putExtra("goBackToDashboard", true);

        startActivityForResult(res, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }


    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 9 is the camera-mode prompt and 10 the gallery-mode prompt. If every requested
        // permission is granted, requestImagePermissions runs again and opens the chooser. On
        // denial with no rationale to show, which
        // Android reports after "don't ask again", a dialog offers the system settings under
        // request 19.
        switch (requestCode) {
            case 9:
                if (allGranted(grantResults)) {
                    requestImagePermissions();
                    return;
                } else {
                    boolean showRationale = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                    if (!showRationale) {

                        String title = getString(R.string.permission_required);
                        String content = getString(R.string.camera_permissions);
                        String okButton = getString(R.string.go_to_settings);
                        String noButton = getString(R.string.cancel);

                        DialogCallback listener = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                                startActivityForResult(settingsIntent, AppConstants.REQUEST_CODE_SETTINGS);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        };
                        showErrorDialog(ClassifiedsPostNewElectronicItemActivity.this, title,
                                content, okButton, noButton,
                                listener, false, 0, false, 0, false);
                    }
                }
                break;
            case 10:
                if (allGranted(grantResults)) {
                    requestImagePermissions();
                    return;
                } else {
                    boolean showRationale = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                    if (!showRationale) {

                        String title = getString(R.string.permission_required);
                        String content = getString(R.string.allow_gallery);
                        String okButton = getString(R.string.go_to_settings);
                        String noButton = getString(R.string.cancel);

                        DialogCallback listener = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                                startActivityForResult(settingsIntent, AppConstants.REQUEST_CODE_SETTINGS);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        };
                        showErrorDialog(ClassifiedsPostNewElectronicItemActivity.this, title,
                                content, okButton, noButton,
                                listener, false, 0, false, 0, false);
                    }
                }
                break;
        }
    }

    /**
     * Puts a titled marker at a fixed coordinate and centres the camera there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker in Sydney, Australia, and move the camera.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    /**
     * Counts the stored notifications by splitting on a blank-line separator: "a\n \nb" gives 2,
     * and an empty string gives 0 because it is never split. The drawer's notification item is
     * then removed and added again with the new count.
     */
    @Override
    public void onNotificationsUpdated() {

        String notificationString = preferences.getString("in_app_notifications", "");

        int notificationCount = 0;
        if (notificationString.length() > 0) {
            String[] notifications = notificationString.split("\n \n");
            notificationCount = notifications.length;

        }
        if (notificationView != null) {
            notificationView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}

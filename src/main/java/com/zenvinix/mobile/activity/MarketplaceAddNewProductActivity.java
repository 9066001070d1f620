/*
 * Collects the details for adding one product to a marketplace shop and submits them as a
 * background job. onCreate reads the shop from the launching intent, builds the delivery-time
 * spinner, wires the form fields, and mounts the drawer menu. A product picked in
 * MarketplaceSelectAProductActivity comes back through onActivityResult and is stored in
 * selectedProduct, and the spinner sets hours. The quantity and amount fields and the fee checkbox
 * are validated together, and all of these decide whether the next button is enabled. That button
 * starts an AddProductJob, and the later MarketplaceAddProductResult event opens
 * PaymentResultActivity or shows an error. A second path asks for camera and storage permissions
 * before offering video pick or capture, and handles returned images into three slot fields.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AddProductJob;

import android.view.Gravity;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.MarketplaceAddProductResult;
import app.events.PaySessionResult;

import app.cart.MarketplaceProduct2;
import app.cart.MarketplaceShop;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Several of the implemented callbacks are empty here (setTabSelected, onPasswordCancelled, the
 * spinner's onNothingSelected), so those events have no effect on this screen.
 */
public class MarketplaceAddNewProductActivity extends BaseActivity implements OnMapReadyCallback, DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = "MarketplaceAddNewProductActivity";
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    /**
     * Set by requestCameraPermission to 1 and by requestGalleryPermission to 2 just before
     * checkStoragePermissions reads it; 1 asks for camera plus storage, and any other value asks
     * for storage only.
     */
    private int permissionRequestType;
    private MarketplaceShop productData;
    /**
     * Null until a product comes back from the selector with request code 901;
     * updateNextButtonState keeps the next button disabled while it is null.
     */
    private MarketplaceProduct2 selectedProduct;
    private AppCompatImageView productImage;
    private CustomFontTextView titleText;
    private CustomFontTextView descriptionText;
    private CustomFontTextView selectedProductText;
    private Spinner deliveringTimeSpinner;
    /**
     * Filled from the "hours" key of the delivery-time entry at the selected spinner index; while
     * it stays 0 the next button cannot be enabled.
     */
    private int hours;
    private TextInputLayout amountLayout;
    private RelativeLayout backgroundLayout;
    private LinearLayout amountErrorLayout;
    private LinearLayout quantityErrorLayout;
    private TextInputLayout quantityLayout;
    private AppCompatCheckBox feeCheckBox;
    private CustomFontButton nextButton;
    private String orderId;
    private String sessionId;
    private final double price = 1.00;
    private final double discount = 0.00;
    private final double shippingFee = 0.00;
    private final int quantity = 0;
    private final String description = "";
    private final String currency = "LKR";
    private final boolean isSaved = false;
    /**
     * Passed to startActivityForResult by launchVideoCapture and openGalleryPicker;
     * onActivityResult matches neither code, so such results only reach its closing
     * updateNextButtonState call.
     */
    private final int requestVideoCapture = 401;
    private final int requestPickVideo = 402;

    private String transactionId;
    private String transactionToken = "";
    private DrawerMenuFragment drawerFragment;
    private String image1Uri = "";
    private String image2Uri = "";
    private String image3Uri = "";

    private String deliveryNote = "";

    /**
     * Chooses which of image1Uri, image2Uri or image3Uri the image-processing methods read and
     * overwrite; any value other than 1, 2 or 3 leaves all three unchanged.
     */
    private int imageSlot = 0;
    /**
     * Spinner titles in the same order as the list from CryptoUtils.getDeliveringTimes, so a
     * spinner position can be used as an index into that list to fetch the matching hours.
     */
    private List<String> deliveringTimeTitles = new ArrayList<>();

    private void checkStoragePermissions() {
        String title;
        String msg;
        String allow;
        ConfirmListener confirmListener;
        // Type 1 needs camera, read and write storage together; only when all three are held does
        // the media dialog open, otherwise the user is sent to settings or asked again with
        // request code 9.
        if (permissionRequestType == 1) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                showMediaSourceDialog();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                title = getString(com.zenvinix.mobile.R.string.permission_required);
                msg = getString(com.zenvinix.mobile.R.string.allow_both_permisions);
                allow = getString(com.zenvinix.mobile.R.string.go_to_settings);
                confirmListener = new ConfirmListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {

                        openAppSettings();
                    }
                };
                showPermissionDialog(this, title, msg, allow, confirmListener);

            } else {
                // Request code 9 is the one onRequestPermissionsResult handles for the
                // camera-plus-storage set; a grant there calls this method again, which then
                // reaches showMediaSourceDialog.
                PermissionUtils.requestPermissions(this, permissions, 9);
            }
        } else if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showMediaSourceDialog();
        } else {
            // Storage-only path: a rationale case shows the gallery message with a settings
            // button, and otherwise the two permissions are requested with code 10.
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                title = getString(com.zenvinix.mobile.R.string.permission_required);
                msg = getString(com.zenvinix.mobile.R.string.allow_gallery);
                allow = getString(com.zenvinix.mobile.R.string.go_to_settings);
                confirmListener = new ConfirmListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {

                        openAppSettings();
                    }
                };
                showPermissionDialog(this, title, msg, allow, confirmListener);

            } else {
                PermissionUtils.requestPermissions(this, permissions, 10);
            }
        }
    }

    private void replaceFragment(final Fragment fragment, final int containerViewId, final boolean addToBackStack, final String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);

            // Only when addToBackStack is true is the transaction put on the back stack, under the
            // tag. Any exception is printed and swallowed, so a failed transaction
            // leaves onCreate running without the fragment.
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isFormValid() {
        // The amount check is written as validateField(amountLayout) && valid so that it runs even
        // when quantity already failed; both fields then show their current error state. The
        // checkbox is checked last and adds no error display.
        boolean valid = validateField(quantityLayout);
        valid = validateField(amountLayout) && valid;
        valid = valid && feeCheckBox.isChecked();

        return valid;
    }

    private boolean validateField(TextInputLayout textInputLayout) {

        // Quantity only checks for text: non-empty clears the error in quantityErrorLayout and continues
        // to the final return true, while empty also clears the error but returns false. No range
        // is checked for quantity.
        if (textInputLayout == quantityLayout) {
            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, quantityErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, quantityErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(com.zenvinix.mobile.R.string.invalid_amount), quantityErrorLayout, this);
                    return false;
                }
                return false;
            }
        }

        if (textInputLayout == amountLayout) {
            // Amount accepts values above 0 and up to 49950. Example: "100" clears the error and
            // returns true, "0" or "50000" shows invalid_amount and returns false, and an empty
            // field clears the error but returns false. Text that Double.parseDouble cannot read
            // throws NumberFormatException, and nothing here catches it.
            double maximumAmount = 49950;

            String amount = "0";
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amount = amountLayout.getEditText().getText().toString();
            }
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                return false;
            } else {
                if ((Double.parseDouble(amount) <= 0) || (Double.parseDouble(amount) > maximumAmount)) {
                    CryptoUtils.showFieldError(textInputLayout, getResources().getString(com.zenvinix.mobile.R.string.invalid_amount), amountErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Used after verification and password entry; it only hides the loading indicator and does not
     * reload any form data.
     */
    private void refreshAfterResult() {
        hideLoading();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string whose entries are separated by newline, space,
        // newline; for example "a\n \nb" splits into 2. The length check keeps an empty string at
        // a count of 0, since splitting "" would give 1.
        String in_app_notifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (in_app_notifications.length() > 0) {

            notificationCount = in_app_notifications.split("" + "\n" + " " + "\n").length;
        }
        if (placeHolderView != null) {

            // The notification drawer item at AppConstants.DRAWER_NOTIFICATION_POSITION is passed to
            // N1 and then a new DrawerNotificationItem carrying the fresh count is passed to K1 at
            // the same position.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(MarketplaceAddNewProductActivity.this, 8, MarketplaceAddNewProductActivity.this, notificationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 901 is the one backgroundLayout uses to open MarketplaceSelectAProductActivity; the
        // returned product must be a MarketplaceProduct2 under "DATA", and the product card is
        // redrawn straight away.
        if (requestCode == 901 && resultCode == RESULT_OK && data.hasExtra("DATA")) {
            selectedProduct = (MarketplaceProduct2) data.getSerializableExtra("DATA");

            updateProductView();
        }
        // Code 8101 is the ThreeDSWebViewActivity launched after a successful pay session. The
        // "result" extra is read but not used, and the early return skips every other branch and
        // the button refresh below.
        if (requestCode == 8101 && resultCode == RESULT_OK) {

            if (data.hasExtra("result")) {
                String result = data.getStringExtra("result");

            }
            return;
        }
        // Request codes 17 and 18 send the returned intent to processCapturedImage and
        // processGalleryImage, but only when resultCode is RESULT_OK; any other result leaves the
        // image slots as they were.
        if (requestCode == AppConstants.VERIFY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                refreshAfterResult();
            }
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processCapturedImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processGalleryImage(data);
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            // For request code 11 every extra in the returned intent is merged into this
            // activity's own launch intent, so later getIntent() reads see them.
            getIntent().putExtras(data.getExtras());
        }
        // Runs for every request code except 8101, so a returned product or image immediately
        // re-evaluates the form and the button.
        updateNextButtonState();
    }

    /**
     * Queries the content URI with no projection and reads the MediaStore DATA column of the first
     * row; when the resolver returns no cursor it falls back to the URI's own path component.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }


    private void processCapturedImage(Intent data) {
        String selectedImagePath = "";
        // The slot's stored string is parsed back into a URI and resolved to a file path; the
        // decoded image will later overwrite that same file.
        if (imageSlot == 1) {
            String filePath = image1Uri;
            selectedImagePath = getPathFromUri(Uri.parse(filePath));
        } else if (imageSlot == 2) {
            String filePath = image2Uri;
            selectedImagePath = getPathFromUri(Uri.parse(filePath));
        } else if (imageSlot == 3) {
            String filePath = image3Uri;
            selectedImagePath = getPathFromUri(Uri.parse(filePath));
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int min = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = min;
        options.inPurgeable = true;


        Bitmap attachmentImage = BitmapFactory.decodeFile(selectedImagePath, options);
        String filePath = selectedImagePath;

        Bitmap thumbnail = null;


        // The embedded EXIF thumbnail is read on a best-effort basis. Any failure, including a
        // missing thumbnail, is ignored and leaves thumbnail null.
        try {
            ExifInterface exif_pc_sdcard3 = new ExifInterface(selectedImagePath);

            byte[] thumb_bytes = null;


            thumb_bytes = exif_pc_sdcard3.getThumbnail();

            thumbnail = BitmapFactory.decodeByteArray(thumb_bytes, 0, thumb_bytes.length);
        } catch (Exception e) {

        }


        // If EXIF data cannot be opened at all, the method returns here: nothing is saved, the
        // slot keeps its old value and the button state is not refreshed.
        ExifInterface exif_pc_sdcard2;
        try {
            exif_pc_sdcard2 = new ExifInterface(selectedImagePath);
        } catch (Exception e) {

            return;
        }

        int orientation = 0;

        // Standard EXIF orientation tags: 3 needs a 180 degree turn, 6 a 90 degree turn and 8 a
        // 270 degree turn. Any other value, including the default 0, leaves both bitmaps as
        // decoded.
        orientation = exif_pc_sdcard2.getAttributeInt("Orientation", 0);


        switch (orientation) {
            case 3:
                attachmentImage = rotateBitmap(attachmentImage, 180);
                thumbnail = rotateBitmap(thumbnail, 180);
                break;

            case 6:
                attachmentImage = rotateBitmap(attachmentImage, 90);
                thumbnail = rotateBitmap(thumbnail, 90);
                break;

            case 8:
                attachmentImage = rotateBitmap(attachmentImage, 270);
                thumbnail = rotateBitmap(thumbnail, 270);
                break;
        }

        // A rotated copy is inserted into the device gallery before compression; the URI it
        // returns is not used by this method.
        saveBitmapToGallery(this.getApplicationContext(), attachmentImage);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 40 gives a much smaller file than the gallery copy. The same bytes are
        // Base64-encoded into a local string and written over the original file.
        attachmentImage.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] bytes2 = baos.toByteArray();

        File file = new File(filePath);

        byte[] byteArray = baos.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        try {
            // Write failures are printed and ignored, so the slot below is still updated to point
            // at the file even if its contents were not replaced.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri uri = Uri.fromFile(file);
        if (imageSlot == 1) {
            image1Uri = Uri.parse(uri.getPath()).toString();
        } else if (imageSlot == 2) {
            image2Uri = Uri.parse(uri.getPath()).toString();
        } else if (imageSlot == 3) {
            image3Uri = Uri.parse(uri.getPath()).toString();
        }
        updateNextButtonState();
    }

    private void processGalleryImage(Intent data) {
        Uri fullPhotoUri = data.getData();
        // The picked URI is turned into a real file path by FilePathUtils; that path, not the
        // content URI, is what the slot keeps.
        String filePath = FilePathUtils.getFilePath(MarketplaceAddNewProductActivity.this, fullPhotoUri);
        File file = new File(filePath);
        Uri imageUri = Uri.fromFile(file);
        imageUri.getPath();
        // The first decode only reads the dimensions. The scale doubles while both halved sides
        // stay at least 200, so 1600x1200 gives 2, then 4, then stops because 1200/4/2 is 150, and
        // the image decodes at about 400x300.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int scale = 1;
        while (options.outWidth / scale / 2 >= 200 && options.outHeight / scale / 2 >= 200) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The reduced bitmap is compressed at quality 90 and Base64-encoded into a local string,
        // and a copy is inserted into MediaStore titled "r2x". The returned URL and the encoded
        // string stay local, and the slot gets the original file's path.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        int bytes = byteArray.length;
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "r2x", null);
        if (imageSlot == 1) {
            image1Uri = Uri.parse(imageUri.getPath()).toString();
        } else if (imageSlot == 2) {
            image2Uri = Uri.parse(imageUri.getPath()).toString();
        } else if (imageSlot == 3) {
            image3Uri = Uri.parse(imageUri.getPath()).toString();
        }
        updateNextButtonState();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.zenvinix.mobile.R.layout.activity_add_new_product);

        // productData stays null when the launching intent has no "DATA" extra; the next button's
        // handler later reads its id directly.
        if (getIntent().hasExtra("DATA")) {
            productData = (MarketplaceShop) getIntent().getSerializableExtra("DATA");
        }

        deliveringTimeSpinner = findViewById(com.zenvinix.mobile.R.id.spinnerDeliveringTime);
        try {
            // Any exception while reading titles is ignored, so the spinner may end up with fewer
            // entries than the source list, or none.
            List<JSONObject> deliveringTimes = CryptoUtils.getDeliveringTimes();
            for (JSONObject j : deliveringTimes
            ) {
                deliveringTimeTitles.add(j.getString("title"));
            }
        } catch (Exception ignored) {
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, com.zenvinix.mobile.R.layout.item_custom_spinner_layout, deliveringTimeTitles);
        arrayAdapter.setDropDownViewResource(com.zenvinix.mobile.R.layout.item_custom_spinner_layout);

        deliveringTimeSpinner.setAdapter(arrayAdapter);
        deliveringTimeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    List<JSONObject> deliveringTimes = CryptoUtils.getDeliveringTimes();
                    hours = deliveringTimes.get(i).getInt("hours");
                } catch (Exception ignored) {
                }
                refreshNextButtonState(MarketplaceAddNewProductActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        productImage = findViewById(com.zenvinix.mobile.R.id.ivProduct);
        titleText = findViewById(com.zenvinix.mobile.R.id.tvTitle);
        descriptionText = findViewById(com.zenvinix.mobile.R.id.tvDescription);

        selectedProductText = findViewById(com.zenvinix.mobile.R.id.tvSelectedProduct);

        amountLayout = findViewById(com.zenvinix.mobile.R.id.tilEtAmount);
        amountErrorLayout = findViewById(com.zenvinix.mobile.R.id.llError4);
        backgroundLayout = findViewById(com.zenvinix.mobile.R.id.llBackground);
        quantityErrorLayout = findViewById(com.zenvinix.mobile.R.id.llError3);

        // Tapping the product area opens the product selector; its result comes back under request
        // code 901 and fills selectedProduct.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarketplaceAddNewProductActivity.this, MarketplaceSelectAProductActivity.class);
                startActivityForResult(intent, 901);
            }
        });

        feeCheckBox = findViewById(com.zenvinix.mobile.R.id.feeCheckBox);
        // The fee is formatted with no decimals in English digits, so 50.00 is shown as "50"
        // inside the terms text. Toggling the box re-evaluates the button because isFormValid
        // requires it to be checked.
        feeCheckBox.setText(String.format(getString(com.zenvinix.mobile.R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.00)));
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshNextButtonState(MarketplaceAddNewProductActivity.this);
            }
        });

        quantityLayout = findViewById(com.zenvinix.mobile.R.id.tilEtQty);
        nextButton = findViewById(com.zenvinix.mobile.R.id.btnNext);

        placeHolderView = findViewById(com.zenvinix.mobile.R.id.drawerView);
        drawerLayout = findViewById(com.zenvinix.mobile.R.id.drawerLayout);

        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment is placed into container_view before setupNavigationDrawer uses
        // the same drawer views.
        replaceFragment(drawerFragment, com.zenvinix.mobile.R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeHolderView, drawerLayout);
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                // Quantity is read with Integer.parseInt and amount with Double.parseDouble, so a
                // decimal amount the validator accepts reaches the job as it is. The selected
                // product and shop ids come from the fields set earlier, and hours comes from the
                // spinner. The outcome returns as a
                // MarketplaceAddProductResult event, which hides the loader shown here.
                jobManager.addJobInBackground(new AddProductJob(productData.getId(), selectedProduct.getId(), Integer.parseInt(quantityLayout.getEditText().getText().toString()), Double.parseDouble(amountLayout.getEditText().getText().toString()), hours));
            }
        });

        // These calls run last so that every view they touch has already been found;
        // updateNextButtonState in particular needs the fields, the checkbox and nextButton.
        deliveringTimeSpinner.setSelection(0);
        setKeyboardVisibilityListener(this);
        setupListeners();
        updateProductView();
        updateNextButtonState();
    }

    /**
     * ThreadMode.MAIN delivers this event on the main thread, so the dialog and activity launch
     * below can touch the UI directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult result) {
        hideLoading();

        // On success the three ids are stored in fields and passed to the 3-D Secure web view with
        // AppConstants.THREE_DS_TYPE_NORMAL; its result returns under request code 8101.
        if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            String session_id = result.getSessionId();
            String orderId = result.getOrderId();
            String transactionId = result.getTransactionId();

            this.sessionId = session_id;
            this.orderId = orderId;
            this.transactionId = transactionId;

            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);

            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);

            startActivityForResult(intent, 8101);

        } else {
            String errorMsg = this.getString(com.zenvinix.mobile.R.string.default_error_message);
            // On failure the order-id field, when it is not empty and not the literal "null",
            // replaces the default error text shown to the user.
            if (result.getOrderId() != null && !result.getOrderId().equalsIgnoreCase("") && !result.getOrderId().equalsIgnoreCase("null")) {
                errorMsg = result.getOrderId();
            }
            long requestCode = 0;
            boolean isMobile = false;
            showErrorDialog(this, null, errorMsg, getResources().getString(com.zenvinix.mobile.R.string.ok), null, null, true, 0, false, requestCode, isMobile);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker in Sydney and move the camera
        LatLng sydney = new LatLng(-33.852, 151.211);
        // The marker and the camera both use the same fixed coordinates, and nothing in this
        // method reads the user's own location.
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    /**
     * Declared without a thread mode, so EventBus delivers it on whichever thread posts the event.
     * On success it opens PaymentResultActivity.
     */
    @Subscribe
    public void onPostMarketplaceAddNewProductWebJobCompletedEvent(MarketplaceAddProductResult result) {
        hideLoading();
        if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            String errorMsg = this.getString(com.zenvinix.mobile.R.string.default_error_message);
            // Both branches show the same single-button error dialog; they differ only in using
            // the server message instead of the default one when that message is present.
            if (result.getMessage() != null && !result.getMessage().equalsIgnoreCase("") && !result.getMessage().equalsIgnoreCase("null")) {
                errorMsg = result.getMessage();
                boolean isMobile = false;
                showErrorDialog(this, null, errorMsg, getResources().getString(com.zenvinix.mobile.R.string.ok), null, null, true, 0, false, 0L, isMobile);
            } else {
                boolean isMobile = false;
                showErrorDialog(this, null, errorMsg, getResources().getString(com.zenvinix.mobile.R.string.ok), null, null, true, 0, false, 0L, isMobile);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String title;
        String message;
        String positiveButton;
        String negativeButton;

        DialogCallback dialogCallback;
        // Arrow cases do not fall through. Code 9 counts as granted only when every permission it
        // asked for is held; re-running checkStoragePermissions then opens the media dialog.
        switch (requestCode) {
            case 9 -> {
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    checkStoragePermissions();
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    // A denial that may still be explained is left alone here, so
                    // checkStoragePermissions' rationale dialog is shown on the next attempt.
                    return;
                } else {
                    // A denial with no rationale available means the system will not ask again, so
                    // the only route offered is the device Settings screen, opened with request
                    // code 19.
                    title = getString(com.zenvinix.mobile.R.string.permission_required);
                    message = getString(com.zenvinix.mobile.R.string.camera_permissions);
                    positiveButton = getString(com.zenvinix.mobile.R.string.go_to_settings);
                    negativeButton = getString(com.zenvinix.mobile.R.string.cancel);
                    dialogCallback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };

                    showErrorDialog(this, title, message, positiveButton, negativeButton, dialogCallback, false, 0, false, 0, false);
                }
            }
            // Code 10 mirrors code 9 with the gallery message: a grant re-runs the check to open
            // the media dialog, and a permanent denial points to Settings.
            case 10 -> {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    } else {
                        title = getString(com.zenvinix.mobile.R.string.permission_required);
                        message = getString(com.zenvinix.mobile.R.string.allow_gallery);
                        positiveButton = getString(com.zenvinix.mobile.R.string.go_to_settings);
                        negativeButton = getString(com.zenvinix.mobile.R.string.cancel);
                        DialogCallback dialogCallback1 = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivityForResult(intent, 19);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        };

                        showErrorDialog(this, title, message, positiveButton, negativeButton, dialogCallback1, false, 0, false, 0, false);
                    }
                } else {
                    checkStoragePermissions();
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed so onStart always completes; the matching call
        // in onStop is not wrapped.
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


    private void showMediaSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] items = {"Select video from gallery", "Record video from camera"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The list index picks the action: 0 opens the video picker and 1 starts video
                // recording, and each result returns under its own request code field.
                switch (which) {
                    case 0:
                        // Open gallery and select a video
                        openGalleryPicker();
                        break;
                    case 1:
                        // Record video from camera
                        launchVideoCapture();
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * The type must be set before the check runs, because checkStoragePermissions decides which
     * permission set to request from it.
     */
    public void requestCameraPermission() {
        this.permissionRequestType = 1;
        checkStoragePermissions();
    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    /**
     * LoanImageGuideListener callback; the image picker chain takes the values 1024 and 1080 by
     * 1080 and hands 102 to its final call.
     */
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        // Scaling to the bitmap's own width and height produces a same-size copy, which is
        // inserted under a title built from the stored user mobile number, a dash and the current
        // time in milliseconds.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(),
                scaledBitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null));

    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }


    protected void showPermissionDialog(final Context context, final String title, String message, String positiveButton, final ConfirmListener listener) {

        // The builder and the shown dialog are kept in fields. The confirm button notifies the
        // listener before closing the dialog, while the cancel button closes it first and then
        // notifies.
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(this.getString(com.zenvinix.mobile.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                listener.onCancel();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void updateNextButtonState() {
        // Needs a valid form, a selected product and a non-zero delivery time all at once. Since
        // isFormValid calls validateField, every refresh also redraws the field error messages.
        if (isFormValid() && (selectedProduct != null && hours != 0)) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(MarketplaceAddNewProductActivity.this, com.zenvinix.mobile.R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(MarketplaceAddNewProductActivity.this, com.zenvinix.mobile.R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void setTabSelected(boolean shouldHandleResponse) {

    }

    /**
     * Re-checks the form whenever the keyboard opens or closes, which catches edits finished
     * without the Done action.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        updateNextButtonState();
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        String day = "" + dayOfMonth;
        // The month is raised by one because the picker reports months starting from zero; day and
        // month stay local, so a chosen date only triggers a button refresh.
        String month = "" + (monthOfYear + 1);

        updateNextButtonState();
    }

    private void setupListeners() {
        quantityLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Validation runs both when the quantity field gains focus and when it loses it.
                validateLayout(MarketplaceAddNewProductActivity.this, quantityLayout);
            }
        });
        quantityLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    refreshNextButtonState(MarketplaceAddNewProductActivity.this);
                }
                // Returning false leaves the Done action unconsumed, so the keyboard's default
                // handling still runs after the refresh.
                return false;
            }
        });
    }

    public void openGalleryPicker() {
        // Picks from the external video collection, not images; the result comes back under
        // requestPickVideo.
        Intent pickVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickVideoIntent, requestPickVideo);
    }

    private void openPaymentResult(boolean success, String errorMessage, String second_line, String pg_provider, boolean isDraft, Object ref) {
        Intent intent = new Intent(MarketplaceAddNewProductActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        // Only success, second_line and isDraft reach the intent; errorMessage, pg_provider and
        // ref are ignored. transactionId is always sent empty, and "goBackToDashboard" is always
        // true.
        intent.putExtra("action", "-2005");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", second_line);
        intent.putExtra("productType", "-2005");
        intent.putExtra("shouldSaveContact", isDraft);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, 65);
    }

    private void launchVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, requestVideoCapture);
    }

    private void updateProductView() {
        if (selectedProduct != null) {
            // The stored language setting defaults to 15: 16 selects the product's second title
            // and description, 17 the third, and any other value the primary ones.
            int locale = preferences.getInt("SELECTED_LANGUAGE", 15);
            if (locale == 16) {
                titleText.setText(selectedProduct.getNameSi());
                descriptionText.setText(selectedProduct.getDescriptionSi());
            } else if (locale == 17) {
                titleText.setText(selectedProduct.getNameTa());
                descriptionText.setText(selectedProduct.getDescriptionTa());
            } else {
                titleText.setText(selectedProduct.getNameEn());
                descriptionText.setText(selectedProduct.getDescriptionEn());
            }

            selectedProductText.setText(getString(com.zenvinix.mobile.R.string.change_product));

            if (selectedProduct.getImage() != null && !selectedProduct.getImage().equalsIgnoreCase("")) {
                // The image name is appended to AppConstants.BASE_URL plus
                // AppConstants.GET_PROFILE_IMAGE, and the stored access token is added under
                // AppConstants.AUTHORIZATION; an empty string is sent when no token is stored.
                String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + selectedProduct.getImage();
                GlideUrl imageRequest = new GlideUrl(imageUrl, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                // A spinning progress drawable is created and started so it can be handed to Glide
                // through the request options and shown while the image loads.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                productImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                    .load(imageRequest)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(productImage);
            } else {
                // A product with no image name hides the image view instead of loading anything.
                productImage.setVisibility(View.GONE);
            }

            titleText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            // With no product selected the card shows only the select_a_product prompt; title,
            // description and image stay hidden until onActivityResult sets a product.
            titleText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            productImage.setVisibility(View.GONE);
            selectedProductText.setText(getString(com.zenvinix.mobile.R.string.select_a_product));
        }
    }

    /**
     * Static helpers that take the activity as an argument and read or write its private state.
     * The anonymous listeners in onCreate and setupListeners call refreshNextButtonState and
     * validateLayout through them.
     */
    static MarketplaceProduct2 getSelectedProduct(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        return marketplaceAddNewProductActivity.selectedProduct;
    }

    static MarketplaceShop getProductData(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        return marketplaceAddNewProductActivity.productData;
    }

    static int getHours(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        return marketplaceAddNewProductActivity.hours;
    }

    static TextInputLayout getAmountLayout(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        return marketplaceAddNewProductActivity.amountLayout;
    }

    static TextInputLayout getQuantityLayout(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        return marketplaceAddNewProductActivity.quantityLayout;
    }

    static void setHours(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity, int hours) {
        marketplaceAddNewProductActivity.hours = hours;
    }

    static void refreshNextButtonState(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        marketplaceAddNewProductActivity.updateNextButtonState();
    }

    static void launchVideoCaptureFromActivity(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity) {
        marketplaceAddNewProductActivity.launchVideoCapture();
    }

    static boolean validateLayout(MarketplaceAddNewProductActivity marketplaceAddNewProductActivity, TextInputLayout textInputLayout) {
        return marketplaceAddNewProductActivity.validateField(textInputLayout);
    }

    @Override
    public void onPasswordCancelled(Boolean didCancelledDialog) {

    }

    @Override
    public void onPasswordEntered(String enteredPassword, Boolean didEnterPassword) {
        // The entered password is kept as the transaction token; refreshAfterResult only hides the
        // loading indicator, so no request is resent from here.
        this.transactionToken = enteredPassword;
        refreshAfterResult();
    }

    /**
     * Type 2 makes checkStoragePermissions ask only for the two storage permissions and report a
     * denial with the gallery message.
     */
    public void requestGalleryPermission() {
        this.permissionRequestType = 2;
        checkStoragePermissions();
    }

    /**
     * Like onBackPressed, this finishes the activity directly, without a confirmation step or
     * saving the form.
     */
    @Override
    public void onBackClicked() {
        finish();
    }
}

/*
 * Runs the screen for posting a house or property classified. It collects title, description,
 * price, land size, floor size, rooms, bathrooms, parking, other facilities and a contact mobile,
 * and shows picked images in a pager. Each field is validated when it gains or loses focus, and
 * updateSubmitButton runs every validator again to enable Next. Next opens a confirmation dialog
 * with action 101, answered in onRejected. With a free post available, a security check leads to
 * uploading the images one at a time, each started from the previous EventBus completion event,
 * then to submitPost; otherwise the fields go as JSON to the payment screen.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;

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
import com.zenvinix.mobile.custom.SizeInputFilter;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import app.adapters.ImagePagerAdapter;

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

import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;

import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.text.SpacingTextWatcher;

import app.model2.Category;

import app.model3.Member;

import app.banner.Banner;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

public class ClassifiedsPostNewClassifiedPropertyHouseActivity extends BaseActivity implements
        OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        ConfirmationDialog.ConfirmationListener {
    private static final String TAG = "ClassifiedsPostNewClassifiedPropertyHouseActivity";
    private ViewPager viewPager;
    private ImagePagerAdapter imageAdapter;
    private PageIndicatorView pageIndicator;
    /**
     * Candidate entries for the bank field. validateInputLayout compares the field text with each
     * entry's name, ignoring case, and keeps the first match in selectedCity.
     */
    private ArrayList<Banner> cityList = new ArrayList<>();
    /**
     * Chooses where the next picked or captured image goes. Values 1, 2 and 3 make the camera and
     * gallery handlers write firstImageUri, secondImageUri or thirdImageUri (3 also marks the
     * selfie view). Value 4 makes onActivityResult append the image to the pager. Every click
     * handler sets this field before it launches a picker.
     */
    private int imageTarget = 0;
    private AppCompatImageView selfieImageView, shopImageView;
    private RelativeLayout uploadSelfieLayout, uploadShopImageLayout;
    private LinearLayout selfieMainLayout, selfieImageLayout;
    /**
     * File paths written by handleCameraImageResult and handleGalleryImageResult for targets 1 to
     * 3. The camera handler parses the stored value back to find the file it rewrites, so the
     * value must be set before that handler runs.
     */
    private String firstImageUri = "";
    private String secondImageUri = "";
    private String thirdImageUri = "";
    private TextInputLayout mobileInputLayout, nicInputLayout, emailInputLayout, addressInputLayout, roomsInputLayout, parkingInputLayout, otherFacilitiesInputLayout, bathroomsInputLayout, descriptionInputLayout, campaignTitleInputLayout, brandNameInputLayout, amountInputLayout, categoryInputLayout, sizeInputLayout, landSizeInputLayout, engineCapacityInputLayout, fuelTypeInputLayout, trackTypeInputLayout, distanceInputLayout, bankInputLayout;
    private RelativeLayout deleteAccountLayout;
    private LinearLayout addNewImageLayout, trackTypeErrorLayout, fuelTypeErrorLayout, engineCapacityErrorLayout, distanceErrorLayout, brandNameErrorLayout, addressErrorLayout, landSizeErrorLayout, otherFacilitiesErrorLayout, parkingErrorLayout, bathroomsErrorLayout, amountErrorLayout, mobileErrorLayout, nicErrorLayout, emailErrorLayout, bankErrorLayout, titleErrorLayout, descriptionErrorLayout, titleSubErrorLayout1, titleSubErrorLayout2, sizeErrorLayout, roomsErrorLayout;
    private AppCompatCheckBox feeCheckBox;
    private CustomFontButton nextButton, confirmButton, cancelButton;
    private ScrollView scrollView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontTextView expiresOnTextView, addTamilTextView, addSinhalaTextView;
    /**
     * Set to 1 by requestCameraPermissions (camera plus both storage permissions) or to 2 by
     * requestGalleryPermissions (storage only), then read by requestMediaPermissions. It keeps its
     * value, so the re-run from onRequestPermissionsResult asks for the same set again.
     */
    private int permissionRequestType;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    private DrawerMenuFragment drawerMenuFragment;
    private LinearLayout tamilTitleLayout, sinhalaTitleLayout;
    private final double defaultWeight = 1f;
    private final double defaultOffset = 0f;
    private final double defaultScale = 0f;
    private Category category;
    private final int initialIndex = 0;
    /**
     * Holds the date from onDateSet as year-MM-dd with zero-padded month and day.
     */
    private String formattedDate = "";
    /**
     * Request codes for video capture and for picking a video. onActivityResult compares results
     * against pickVideoRequestCode and copies the chosen file into videoPath.
     */
    private final int videoCaptureRequestCode = 401;
    private final int pickVideoRequestCode = 402;
    private String deliveryMode = "";
    private String videoPath = "";
    private String secondaryPath = "";
    /**
     * provinceId and districtId are passed to ClassifiedPostJob in submitPost exactly as they
     * stand.
     */
    private String districtId;
    /**
     * Pages backing the image pager. An entry that has an "imageName" key holds a local file path.
     * An empty JSONObject is a placeholder page that lets the user tap to add the first image.
     * addEmptyImageSlot and removeEmptyImages keep the list non-empty: the placeholder exists only
     * while no real image has been added.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    /**
     * Snapshot of the image paths, split from a comma-joined string in uploadAllImages. The upload
     * event handler indexes it with currentImageIndex to choose the next file to send.
     */
    private List<String> imageNameList;
    private String provinceId;
    private Banner selectedCity;
    /**
     * Read from preferences with a default of 15. In onCreate, 16 selects the category's Sinhala
     * name, 17 selects the Tamil name, and any other value selects the default name.
     */
    private int selectedLanguage = 0;
    /**
     * Path of the most recent image returned with request code 102. updateSubmitButton requires it
     * to be non-empty, so Next stays disabled until an image has been picked through that route.
     */
    private String uploadedImageUriValue = "";
    /**
     * Comma-joined names reported by successful upload events, in the order the uploads finished.
     * submitPost sends this string as the image list.
     */
    private String uploadedImageNames = "";
    /**
     * uploadedImageCount counts successful uploads and is compared with imageObjects.size().
     * currentImageIndex points into imageNameList. uploadAllImages resets both to zero before each
     * run.
     */
    private int uploadedImageCount;
    private int currentImageIndex = 0;
    private boolean bankWatcherAdded = false;

    /**
     * Builds the form. It binds views, wires the image pager, the language-title toggles, the fee
     * checkbox, the confirm panel and the drawer, then attaches the field listeners. Only after
     * that does it pre-fill the mobile number and read the category extra. The order matters:
     * listeners must exist before setText so the pre-filled number passes through them, and the
     * first updateSubmitButton needs every layout already bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_new_classified_property_house);

        addressInputLayout = findViewById(R.id.tilEtAddress);
        addressErrorLayout = findViewById(R.id.llError31);

        brandNameInputLayout = findViewById(R.id.tilEtBrandName);
        brandNameErrorLayout = findViewById(R.id.llError30);

        distanceInputLayout = findViewById(R.id.tilEtDistanceDriven);
        distanceErrorLayout = findViewById(R.id.llError20);

        engineCapacityInputLayout = findViewById(R.id.tilEtEngineCapacity);
        engineCapacityErrorLayout = findViewById(R.id.llError19);

        fuelTypeInputLayout = findViewById(R.id.tilEtFuelType);
        fuelTypeErrorLayout = findViewById(R.id.llError18);

        trackTypeInputLayout = findViewById(R.id.tilEtTrackType);
        trackTypeErrorLayout = findViewById(R.id.llError17);

        // Read once here, so changing the language preference later does not change which category
        // name this screen shows.
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        addNewImageLayout = findViewById(R.id.llAddNewImage);

        addNewImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiresOnTextView = findViewById(R.id.tvExpiresOn);
        // The expiry label shows today plus 14 days, formatted dd-MM-yyyy. Calendar.add carries
        // overflow into the month and year, so the 25th of a 30-day month displays as the 9th of
        // the following month.
        final Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 14);
        String modifiedDate = dateFormat.format(c.getTime());
        expiresOnTextView.setText(modifiedDate);

        sizeInputLayout = findViewById(R.id.tilEtSize);
        sizeErrorLayout = findViewById(R.id.llError15);

        roomsInputLayout = findViewById(R.id.tilEtRooms);
        roomsErrorLayout = findViewById(R.id.llError12);

        bathroomsInputLayout = findViewById(R.id.tilEtBathrooms);
        bathroomsErrorLayout = findViewById(R.id.llError13);

        parkingInputLayout = findViewById(R.id.tilEtParkingSpaces);
        parkingErrorLayout = findViewById(R.id.llError14);

        otherFacilitiesInputLayout = findViewById(R.id.tilEtOtherFacilities);
        otherFacilitiesErrorLayout = findViewById(R.id.llError16);

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        // Removal is turned off here, so the adapter's remove callback below runs only if
        // something else turns removal back on.
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);

        viewPager.setAdapter(imageAdapter);
        // The count is 0 at this point because the placeholder page is only added further down by
        // addEmptyImageSlot.
        pageIndicator.setCount(imageObjects.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }
        });

        // Sets target 4 before starting the image chain, so the result is routed into the pager
        // branch of onActivityResult and not into the file-path handlers.
        addNewImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyHouseActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });

        // Tapping an image slot starts the same picker chain as the add-new layout. Opening an
        // image passes its path to ZoomImageActivity under "ImgUrl".
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject image) {
                imageTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyHouseActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }

            @Override
            public void onImageOpened(String imageUri) {
                startActivity(new Intent(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageUri));
            }

            @Override
            public void onImageRemoved(int index) {
                // After a removal the pager is rebuilt from scratch. If the list becomes empty, a
                // placeholder page is added first so the pager is never empty. The view then jumps
                // to the last page: removing index 1 from three images leaves two, and the current
                // item becomes 1.
                imageObjects.remove(index);
                if (imageObjects.size() == 0) {
                    addEmptyImageSlot();
                }
                viewPager.invalidate();
                viewPager.setAdapter(imageAdapter);
                imageAdapter.setImages(imageObjects);
                imageAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageObjects.size());
                viewPager.setCurrentItem(imageObjects.size() - 1);
            }
        });

        // Keeps up to ten pages on each side of the current page alive, so images already added
        // are not rebuilt while the user swipes.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setImages(imageObjects);
        imageAdapter.notifyDataSetChanged();

        // Makes sure the pager starts with one placeholder page and that the add-new layout starts
        // hidden.
        addEmptyImageSlot();

        categoryInputLayout = findViewById(R.id.tilEtCategory);
        amountInputLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        bankInputLayout = findViewById(R.id.tilEtBank);
        bankErrorLayout = findViewById(R.id.llError6);

        mobileInputLayout = findViewById(R.id.tilEtMobileNumber);
        landSizeInputLayout = findViewById(R.id.tilEtLandSize);
        landSizeErrorLayout = findViewById(R.id.llError4);

        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);

        addSinhalaTextView = findViewById(R.id.tvAddSinhala);
        addTamilTextView = findViewById(R.id.tvAddTamil);
        addSinhalaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSinhalaTextView.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        addTamilTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTamilTextView.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        feeCheckBox = findViewById(R.id.feeCheckBox);
        // The fee is formatted with "%.0f" in the English locale, so 50.0 always appears as "50",
        // whatever the device locale is.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.0)));
        // Re-checks the Next button state each time the box is ticked or cleared.
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updateSubmitButton();
            }
        });

        campaignTitleInputLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionInputLayout = findViewById(R.id.tilEtDescription);
        nicInputLayout = findViewById(R.id.tilEtNIC);
        emailInputLayout = findViewById(R.id.tilEtEmail);

        titleErrorLayout = findViewById(R.id.llError1);
        titleSubErrorLayout1 = findViewById(R.id.llError1_1);
        titleSubErrorLayout2 = findViewById(R.id.llError1_2);
        descriptionErrorLayout = findViewById(R.id.llError2);

        mobileErrorLayout = findViewById(R.id.llError5);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);

        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);

        uploadShopImageLayout = findViewById(R.id.rlUploadShopImage);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        // Hides the confirm panel, then starts ClassifiedsPaymentActivity with the title,
        // description, joined image paths, contact and category id as a JSON string under "DATA",
        // and the Category object under "CATEGORY". If anything in the try block throws (for
        // example, when no category extra was supplied), the keys already put are still sent.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConfirmVisibility(false);
                Intent intent = new Intent(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject data = new JSONObject();
                try {
                    data.put("title", campaignTitleInputLayout.getEditText().getText().toString());
                    data.put("description", descriptionInputLayout.getEditText().getText().toString());
                    // Joins the paths of real images only and skips placeholders. Pages [a, {}, b]
                    // produce "a,b", and a list holding only the placeholder produces "".
                    String names = "";
                    for (int i = 0; i < imageObjects.size(); i++) {
                        JSONObject imageObject = imageObjects.get(i);
                        if (imageObject.has("imageName")) {
                            if (names.equalsIgnoreCase("")) {
                                names = imageObject.getString("imageName");
                            } else {
                                names = names + "," + imageObject.getString("imageName");
                            }
                        }
                    }
                    data.put("images", names);
                    data.put("contact", mobileInputLayout.getEditText().getText().toString());
                    data.put("category", category.getId());
                } catch (Exception e) {
                    // do nothing
                }

                intent.putExtra("DATA", data.toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        });
        // Cancelling only hides the panel; the field values and images stay as they are.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConfirmVisibility(false);
            }
        });

        uploadSelfieLayout = findViewById(R.id.rlUploadSelfie);
        uploadShopImageLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);

        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Puts the drawer menu fragment into container_view before setupNavigationDrawer runs.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        // The selfie tile sets target 3 and shows a guide dialog that cannot be dismissed by
        // tapping outside it. The image chain starts only when that dialog calls back onProceed.
        uploadSelfieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 3;

                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                FragmentManager fm = ClassifiedsPostNewClassifiedPropertyHouseActivity.this.getSupportFragmentManager();
                DialogFragment dialogFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                dialogFragment.setCancelable(false);
                dialogFragment.show(fm, "loanImageGuideDialogFragment");
            }
        });
        // The shop-image tile behaves like the pager's add button: target 4, keyboard hidden, then
        // the same picker chain.
        uploadShopImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 4;

                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyHouseActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });

        // Next does not submit straight away. It opens ConfirmationDialog with action 101, and
        // that dialog's callback, onRejected, decides between the free-post upload path and the
        // payment screen.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConfirmationPopup(getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });

        // The confirm panel starts hidden, so Next is the only visible action at first.
        setConfirmVisibility(false);

        setKeyboardVisibilityListener(this);
        setupFieldListeners();

        // Pre-fills the contact field from the stored mobile number. The updateSubmitButton call
        // after it makes the button state, and each field's error display, reflect that pre-filled
        // value straight away.
        mobileInputLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        updateSubmitButton();

        // The category comes only from the "DATA" extra. Without it, category stays null, the
        // category field stays empty, and the later category.getId() calls throw inside their try
        // blocks.
        if (getIntent().hasExtra("DATA")) {
            category = (Category) getIntent().getSerializableExtra("DATA");
            if (selectedLanguage == 16) {
                categoryInputLayout.getEditText().setText(category.getNameSi());
            } else if (selectedLanguage == 17) {
                categoryInputLayout.getEditText().setText(category.getNameTa());
            } else {
                categoryInputLayout.getEditText().setText(category.getNameEn());
            }

        }

    }

    /**
     * Writes a same-size scaled copy of the bitmap into MediaStore with the title
     * "<mobile>-<millis>", using the stored mobile number and the current time, then parses the
     * string MediaStore returns into a Uri.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        Bitmap bitmapImage = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapImage, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(path);
    }

    /**
     * Validates one field and returns whether it is acceptable. Fields are told apart by identity
     * against the layout fields, so the argument must be one of them. For each field, the matching
     * error layout is updated through CryptoUtils.showFieldError: a message string for invalid
     * text, null for valid or empty text. Empty required fields therefore return false without
     * showing any message. Layouts with no branch here, such as address, always return true.
     */
    private boolean validateInputLayout(TextInputLayout inputLayout) {
        if (!bankWatcherAdded) {
        bankWatcherAdded = true;
        bankInputLayout.getEditText().addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bankInputLayout.getEditText().getText().toString().length();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });
        }
        // The price only has to be non-empty: empty returns false, and any other text clears the
        // error and continues.
        if (inputLayout == amountInputLayout) {
            if (!amountInputLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amountInputLayout.getEditText().getText().toString();
            }

            if (inputLayout.getEditText().getText().length() <= 0) {
                CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                return false;
            }
            if (amountInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                return false;
            }
            CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
        }
        // The bank field is optional: empty text passes. Non-empty text must equal an entry name
        // in cityList, ignoring case. A match stores the entry in selectedCity, rewrites the text
        // with the entry's own spelling and closes the suggestion list. No match shows
        // invalid_city and returns false.
        if (inputLayout == bankInputLayout) {
            if (inputLayout.getEditText().getText().toString().length() > 0) {
                boolean found = false;
                for (Banner city : cityList) {
                    if (inputLayout.getEditText().getText().toString().equalsIgnoreCase(city.getName())) {
                        found = true;
                        selectedCity = city;
                        inputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankInputLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);

                        break;
                    }
                }
                if (found == false) {
                    CryptoUtils.showFieldError(inputLayout, getResources().getString(R.string.invalid_city), bankErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            }
        }
        // Spaces are removed before CryptoUtils.isValidMobileNumber, so the "xxx xxx xxxx" grouping
        // typed into the field does not count against it. Empty text fails without a message;
        // other invalid text shows invalid_mobile_number.
        if (inputLayout == mobileInputLayout) {
            if (!CryptoUtils.isValidMobileNumber(inputLayout.getEditText().getText().toString().replace(" ", ""))) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_mobile_number), mobileErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            }
        } else if (inputLayout == campaignTitleInputLayout) {
            // The bounds are strict: a title passes only with 4 to 99 characters. "abc" fails with
            // invalid_title, and 100 characters also fails.
            if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_title), titleErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == landSizeInputLayout) {
            // Land size, parking, other facilities, bathrooms, rooms and size all follow the same
            // rule: any non-empty text passes and empty text fails without a message. Their
            // content is not checked here.
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, landSizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, landSizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), landSizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == parkingInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, parkingErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, parkingErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_storage), parkingErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == otherFacilitiesInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, otherFacilitiesErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, otherFacilitiesErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_transmission), otherFacilitiesErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == bathroomsInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, bathroomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, bathroomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_os), bathroomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == roomsInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, roomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, roomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_os), roomsErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == sizeInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, sizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, sizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_model), sizeErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        } else if (inputLayout == descriptionInputLayout) {
            // A description needs more than three characters. "abcd" passes, "abc" shows
            // invalid_description, and empty fails without a message.
            if (inputLayout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_description), descriptionErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
                return false;
            }
        }

        // Email and NIC are checked only through their own focus listeners, because
        // validateAllFields does not include them. For each, non-empty text must pass the matching
        // CryptoUtils check, and empty text returns false with the error cleared.
        if (inputLayout == emailInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (!CryptoUtils.isValidEmail(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_email), emailErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
            } else {
                CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                return false;
            }
        }
        if (inputLayout == nicInputLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (!CryptoUtils.isValidNic(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_nic), nicErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                }
            } else {
                CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every validator into its own variable instead of chaining them with &&. That way no
     * call is short-circuited, and a single pass refreshes the error display of every field even
     * after one has already failed. The result is the AND of all of them.
     */
    private boolean validateAllFields() {
        boolean hasValidFirstName = validateInputLayout(campaignTitleInputLayout);
        boolean hasDescription = validateInputLayout(descriptionInputLayout);
        boolean hasValidInput = validateInputLayout(amountInputLayout);
        boolean hasLand = validateInputLayout(landSizeInputLayout);
        boolean hasValidModel = validateInputLayout(sizeInputLayout);
        boolean hasRooms = validateInputLayout(roomsInputLayout);
        boolean hasBathrooms = validateInputLayout(bathroomsInputLayout);
        boolean hasValidMobile = validateInputLayout(mobileInputLayout);
        boolean hasAddress = validateInputLayout(addressInputLayout);
        boolean hasParking = validateInputLayout(parkingInputLayout);
        boolean hasFacilities = validateInputLayout(otherFacilitiesInputLayout);
        return hasValidFirstName && hasDescription && hasValidInput && hasLand && hasValidModel && hasRooms && hasBathrooms && hasValidMobile && hasAddress && hasParking && hasFacilities;

    }

    /**
     * Sets up formatting, input filters, focus validation and Done-key handling for the form
     * fields. The mobile field gets a space-inserting watcher at positions 3 and 6, a phone keypad
     * and a 12-character limit. That limit fits ten digits plus the two spaces shown in the "xxx
     * xxx xxxx" hint.
     */
    private void setupFieldListeners() {
        mobileInputLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileInputLayout.getEditText(), " ", 3, 6));
        mobileInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInputLayout.getEditText().setHint("xxx xxx xxxx");
        mobileInputLayout.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.DIGITS_FILTER,
                new InputFilter.LengthFilter(12)
        });

        // The focus listeners ignore hasFocus, so a field is validated both when it gains focus
        // and when it loses it.
        addressInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(addressInputLayout);
            }
        });

        brandNameInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(brandNameInputLayout);
            }
        });

        distanceInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(distanceInputLayout);
            }
        });

        engineCapacityInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(engineCapacityInputLayout);
            }
        });

        fuelTypeInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(fuelTypeInputLayout);
            }
        });

        trackTypeInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(trackTypeInputLayout);
            }
        });

        otherFacilitiesInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(otherFacilitiesInputLayout);
            }
        });
        parkingInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(parkingInputLayout);
            }
        });
        bathroomsInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(bathroomsInputLayout);
            }
        });
        amountInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(amountInputLayout);
            }
        });
        // setFilters replaces the whole filter array, so SizeInputFilter becomes the only filter
        // on the size field.
        sizeInputLayout.getEditText().setFilters(new InputFilter[]{
                new SizeInputFilter()
        });
        sizeInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(sizeInputLayout);
            }
        });
        roomsInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(roomsInputLayout);
            }
        });
        landSizeInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(landSizeInputLayout);
            }
        });
        mobileInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(mobileInputLayout);
            }
        });
        campaignTitleInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(campaignTitleInputLayout);
            }
        });
        descriptionInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(descriptionInputLayout);
            }
        });

        emailInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(emailInputLayout);
            }
        });

        nicInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(nicInputLayout);
            }
        });

        // On the Done key each field re-checks the Next button. The listeners return false, so the
        // IME's default Done handling still happens afterwards.
        addressInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        brandNameInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        distanceInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        engineCapacityInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        fuelTypeInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        trackTypeInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        otherFacilitiesInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        parkingInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        bathroomsInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        amountInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        sizeInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        roomsInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        landSizeInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        mobileInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        campaignTitleInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        descriptionInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        emailInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        nicInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
     * Handles the post-job result on the main thread. On success it opens the payment result
     * screen as a success. Otherwise it shows the server message, unless that message is null,
     * empty or the literal "null", in which case the default error text is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult response) {
        hideLoading();
        if (response.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);

        } else {
            if (response.getMessage() != null && !response.getMessage().equalsIgnoreCase("") && !response.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, null, response.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Drives the sequential upload. A failed or missing status hides loading, shows a snackbar and
     * stops the chain, leaving the counters where they were until uploadAllImages resets them. A
     * success appends the returned name and advances both counters. With three images, the first
     * two events start uploads of indexes 1 and 2, and the third event, when the count equals
     * imageObjects.size(), calls submitPost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        if (event.getStatus() == null || !event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            showSnackbar(amountInputLayout, getResources().getString(R.string.image_upload_failed));
        } else {
            uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? event.getImageName() : uploadedImageNames + "," + event.getImageName();
            uploadedImageCount++;
            currentImageIndex++;
            if (imageObjects.size() == uploadedImageCount) {
                submitPost();
            } else {
                uploadImage(imageNameList.get(currentImageIndex));
            }
        }
    }

    /**
     * Called before a real image is appended. It drops every placeholder so the new image is not
     * listed after an empty page, and shows the add-new layout. If the list is already empty, it
     * adds a placeholder instead.
     */
    private void removeEmptyImages() {
        if (imageObjects.size() > 0) {
            Iterator<JSONObject> iterator = imageObjects.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addNewImageLayout.setVisibility(View.VISIBLE);
        } else {
            addEmptyImageSlot();
        }
    }

    /**
     * Hides the add-new layout while the placeholder is on screen, appends the empty entry, and
     * reattaches the adapter so the pager rebuilds its pages.
     */
    private void addEmptyImageSlot() {
        addNewImageLayout.setVisibility(View.GONE);
        imageObjects.add(new JSONObject());
        viewPager.invalidate();
        viewPager.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Both back paths simply finish the activity, with no prompt to keep or discard the entered
     * data.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called once the in-app password dialog is completed. The entered value is kept in
     * deliveryMode and the upload chain starts straight away.
     */
    @Override
    public void onPasswordEntered(String password, Boolean pinNumber) {
        deliveryMode = password;
        uploadAllImages();
    }

    @Override
    public void onPasswordCancelled(Boolean pinNumber) {

    }

    /**
     * Resets the counters and the collected names, then builds imageNameList from the paths of
     * real images and uploads the first one; each completion event starts the next. With no real
     * images, "".split(",") gives one empty string, so uploadImage is called with "". Any
     * exception here ends the method without starting an upload.
     */
    private void uploadAllImages() {
        uploadedImageNames = "";
        try {
            uploadedImageCount = 0;
            currentImageIndex = 0;
            String names = "";
            for (int i = 0; i < imageObjects.size(); i++) {
                JSONObject imageObject = imageObjects.get(i);
                if (imageObject.has("imageName")) {
                    if (names.equalsIgnoreCase("")) {
                        names = imageObject.getString("imageName");
                    } else {
                        names = names + "," + imageObject.getString("imageName");
                    }
                }
            }
            imageNameList = Arrays.asList(names.split(","));
            uploadImage(imageNameList.get(currentImageIndex));
        } catch (Exception e) {

        }

    }

    /**
     * Gates the free-post path. Security option 1 shows the in-app password dialog, which
     * continues in onPasswordEntered. Otherwise a device with a secure lock screen asks for the
     * device credential, and onActivityResult continues on RESULT_OK. With no secure lock, nothing
     * is uploaded: the delete-all-payment-methods job is queued if its preference flag is set, and
     * a mandatory-security dialog is shown.
     */
    private void checkSecurityAndProceed() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = this.getSupportFragmentManager();
            EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            dialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this,
                        "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok),
                        "",
                        null,
                        false,
                        0,
                        false,
                        0, false);
            }
        }
    }

    /**
     * Checks the permissions for the current permissionRequestType and shows the video source
     * dialog once they are all held. If no rationale is due for any of them (the first request, or
     * after "don't ask again"), it requests them with code 9 (camera set) or 10 (storage set).
     * Otherwise it shows a dialog that leads to the app settings.
     */
    private void requestMediaPermissions() {
        if (permissionRequestType == 1) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            if (PermissionUtils.hasPermissions(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, permissions)) {
                showVideoSourceDialog();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, permissions, 9);
                } else {

                    boolean showCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean showWriteExternalStorage = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean showReadExternalStorage = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    String message = getString(R.string.permission_required);
                    String description = getString(R.string.allow_both_permisions);
                    String positiveLabel = getString(R.string.go_to_settings);

                    showPermissionDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, message, description, positiveLabel, new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                }
            }
        } else {
            if (PermissionUtils.hasPermission(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showVideoSourceDialog();
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, permissions, 10);
                } else {
                    String message = getString(R.string.permission_required);
                    String description = getString(R.string.allow_gallery);
                    String positiveLabel = getString(R.string.go_to_settings);
                    showPermissionDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, message, description, positiveLabel, new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the confirmation dialog's callback. Only action 101, which Next passes, is acted on.
     * If the free-post preference is set, the security check runs and leads to uploading and
     * posting. Otherwise the full property JSON and the Category go to ClassifiedsPaymentActivity,
     * and nothing is uploaded from this screen.
     */
    @Override
    public void onRejected(String submissionId, int action, Serializable data) {
        if (action == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                checkSecurityAndProceed();
            } else {
                Intent intent = new Intent(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject object = buildPostJson();
                intent.putExtra("DATA", object.toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        }
    }

    /**
     * Queues the upload job for one path with 0 as its second argument and shows loading. When
     * offline it only shows a snackbar; no event follows, so the chain started by uploadAllImages
     * stops at this image.
     */
    private void uploadImage(String imageName) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imageName, 0));
        } else {
            hideLoading();
            showSnackbar(amountInputLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the post with the full JSON, fixed values "2" and "0", the category id as a string,
     * provinceId, districtId and the names returned by the uploads. If category is null, the
     * exception is swallowed and no job is queued.
     */
    private void submitPost() {
        showLoading();
        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), "2", category.getId() + "", "0", provinceId, districtId, uploadedImageNames));
        } catch (Exception e) {

        }
    }

    /**
     * Copies a content Uri into the app's files directory and returns the copy's path, or null on
     * API levels below 26 or on an IOException. The copy is named after the provider's display
     * name; File.getName keeps only its last path segment. A later pick with the same display name
     * overwrites the earlier copy. Data is copied in 1024-byte chunks until read returns -1.
     */
    public static String copyUriToFile(Context context, Uri sourceUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor returnCursor =
                    context.getContentResolver().query(sourceUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String name = new File(returnCursor.getString(nameIndex)).getName();
            returnCursor.close();
            File file = new File(context.getFilesDir(), name);
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(sourceUri)) {

                byte[] buffers = new byte[1024];
                int read = 0;
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
                inputStream.close();
                outputStream.close();
                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Enables Next only when validateAllFields passes, the terms box is ticked and an image path
     * from request 102 is recorded, and swaps the background to match. Because it runs every validator, each call also
     * refreshes the error display of each field.
     */
    private void updateSubmitButton() {
        if (validateAllFields() && uploadedImageUriValue.length() > 0 && feeCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Builds a dialog that the back key cannot dismiss and keeps it in alertDialog. The positive
     * button calls onConfirm and then closes the dialog; the negative button closes it first and
     * then calls onCancel. A null title is simply left unset.
     */
    protected void showPermissionDialog(Context context, String message, String messages, String yes, final ConfirmListener confirmListener) {
        alertDialogBuilder = new AlertDialog.Builder(context);
        if (message != null) {
            alertDialogBuilder.setTitle(message);
        }
        alertDialogBuilder.setMessage(messages).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the payload sent to the post job and to the payment screen. It holds the same base
     * keys as the confirm button's JSON plus the propertyHouse* fields, all as raw field text, so
     * the contact keeps its spaces. If any put or category.getId() throws, the keys already added
     * are returned.
     */
    private JSONObject buildPostJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", campaignTitleInputLayout.getEditText().getText().toString());
            jsonObject.put("description", descriptionInputLayout.getEditText().getText().toString());
            String names = "";
            for (int i = 0; i < imageObjects.size(); i++) {
                JSONObject imageObject = imageObjects.get(i);
                if (imageObject.has("imageName")) {
                    if (names.equalsIgnoreCase("")) {
                        names = imageObject.getString("imageName");
                    } else {
                        names = names + "," + imageObject.getString("imageName");
                    }
                }
            }
            jsonObject.put("images", names);
            jsonObject.put("contact", mobileInputLayout.getEditText().getText().toString());
            jsonObject.put("category", category.getId());
            jsonObject.put("propertyHouseAddress", addressInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseLandSize", landSizeInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseSize", sizeInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseRooms", roomsInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseBathrooms", bathroomsInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseParkingSpace", parkingInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHouseOtherFacilities", otherFacilitiesInputLayout.getEditText().getText().toString());
            jsonObject.put("propertyHousePrice", amountInputLayout.getEditText().getText().toString());
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * Falls back to the Uri's own path when the query returns no cursor. Otherwise it reads the
     * MediaStore DATA column of the first row and closes the cursor.
     */
    private String getRealPathFromUri(Uri srcUri) {
        Cursor cursor = getContentResolver().query(srcUri, null, null, null, null);
        if (cursor == null) {
            return srcUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Post-processes a camera shot for targets 1 to 3. It decodes the file saved at the stored
     * path, builds a thumbnail, rotates both by the orientation tag, saves a copy to MediaStore,
     * then rewrites the original file as JPEG at quality 40 and stores its path back into the
     * target's field. Target 4 sets no path here.
     */
    private void handleCameraImageResult(Intent data) {
        Uri uri;
        String path = "";
        if (imageTarget == 1) {
            uri = Uri.parse(firstImageUri);
            path = getRealPathFromUri(uri);
        } else if (imageTarget == 2) {
            uri = Uri.parse(secondImageUri);
            path = getRealPathFromUri(uri);
        } else if (imageTarget == 3) {
            uri = Uri.parse(thirdImageUri);
            path = getRealPathFromUri(uri);
        }

        BitmapFactory.Options optionsbm = new BitmapFactory.Options();
        optionsbm.inJustDecodeBounds = true;

        int scale = Math.min(optionsbm.outWidth, optionsbm.outHeight);
        optionsbm.inJustDecodeBounds = false;
        optionsbm.inSampleSize = scale;
        optionsbm.inPurgeable = true;

        Bitmap bitmap = null;
        Bitmap thumbnail = null;

        bitmap = BitmapFactory.decodeFile(path, optionsbm);
        // A failure while building the thumbnail leaves thumbnail null. That only affects the
        // selfie checkmark further down, which is skipped when there is no thumbnail.
        try {
            androidx.exifinterface.media.ExifInterface thumbnailExif = new androidx.exifinterface.media.ExifInterface(path);
            byte[] imageData = thumbnailExif.getThumbnail();
            thumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            // do nothing
        }

        androidx.exifinterface.media.ExifInterface exif = null;

        // If the object cannot be created for this path, the method returns before saving,
        // rewriting or storing anything.
        try {
            exif = new androidx.exifinterface.media.ExifInterface(path);
        } catch (Exception e) {
            return;
        }

        int orientation = exif.getAttributeInt("Orientation", 0);

        // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                bitmap = rotateBitmap(bitmap, 90);
                thumbnail = rotateBitmap(thumbnail, 90);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                bitmap = rotateBitmap(bitmap, 180);
                thumbnail = rotateBitmap(thumbnail, 180);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                bitmap = rotateBitmap(bitmap, 270);
                thumbnail = rotateBitmap(thumbnail, 270);
                break;
            }
        }

        Uri myUri = saveBitmapToMediaStore(getApplicationContext(), bitmap);

        // The rewritten bytes replace the file at the original path, so the stored URI still names
        // the same file, now holding the rotated, recompressed image.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int quality = 40;

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        File f = new File(path);
        byte[] byteArray = stream.toByteArray();
        String newImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(stream.toByteArray());
            fo.flush();
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri fileUri = Uri.fromFile(f);

        // Target 3 also swaps the selfie view to a checkmark, but only when a thumbnail was
        // produced.
        if (imageTarget == 1) {
            firstImageUri = Uri.parse(fileUri.getPath()).toString();
        } else if (imageTarget == 2) {
            secondImageUri = Uri.parse(fileUri.getPath()).toString();
        } else if (imageTarget == 3) {
            if (thumbnail != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            thirdImageUri = Uri.parse(fileUri.getPath()).toString();
        }
        updateSubmitButton();
    }

    /**
     * Handles a gallery pick for targets 1 to 3. It resolves the file path, then picks
     * inSampleSize as the largest power of two that still leaves both dimensions at 200 or more
     * after one more halving. For 1600x1200 the loop goes 1 to 2 to 4 and stops at 4 because
     * 1200/4/2 = 150 is under 200, so the image decodes at 400x300.
     */
    private void handleGalleryImageResult(Intent data) {
        final Uri fileUri = data.getData();
        String sourcePath = FilePathUtils.getFilePath(this, fileUri);
        File file = new File(sourcePath);
        final Uri uri = Uri.fromFile(file);
        final String filePath = uri.getPath();
        Bitmap photoBitmap;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        photoBitmap = BitmapFactory.decodeFile(sourcePath, bmOptions);
        int scaleFactor = 1;

        while (bmOptions.outWidth / scaleFactor / 2 >= 200
                && bmOptions.outHeight / scaleFactor / 2 >= 200) {
            scaleFactor *= 2;
        }

        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inJustDecodeBounds = false;

        photoBitmap = BitmapFactory.decodeFile(sourcePath, bmOptions);
        ByteArrayOutputStream outputBstream = new ByteArrayOutputStream();
        // The reduced bitmap is compressed at quality 90 and also inserted into MediaStore under a
        // fixed title. The stored path is still the original file's path.
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputBstream);
        byte[] photoBytes = outputBstream.toByteArray();
        int base64Size = photoBytes.length;
        String encodedstring = Base64.encodeToString(photoBytes, Base64.DEFAULT);
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), photoBitmap, "r2x", null);

        // Only the path of the original file is kept, so later use reads the full-size source, not
        // the reduced copy. Target 4 is not handled in this method.
        if (imageTarget == 1) {
            firstImageUri = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 2) {
            secondImageUri = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 3) {
            thirdImageUri = Uri.parse(uri.getPath()).toString();
        }
        updateSubmitButton();
    }


    /**
     * Keyboard show/hide is used as another moment to re-check the form, which covers fields the
     * user leaves without pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateSubmitButton();
    }

    /**
     * Any exception while building or committing the transaction is printed and swallowed.
     */
    private void addFragment(Fragment fragment, int container, boolean isTransitionAnimated, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            if (isTransitionAnimated) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Both image-source choices go through requestMediaPermissions, and both end in the video
     * source dialog once permissions are held.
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
     * Continues the selfie flow after the guide dialog, using the same chain as the other image
     * buttons plus an extra crop() step. imageTarget is still 3 from the selfie tap, so a 102 result
     * skips the pager branch in onActivityResult.
     */
    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyHouseActivity.this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    /**
     * Each request method sets the type first, because requestMediaPermissions reads
     * permissionRequestType to decide which permissions to check.
     */
    public void requestCameraPermissions() {
        permissionRequestType = 1;
        requestMediaPermissions();
    }

    public void requestGalleryPermissions() {
        permissionRequestType = 2;
        requestMediaPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadAllImages();
            }
        } else if (requestCode == pickVideoRequestCode || requestCode == videoCaptureRequestCode) {
            if (data != null) {
                Uri selectedVideoUri = data.getData();
                videoPath = copyUriToFile(this, selectedVideoUri);

            }
            updateSubmitButton();
        }
        if (requestCode == 101 || (requestCode == 102 && resultCode == RESULT_OK)) {
            Uri resultUri = data.getData();
            String path;
            if (resultUri.toString().contains("content://")) {
                path = copyUriToFile(this, resultUri);
            } else {
                path = FilePathUtils.getFilePath(this, resultUri);
            }
            // For target 4, the placeholder pages are removed before the new path is appended,
            // then the pager is rebuilt and moved to the last page. From the starting state of one
            // placeholder, the first pick leaves [image], an indicator count of 1 and current item
            // 0.
            if (imageTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                // Only request 102 records uploadedImageUriValue, which is what updateSubmitButton
                // needs before it enables Next.
                if (requestCode == 102 && path != null) {
                    uploadedImageUriValue = path;
                }
                try {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("imageName", path);
                    removeEmptyImages();
                    imageObjects.add(imageObject);
                    viewPager.invalidate();
                    viewPager.setAdapter(imageAdapter);
                    imageAdapter.setImages(imageObjects);
                    imageAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageObjects.size());
                    viewPager.setCurrentItem(imageObjects.size() - 1);
                } catch (Exception e) {

                }
            }
            updateSubmitButton();
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                handleCameraImageResult(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                handleGalleryImageResult(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                getIntent().putExtras(data.getExtras());
            }
        }
        updateSubmitButton();
    }

    /**
     * Builds year-MM-dd from the picker. The month index is 0-based and is incremented first.
     * Values below 10 get a leading zero, so month index 8 and day 3 become "09" and "03".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String o = "";
        String p = "";
        monthOfYear++;
        if (monthOfYear < 10) {
            o = "0" + monthOfYear;
        } else {
            o = monthOfYear + "";
        }
        if (dayOfMonth < 10) {
            p = "0" + dayOfMonth;
        } else {
            p = dayOfMonth + "";
        }

        formattedDate = year + "-" + o + "-" + p;
        updateSubmitButton();
    }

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

    /**
     * Opens the system picker over external videos with request code 402. onActivityResult then
     * copies the chosen file into videoPath with copyUriToFile.
     */
    public void pickVideoFromGallery() {
        Intent pickVideoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickVideoIntent, pickVideoRequestCode);
    }

    /**
     * Item 0 picks an existing video and item 1 records a new one. Both the camera and the gallery
     * permission paths end here once their permissions are held.
     */
    private void showVideoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        builder.setItems(new String[]{"Select video from gallery", "Record video from camera"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickVideoFromGallery();
                        break;
                    case 1:
                        startVideoCapture();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Starts the system video recorder; its result comes back under request code 401.
     */
    private void startVideoCapture() {
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(videoCaptureIntent, videoCaptureRequestCode);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Cancelling the confirmation dialog only hides the keyboard; the form keeps all its values.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(ClassifiedsPostNewClassifiedPropertyHouseActivity.this);
    }

    /**
     * Counts notifications by splitting the stored string on "\n \n": "a\n \nb" gives 2, and an
     * empty string gives 0 without splitting. The count goes into a new DrawerNotificationItem for
     * the drawer placeholder, which is only touched when drawerView exists.
     */
    @Override
    public void onNotificationsUpdated() {
        String jsonString = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (jsonString.length() > 0) {
            String notifications[] = jsonString.split("\n \n");
            count = notifications.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    /**
     * Code 9 needs every requested permission held; code 10 reads only the first grant result.
     * When it is granted, requestMediaPermissions runs again,
     * finds the permissions held and shows the video source dialog. When it is denied and no
     * rationale is due (the "don't ask again" case), a dialog offers the system settings screen
     * with request code 19. When a rationale is due, nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9: {

                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestMediaPermissions();

                } else {

                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    } else {
                        showErrorDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this,
                                getString(R.string.permission_required),
                                getString(R.string.camera_permissions),
                                getString(R.string.go_to_settings), getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {

                                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }

                                }, false, 0, false, 0, false);
                    }
                }
                break;
            }
            case 10: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();

                } else {

                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    } else {

                        showErrorDialog(ClassifiedsPostNewClassifiedPropertyHouseActivity.this,
                                getString(R.string.permission_required),
                                getString(R.string.allow_gallery),
                                getString(R.string.go_to_settings),
                                getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {

                                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }

                                }, false, 0, false, 0, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Places one marker at the fixed coordinates and moves the camera there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney)
                .title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    /**
     * Shows either the confirm panel or Next, never both. On API 29 and above the scroll view also
     * moves to bring the panel into view; older versions leave the scroll position unchanged.
     */
    private void setConfirmVisibility(boolean visible) {
        if (visible) {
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
     * A submit from the confirmation dialog does nothing here. Only onRejected with action 101
     * moves the post forward.
     */
    @Override
    public void onSubmitted(String submissionId, int action, Serializable data) {
    }

    /**
     * The action code passed here comes back unchanged in the dialog's callbacks, and that is how
     * onRejected recognises 101.
     */
    private void openConfirmationPopup(String data, int action, Member member) {
        FragmentManager fm = this.getSupportFragmentManager();
        ConfirmationDialog dialogFragment = ConfirmationDialog.newInstance(data, action, member);
        dialogFragment.show(fm, "app_confirmation_popup");
    }

    /**
     * Opens the result screen with request code 65. The intent carries the success flag, refNumber
     * as the account or mobile number, lkrMode as shouldSaveContact, the fixed action and
     * productType "-2008", an empty transaction id, and goBackToDashboard set to true.
     */
    private void openPaymentResult(boolean success, String tranNumber, String refNumber, String amount, boolean lkrMode, Object product) {
        Intent intent = new Intent(ClassifiedsPostNewClassifiedPropertyHouseActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2008");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", refNumber);
        intent.putExtra("productType", "-2008");
        intent.putExtra("shouldSaveContact", lkrMode);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }
}

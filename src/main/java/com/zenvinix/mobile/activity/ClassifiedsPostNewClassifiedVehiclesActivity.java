/*
 * Collects a vehicle classified listing and sends it either to a payment screen or, for a free
 * post, through a photo upload chain and a post job. Text fields, two spinners and a pager of
 * picked photos feed validateField and isFormValid. updateSubmitButton enables Next only when
 * those pass and selfiePath is set. Next opens a confirmation dialog whose callback either starts
 * ClassifiedsPaymentActivity with the listing JSON or asks for a password or device credential.
 * After that check, photos upload one at a time, then submitClassifiedPost runs, and its result
 * event opens PaymentResultActivity or an error dialog.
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
import android.media.ExifInterface;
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model2.Category;

import app.model3.Member;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

import app.banner.Banner;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.text.SpacingTextWatcher;

import com.github.dhaval2404.imagepicker.ImagePicker;


/**
 * Acts as the listener for every dialog it opens (image guide, capture method, date picker,
 * password entry, confirmation) and for the base activity's tab and keyboard callbacks. Results
 * therefore come back as method calls on this instance rather than as returned values, and they
 * share the fields below.
 */
public class ClassifiedsPostNewClassifiedVehiclesActivity extends BaseActivity implements OnMapReadyCallback
        , DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener
        , ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, ConfirmationDialog.ConfirmationListener {

    private static final String TAG = "ClassifiedsPostNewClassifiedVehiclesActivity";

    private LinearLayout selfieLayout, selfieImageLayout, addImageLayout;
    private RelativeLayout progressLayout;
    private TextInputLayout amountLayout, bankLayout, mobileNumberLayout, conditionLayout, campaignTitleLayout, descriptionLayout, nicLayout, emailLayout;
    private TextInputLayout categoryLayout;
    private AppCompatImageView selfieImageView, shopImageView;
    private RelativeLayout selfieUploadLayout, shopImageUploadLayout;
    private LinearLayout titleErrorLayout, errorLayoutSubOne, errorLayoutSubTwo,
            descriptionErrorLayout, conditionErrorLayout, nicErrorLayout, emailErrorLayout, mobileNumberErrorLayout, amountErrorLayout, bankErrorLayout;

    private CustomFontButton nextButton;
    private PlaceHolderView drawerPlaceholder;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Selects which slot a picked or captured image belongs to: 4 for the photo pager, 3 for
     * thirdImagePath, 1 and 2 for firstImagePath and secondImagePath. Each click sets it before
     * the picker starts, so onActivityResult and the process methods read whichever target was
     * chosen last.
     */
    private int mediaTarget = 0;
    /**
     * Slot paths filled by processCapturedImage and processPickedImage. For a captured image the
     * current value is first parsed as the source URI, then replaced with the path of the
     * rewritten file.
     */
    private String firstImagePath = "";
    private String secondImagePath = "";
    /**
     * thirdImagePath has no initializer and starts null; only selectedDate starts as an empty
     * string.
     */
    private String thirdImagePath, selectedDate = "";
    /**
     * A value of 1 asks for camera and storage permissions; any other value asks only for storage,
     * as checkMediaPermissions shows.
     */
    private int permissionMode;
    private final double defaultScale = 1.0f, defaultOffsetX = 0f, defaultOffsetY = 0f;
    private CustomFontButton cancelButton, confirmButton;

    private AlertDialog alertDialog;

    private final int zeroValue = 0;

    private CustomFontTextView addSinhalaText, addTamilText;
    private LinearLayout sinhalaTitleLayout, tamilTitleLayout;

    /**
     * Set only when an image arrives with request code 102 for the pager target;
     * updateSubmitButton keeps Next disabled while it is empty.
     */
    private String selfiePath = "";

    private AlertDialog.Builder dialogBuilder;
    /**
     * Request codes for the two video intents; a result under either is copied into the app's
     * files directory by onActivityResult.
     */
    private final int videoCaptureRequestCode = 401;
    private final int videoPickRequestCode = 402;
    private CustomFontTextView expiryDateText;
    private String callbackText = "", pickedVideoPath = "", tempText = "";
    private AppCompatCheckBox termsCheckBox;
    /**
     * Candidates that validateField matches against the bankLayout text; a case-insensitive name
     * match becomes selectedCity.
     */
    private ArrayList<Banner> cityList = new ArrayList<>();
    private Banner selectedCity;
    private String profileId, profileToken;
    private Category categoryItem;
    private ViewPager imagePager;
    /**
     * Backing list for the photo pager. Real entries hold an imageName key with a local file path.
     * An empty JSONObject is a placeholder that resetImagePager adds so the pager has a page when
     * no photo exists, and refreshImageItems strips it before the next real photo is appended.
     */
    private ArrayList<JSONObject> imageItems = new ArrayList<>();
    private ImagePagerAdapter imagePagerAdapter;
    private PageIndicatorView pageIndicator;

    private TextInputLayout modelLayout, subModelLayout, bodyStyleLayout, yearLayout, vehicleTypeLayout, brandLayout;
    private TextInputLayout mileageLayout, engineCapacityLayout, trackTypeLayout;
    private LinearLayout modelErrorLayout, subModelErrorLayout, yearErrorLayout, bodyStyleErrorLayout, errorLayoutSixteen, trackTypeErrorLayout,
            engineCapacityErrorLayout, errorLayoutEighteen, mileageErrorLayout, brandErrorLayout, vehicleTypeErrorLayout;
    private Spinner fuelTypeSpinner, transmissionSpinner;
    /**
     * Read from preferences in onCreate, with 15 as the default; 16 selects getNameSi, 17 selects
     * getNameTa, and any other value selects getNameEn for the category label.
     */
    private int languageCode = 0;
    private List<String> fuelTypes = new ArrayList<>();
    private List<String> transmissionTypes;
    private ScrollView scrollView;
    /**
     * Filled by uploadNextImage with the comma-split image names; the upload event handler indexes
     * it with currentImageIndex.
     */
    private List<String> imageNameList = new ArrayList<>();
    /**
     * vehicleFuelType starts null and is set only by the fuel spinner callback, while
     * transmissionValue starts empty.
     */
    private String vehicleFuelType, transmissionValue = "";

    /**
     * State of one upload run: the names returned by successful uploads joined with commas, how
     * many uploads succeeded, and the index of the next name in imageNameList. uploadNextImage
     * resets all three before the first upload.
     */
    private String uploadedImageNames = "";
    private int uploadedImageCount;
    private int currentImageIndex = 0;
    private boolean bankWatcherAdded = false;

    /**
     * Places one marker at fixed coordinates and moves the camera there; nothing in the form reads
     * or writes the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker in Sydney and move the camera
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById below, since every view field
        // depends on it.
        setContentView(R.layout.activity_post_new_classified_vehicle);

        vehicleTypeLayout = findViewById(R.id.tilEtType);
        vehicleTypeErrorLayout = findViewById(R.id.llError31);
        brandLayout = findViewById(R.id.tilEtBrandName);
        brandErrorLayout = findViewById(R.id.llError30);
        mileageLayout = findViewById(R.id.tilEtDistanceDriven);
        mileageErrorLayout = findViewById(R.id.llError20);
        engineCapacityLayout = findViewById(R.id.tilEtEngineCapacity);
        engineCapacityErrorLayout = findViewById(R.id.llError19);
        fuelTypeSpinner = findViewById(R.id.spinnerFuelTypes);

        // Both lists must be filled before their adapters are built, because each ArrayAdapter
        // shows the list it is given.
        transmissionTypes = new ArrayList<>();
        transmissionSpinner = findViewById(R.id.spinnerTransmission);

        // The order of these strings is the order of spinner positions, so onItemSelected reads
        // the label back from the same list by index.
        fuelTypes.add(getString(R.string.petrol));
        fuelTypes.add(getString(R.string.diesel));
        fuelTypes.add(getString(R.string.electric));
        fuelTypes.add(getString(R.string.hybrid));

        transmissionTypes.add(getString(R.string.automatic));
        transmissionTypes.add(getString(R.string.manual));

        ArrayAdapter fuelTypeAdapter = new ArrayAdapter<>(this, R.layout.item_custom_spinner_layout, fuelTypes);
        fuelTypeAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        fuelTypeSpinner.setAdapter(fuelTypeAdapter);

        ArrayAdapter transmissionAdapter = new ArrayAdapter<>(this, R.layout.item_custom_spinner_layout, transmissionTypes);
        transmissionAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        transmissionSpinner.setAdapter(transmissionAdapter);

        // Each selection stores the label text itself, not its index, into the field that
        // buildPostJson sends, then rechecks the Next button.
        fuelTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                vehicleFuelType = fuelTypes.get(position);
                updateSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts on the first entry so a label is selected without any user action.
        fuelTypeSpinner.setSelection(0);

        transmissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                transmissionValue = transmissionTypes.get(position);
                updateSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        transmissionSpinner.setSelection(0);

        errorLayoutEighteen = findViewById(R.id.llError18);
        trackTypeLayout = findViewById(R.id.tilEtTrackType);
        trackTypeErrorLayout = findViewById(R.id.llError17);
        // languageCode is read here so it is set before the category label is filled at the end of
        // onCreate.
        languageCode = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);

        addImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiryDateText = findViewById(R.id.tvExpiresOn);

        // The expiry shown is today plus 14 days in dd-MM-yyyy form. Calendar.add rolls the month
        // and year over as needed, so a start date near the end of a month lands in the next
        // month.
        Date currentTimeStamp = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        Calendar c = Calendar.getInstance();
        c.setTime(currentTimeStamp);
        c.add(Calendar.DATE, 14);

        String dateString = dateFormat.format(c.getTime());
        expiryDateText.setText(dateString);

        modelLayout = findViewById(R.id.tilEtModel);
        modelErrorLayout = findViewById(R.id.llError15);

        subModelLayout = findViewById(R.id.tilEtSubModel);
        subModelErrorLayout = findViewById(R.id.llError12);

        yearLayout = findViewById(R.id.tilEtYoM);
        yearErrorLayout = findViewById(R.id.llError13);

        bodyStyleLayout = findViewById(R.id.tilEtStyle);
        bodyStyleErrorLayout = findViewById(R.id.llError14);

        errorLayoutSixteen = findViewById(R.id.llError16);

        imagePager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        // The adapter is bound before any items exist; the setItems and notifyDataSetChanged calls
        // further down hand it the list.
        imagePagerAdapter = new ImagePagerAdapter(this);
        imagePagerAdapter.setCanRemove(false);
        imagePager.setAdapter(imagePagerAdapter);
        // The indicator count starts at the current list size, 0 at this point, and is set again
        // wherever imageItems changes.
        pageIndicator.setCount(imageItems.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        // Of the three callbacks only c does any work: it moves the indicator to the given
        // position so the indicator and the shown page stay in step.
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

        // This layout, the pager placeholder and shopImageUploadLayout all set mediaTarget 4 and
        // start the same picker chain. The final argument 102 equals the request code that the
        // pager branch of onActivityResult tests.
        addImageLayout.setOnClickListener(view -> {
            mediaTarget = 4;
            ImagePicker.Companion.with(ClassifiedsPostNewClassifiedVehiclesActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
        });

        imagePagerAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {

            @Override
            public void onImageSelected(JSONObject baimItem) {
                mediaTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewClassifiedVehiclesActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
            }

            @Override
            public void onImageOpened(String imageURL) {

                // Opens the zoom viewer with the tapped item's URL under the ImgUrl extra.
                startActivity(new Intent(ClassifiedsPostNewClassifiedVehiclesActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageURL));
            }

            @Override
            public void onImageRemoved(int index) {

                // After a removal the pager is rebound and moved to the last page. If the list
                // became empty, resetImagePager first puts the placeholder back, so the pager
                // never ends with zero pages. Example: removing the only photo leaves size 0, the
                // placeholder makes it 1, and the current item becomes 0.
                imageItems.remove(index);
                if (imageItems.size() == 0) {
                    resetImagePager();
                }
                imagePager.invalidate();
                imagePager.setAdapter(imagePagerAdapter);
                imagePagerAdapter.setImages(imageItems);
                imagePagerAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageItems.size());
                imagePager.setCurrentItem(imageItems.size() - 1);
            }
        });

        // Up to ten pages on each side of the visible one are kept alive, so swiping back and
        // forth does not rebuild them.
        imagePager.setOffscreenPageLimit(10);
        imagePagerAdapter.setImages(imageItems);
        imagePagerAdapter.notifyDataSetChanged();

        // Starts the pager with the empty placeholder page; this also hides addImageLayout until a
        // real photo exists.
        resetImagePager();

        categoryLayout = findViewById(R.id.tilEtCategory);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        bankLayout = findViewById(R.id.tilEtBank);
        bankErrorLayout = findViewById(R.id.llError6);
        mobileNumberLayout = findViewById(R.id.tilEtMobileNumber);
        conditionLayout = findViewById(R.id.tilEtCondition);
        conditionErrorLayout = findViewById(R.id.llError4);

        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        addSinhalaText = findViewById(R.id.tvAddSinhala);
        addTamilText = findViewById(R.id.tvAddTamil);

        // Tapping either link hides it and shows the matching extra title row in its place.
        addSinhalaText.setOnClickListener(view -> {
            addSinhalaText.setVisibility(View.GONE);
            sinhalaTitleLayout.setVisibility(View.VISIBLE);
        });

        addTamilText.setOnClickListener(view -> {
            addTamilText.setVisibility(View.GONE);
            tamilTitleLayout.setVisibility(View.VISIBLE);
        });

        termsCheckBox = findViewById(R.id.feeCheckBox);

        // The fee inside the terms text is formatted with no decimals in Locale.ENGLISH, so 50.0
        // prints as 50 whatever the device locale is.
        termsCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.0)));

        termsCheckBox.setOnCheckedChangeListener((compoundButton, b) -> updateSubmitButton());

        campaignTitleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);

        titleErrorLayout = findViewById(R.id.llError1);
        errorLayoutSubOne = findViewById(R.id.llError1_1);
        errorLayoutSubTwo = findViewById(R.id.llError1_2);
        descriptionErrorLayout = findViewById(R.id.llError2);
        mobileNumberErrorLayout = findViewById(R.id.llError5);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);
        progressLayout = findViewById(R.id.rlDeleteAccountMain);

        selfieLayout = findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Confirm hides the progress panel and forwards the listing to ClassifiedsPaymentActivity
        // as a JSON string under DATA, with the Category under CATEGORY. Any exception while
        // filling the JSON is swallowed, so the activity still starts with whatever keys were put
        // before the failure.
        confirmButton.setOnClickListener(view -> {

            setProgressVisible(false);
            Intent intent = new Intent(ClassifiedsPostNewClassifiedVehiclesActivity.this, ClassifiedsPaymentActivity.class);

            JSONObject productPostJObject = new JSONObject();

            try {

                productPostJObject.put("title", campaignTitleLayout.getEditText().getText().toString());
                productPostJObject.put("description", descriptionLayout.getEditText().getText().toString());

                // Images are joined into a comma-separated list of imageName values; placeholder
                // entries lack the key and are skipped. Example: entries a.jpg, placeholder, b.jpg
                // give a.jpg,b.jpg.
                String images = "";
                for (int i = 0; i < imageItems.size(); i++) {
                    JSONObject object = imageItems.get(i);
                    if (object.has("imageName")) {
                        if (images.equalsIgnoreCase("")) {
                            images = object.getString("imageName");
                        } else {
                            images = images + "," + object.getString("imageName");
                        }
                    }
                }
                productPostJObject.put("images", images);
                productPostJObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
                // categoryItem comes from the DATA extra read at the end of onCreate; the field
                // stays null if the screen was opened without that extra.
                productPostJObject.put("category", categoryItem.getId());

                productPostJObject.put("vehicleYear", yearLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleMake", brandLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleModel", modelLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleSubModel", subModelLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleSubModel", subModelLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleBodyStyle", bodyStyleLayout.getEditText().getText().toString());
                // The transmission label is written under both vehicleGears and
                // vehicleTransmission.
                productPostJObject.put("vehicleGears", transmissionValue);
                productPostJObject.put("vehicleTrackType", trackTypeLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleEngineCapacity", engineCapacityLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleMileage", mileageLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleCondition", conditionLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleTransmission", transmissionValue);
                productPostJObject.put("vehicleType", vehicleTypeLayout.getEditText().getText().toString());
                productPostJObject.put("vehicleFuelType", vehicleFuelType);
                productPostJObject.put("vehiclePrice", amountLayout.getEditText().getText().toString());
            } catch (Exception ignored) {
            }

            intent.putExtra("DATA", productPostJObject.toString());
            intent.putExtra("CATEGORY", categoryItem);
            startActivity(intent);
        });

        // Cancel only hides the progress panel; no listing data changes.
        cancelButton.setOnClickListener(view -> setProgressVisible(false));

        selfieImageView = findViewById(R.id.ivSelfie);
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        nextButton = findViewById(R.id.btnNext);
        drawerPlaceholder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer fragment goes into container_view with shouldAdBackToStack false, so
        // showFragment adds no back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceholder, drawerLayout);
        hideKeyboardFromFocus(this);

        // The selfie area sets mediaTarget 3, hides the keyboard and shows the guide dialog.
        // setCancelable(false) keeps a back press or outside tap from closing it.
        selfieUploadLayout.setOnClickListener(view -> {

            mediaTarget = 3;
            hideKeyboardFromFocus(this);

            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
            loanImageGuideDialogFragment.setCancelable(false);
            loanImageGuideDialogFragment.show(fragmentManager, "loanImageGuideDialogFragment");
        });

        shopImageUploadLayout.setOnClickListener(view -> {
            mediaTarget = 4;
            hideKeyboardFromFocus(this);
            ImagePicker.Companion.with(ClassifiedsPostNewClassifiedVehiclesActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
        });

        // Next does not submit directly. It opens a confirmation dialog with payment type 101, and
        // onRejected acts on that value to continue the flow.
        nextButton.setOnClickListener(v -> showConfirmationPopup(getString(R.string.are_you_sure_the_details_are_correct), 101, null));

        setProgressVisible(false);

        setKeyboardVisibilityListener(this);

        setupFieldListeners();

        // The stored mobile number prefills the contact field, and the button state is then
        // computed once with that value in place.
        mobileNumberLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        updateSubmitButton();

        // The category arrives as a Serializable under DATA, and its label language follows
        // languageCode.
        if (getIntent().hasExtra("DATA")) {
            categoryItem = (Category) getIntent().getSerializableExtra("DATA");
            if (languageCode == 16) {
                categoryLayout.getEditText().setText(categoryItem.getNameSi());
            } else if (languageCode == 17) {
                categoryLayout.getEditText().setText(categoryItem.getNameTa());
            } else {
                categoryLayout.getEditText().setText(categoryItem.getNameEn());
            }
        }

    }

    /**
     * Dispatches results by request code. A credential result starts the upload chain, and a
     * picked video is copied locally. Images from 101 or a successful 102 are turned into a file
     * path and, for mediaTarget 4, appended to the pager. Codes 17 and 18 go to
     * processCapturedImage and processPickedImage, and 11 merges the returned extras into this
     * activity's own intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the device credential screen continues; a cancel leaves the form as
        // it was and nothing is uploaded.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadNextImage();
            }

        } else if (requestCode == videoPickRequestCode || requestCode == videoCaptureRequestCode) {

            if (data != null) {
                // copyUriToFile returns null below Android O or on an IO error, and
                // pickedVideoPath is then null.
                pickedVideoPath = copyUriToFile(this, data.getData());
            }

            updateSubmitButton();
        }

        // This chain is separate from the if above, so every result is tested again here. Request
        // 101 enters regardless of resultCode, while 102 enters only on RESULT_OK.
        if (requestCode == 101 || (requestCode == 102 && resultCode == RESULT_OK)) {
            Uri imageUri = data.getData();
            String filePath;
            // A content URI is copied into the files directory and the copy's path is used; any
            // other URI is resolved through UriPathUtils.getPath.
            if (imageUri.toString().contains("content://")) {
                filePath = copyUriToFile(this, imageUri);
            } else {
                filePath = FilePathUtils.getFilePath(this, imageUri);
            }
            if (mediaTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

                // Only a 102 result sets selfiePath, which updateSubmitButton needs before it
                // enables Next.
                if (requestCode == 102 && filePath != null) {
                    selfiePath = filePath;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imageName", filePath);
                    // refreshImageItems must run before the add so the placeholder page is gone.
                    // Rebinding and moving to size minus one then shows the new photo. Example: a
                    // pager holding only the placeholder drops to 0 items, the add makes 1, and
                    // page 0 is shown.
                    refreshImageItems();
                    imageItems.add(jsonObject);
                    imagePager.invalidate();
                    imagePager.setAdapter(imagePagerAdapter);
                    imagePagerAdapter.setImages(imageItems);
                    imagePagerAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageItems.size());
                    imagePager.setCurrentItem(imageItems.size() - 1);
                } catch (Exception ignored) {
                }

            }

            updateSubmitButton();

        } else if (requestCode == 17) {

            if (resultCode == RESULT_OK) {
                processCapturedImage(data);
            }

        } else if (requestCode == 18) {

            if (resultCode == RESULT_OK) {
                processPickedImage(data);
            }

        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // Extras returned under request 11 are copied onto this activity's launch intent,
                // so later getIntent() reads see them.
                Intent intent = getIntent();
                intent.putExtras(data.getExtras());
            }
        }

        // Runs after every result, whatever the request code or outcome.
        updateSubmitButton();
    }

    /**
     * The toolbar back action closes the screen at once.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * Uses the same picker chain as the pager taps with an extra crop() step, and 102 again matches
     * the image branch of onActivityResult.
     */
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void onGallerySelected() {
        requestGalleryImage();
    }

    @Override
    public void onCameraSelected() {
        requestCameraImage();
    }

    /**
     * Both entry points only record which permission set is needed and then defer to
     * checkMediaPermissions.
     */
    public void requestCameraImage() {
        permissionMode = 1;
        checkMediaPermissions();
    }

    public void requestGalleryImage() {
        permissionMode = 2;
        checkMediaPermissions();
    }

    /**
     * Checks the permission set chosen by permissionMode. When everything is granted, the video
     * action dialog opens. When no permission needs a rationale, the system request runs with code
     * 9 for camera mode or 10 for gallery mode, and onRequestPermissionsResult calls back into
     * this method. Otherwise a dialog offers to open the app settings.
     */
    private void checkMediaPermissions() {

        if (permissionMode == 1) {

            String[] mandatoryPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

            if (PermissionUtils.hasPermissions(this, mandatoryPermissions)) {
                showMediaPickerDialog();
            } else {

                // All rationale flags being false covers both a first request and a permanent
                // refusal. In the second case the system request returns denied without a prompt,
                // and onRequestPermissionsResult then shows the settings dialog.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, mandatoryPermissions, 9);
                } else {
                    boolean shouldShowCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean shouldShowStorage = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean shouldShowGallery = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                    showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new ConfirmListener() {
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

            // Gallery mode needs only the two storage permissions, each checked on its own.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMediaPickerDialog();
            } else {

                String[] mandatoryPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, mandatoryPermissions, 10);
                } else {

                    showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new ConfirmListener() {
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
     * Appends an empty placeholder instead of clearing the list, so call it only when imageItems
     * is empty, or the placeholder will sit beside real photos. Every caller here checks for an
     * empty list first.
     */
    private void resetImagePager() {
        addImageLayout.setVisibility(View.GONE);
        imageItems.add(new JSONObject());
        imagePager.invalidate();
        imagePager.setAdapter(imagePagerAdapter);
        imagePagerAdapter.notifyDataSetChanged();
    }

    /**
     * Any entered password starts the upload chain, and the text is kept in callbackText.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isRememberPassEnabled) {

        callbackText = password;
        uploadNextImage();
    }

    @Override
    public void onPasswordCancelled(Boolean shouldUpgradeToTouchId) {

    }

    /**
     * Builds a two-button dialog that calls the listener after the tap. Confirm calls onConfirm
     * before closing, while cancel closes first and then calls onCancel. The builder and dialog
     * are kept in fields, so a second call replaces the references to the first.
     */
    protected void showPermissionDialog(final Context context, final String titleText, final String bodyText, final String confirmText, final ConfirmListener listener) {

        dialogBuilder = new AlertDialog.Builder(context);

        // A null title is never passed on to the builder.
        if (titleText != null) {
            dialogBuilder.setTitle(titleText);
        }

        dialogBuilder.setMessage(bodyText).setCancelable(false).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onCancel();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Any Throwable from this call is caught so onStart always completes.
        try {
            EventBus.getDefault().register(this);

        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides loading, then checks the status against AppConstants.SUCCESS ignoring case. Success
     * opens the result screen. Otherwise the server message is shown unless it is null, empty or
     * the literal text null, in which case the default error message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult addShopResult) {

        hideLoading();
        if (addShopResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            if (addShopResult.getMessage() != null && !addShopResult.getMessage().equalsIgnoreCase("") && !addShopResult.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, addShopResult.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Drives the upload chain one image at a time. Each success appends the returned name, counts
     * it and advances the index. When the count reaches imageItems.size() the post is submitted;
     * otherwise the next name is uploaded. Example with three photos: the first two events upload
     * indexes 1 and 2, and the third makes the count 3 and calls submitClassifiedPost. A failure
     * or null status stops the chain with a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {

        if (loanImageUploadEvent.getStatus() != null && loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

            // The first name is taken as is and later ones get a leading comma, so the list never
            // starts with a separator.
            if (uploadedImageNames.equalsIgnoreCase("")) {
                uploadedImageNames = loanImageUploadEvent.getImageName();
            } else {
                uploadedImageNames = uploadedImageNames + "," + loanImageUploadEvent.getImageName();
            }
            uploadedImageCount = uploadedImageCount + 1;
            currentImageIndex = currentImageIndex + 1;
            if (imageItems.size() == uploadedImageCount) {
                submitClassifiedPost();
            } else {
                uploadImage(imageNameList.get(currentImageIndex));
            }

        } else {
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    /**
     * Code 9 needs every requested permission held and code 10 tests only the first grant result;
     * an empty array from a cancelled request counts as
     * not granted. A grant reruns checkMediaPermissions, which now finds the permissions and opens
     * the dialog. A refusal that no longer allows a rationale offers the system settings screen
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && PermissionUtils.hasPermissions(this, permissions)) {
                    checkMediaPermissions();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // Opens the general system settings with request code 19.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
                break;
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMediaPermissions();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
                break;
        }
    }

    public void pickVideoFromGallery() {
        // Picks from the external video collection, and the result returns under
        // videoPickRequestCode.
        Intent pickVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickVideo, videoPickRequestCode);
    }

    private void startVideoCapture() {
        // The capture result returns under videoCaptureRequestCode.
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(videoCaptureIntent, videoCaptureRequestCode);
    }

    /**
     * Scales the bitmap to its own width and height, so the copy is the same size. The copy goes
     * into the shared image store, titled with the stored mobile number, a dash and the current
     * milliseconds, and the returned string is parsed into the Uri.
     */
    public Uri saveBitmapToGallery(Context inContext, Bitmap photo) {
        Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, photo.getWidth(), photo.getHeight(), true);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), scaledPhoto, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(path);
    }

    /**
     * Copies the content behind uri into the app's files directory under the provider's display
     * name and returns the copy's path. Below Android O it returns null without reading anything,
     * and an IOException also gives null. Because the name is reused, a later file with the same
     * display name overwrites the earlier copy.
     */
    public static String copyUriToFile(Context context, Uri uri) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Cursor cursor = context.getContentResolver()
                    .query(uri,
                            new String[]{
                                    OpenableColumns.DISPLAY_NAME,
                                    OpenableColumns.SIZE
                            }, null, null);
            // Only the first row is read; the query asks for just the display name and size
            // columns.
            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            cursor.close();
            // Keep only the last path segment so the copy stays inside the files directory
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            // Example: a display name of photo.jpg gives a file named photo.jpg directly inside
            // getFilesDir().
            File file = new File(context.getFilesDir() + "/" + fileName);
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                // Copies in 1024-byte chunks and writes only as many bytes as each read returned,
                // stopping when read reports -1 at the end of the stream.
                byte[] buffers = new byte[1024];
                int read;

                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
                inputStream.close();
                outputStream.close();

                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Offers two video actions. Index 0 picks from the gallery and index 1 starts the camera,
     * matching the order of the array.
     */
    private void showMediaPickerDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select video from gallery",
                "Record video from camera"};
        builder.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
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
     * Handles a camera result for slots 1 to 3. It resolves the stored slot URI to a file path,
     * decodes it, rotates it by the EXIF orientation and saves a copy to the gallery. It then
     * rewrites the original file as JPEG at quality 40 and stores the rewritten path back in the
     * slot.
     */
    private void processCapturedImage(Intent data) {
        String picturePath = "";
        Uri uri = null;

        if (mediaTarget == 1) {
            uri = Uri.parse(firstImagePath);
            picturePath = getRealPathFromUri(uri);
        } else if (mediaTarget == 2) {
            uri = Uri.parse(secondImagePath);
            picturePath = getRealPathFromUri(uri);
        } else if (mediaTarget == 3) {
            uri = Uri.parse(thirdImagePath);
            picturePath = getRealPathFromUri(uri);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        int scale = Math.min(options.outWidth, options.outHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;
        Bitmap selectedImage = BitmapFactory.decodeFile(picturePath, options);

        androidx.exifinterface.media.ExifInterface exif;

        byte thumb[] = null;
        Bitmap thumbBitmap = null;

        try {
            exif = new androidx.exifinterface.media.ExifInterface(picturePath);
            thumb = exif.getThumbnail();
            thumbBitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);

        } catch (Exception ignored) {
        }

        // A second reader is created for the orientation; if it cannot be made, the method returns
        // before any file is written or any slot is updated.
        try {
            exif = new androidx.exifinterface.media.ExifInterface(picturePath);
        } catch (Exception e) {
            return;
        }

        int orientation = exif.getAttributeInt("Orientation", 0);

        // Only the 90, 180 and 270 orientations rotate; normal, flipped or missing values, which
        // read as the default 0, leave the bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                selectedImage = rotateBitmap(selectedImage, 90);
                thumbBitmap = rotateBitmap(thumbBitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                selectedImage = rotateBitmap(selectedImage, 180);
                thumbBitmap = rotateBitmap(thumbBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                selectedImage = rotateBitmap(selectedImage, 270);
                thumbBitmap = rotateBitmap(thumbBitmap, 270);
                break;
        }

        saveBitmapToGallery(getApplicationContext(), selectedImage);

        // Compress the bitmap to JPEG bytes
        Bitmap bitmap = selectedImage;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 40 gives a smaller file at the cost of detail, and these same bytes are then
        // written over the original file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] byteArray = baos.toByteArray();

        Base64.encodeToString(byteArray, Base64.DEFAULT);

        // Overwrite the original file with the compressed image
        File file = new File(picturePath);

        try {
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

        uri = Uri.fromFile(file);

        // The slot gets the plain path of the rewritten file. The selfie slot also shows a
        // checkmark, but only when an EXIF thumbnail was decoded.
        if (mediaTarget == 1) {
            firstImagePath = Uri.parse(uri.getPath()).toString();
        } else if (mediaTarget == 2) {
            secondImagePath = Uri.parse(uri.getPath()).toString();
        } else if (mediaTarget == 3) {
            if (thumbBitmap != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            thirdImagePath = Uri.parse(uri.getPath()).toString();
        }

        updateSubmitButton();
    }

    /**
     * Handles a gallery result. It resolves a file path, decodes a downsampled bitmap, saves that
     * to the gallery and stores the original file's path in the slot chosen by mediaTarget. Unlike
     * the camera path, it never rewrites the picked file.
     */
    private void processPickedImage(Intent data) {

        String picturePath = FilePathUtils.getFilePath(this, data.getData());
        Uri fileUri = Uri.fromFile(new File(picturePath));
        String imageName = fileUri.getPath();

        // A bounds-only decode fills outWidth and outHeight without allocating pixels, and the
        // sample-size loop needs both.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        int minSideLength = 200;

        // Doubles the sample size while both halved sides stay at least 200 pixels. Example:
        // 4000x3000 goes 1, 2, 4, 8 and stops because 3000/8/2 is 187, so the bitmap decodes at
        // 500x375.
        while (width / inSampleSize / 2 >= minSideLength && height / inSampleSize / 2 >= minSideLength) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(picturePath, options);

        // Get binary bytes of encoded image
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] b = baos.toByteArray();
        String newSizeBase64 = Base64.encodeToString(b, Base64.DEFAULT);

        // Inserts the decoded bitmap into the shared image store under a fixed title, so each pick
        // adds a new gallery entry.
        MediaStore.Images.Media.insertImage(getContentResolver(), bm, "r2x", null);

        // The slot holds the picked file's own path, not the path of the inserted gallery copy.
        if (mediaTarget == 1) {
            firstImagePath = Uri.parse(fileUri.getPath()).toString();
        } else if (mediaTarget == 2) {
            secondImagePath = Uri.parse(fileUri.getPath()).toString();
        } else if (mediaTarget == 3) {
            thirdImagePath = Uri.parse(fileUri.getPath()).toString();
        }

        updateSubmitButton();
    }

    private void setupFieldListeners() {

        // A length limit of 12 fits the hint pattern of ten digits plus two spaces. The
        // CryptoUtils phone filter is applied before the length filter because filters run in
        // array order.
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        // Each focus change, gained or lost, validates only that field, so its error row updates
        // as the user moves between fields.
        vehicleTypeLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(vehicleTypeLayout));

        brandLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(brandLayout));
        mileageLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(mileageLayout));
        engineCapacityLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(engineCapacityLayout));
        trackTypeLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(trackTypeLayout));
        bodyStyleLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(bodyStyleLayout));
        yearLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(yearLayout));
        modelLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(modelLayout));
        subModelLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(subModelLayout));

        conditionLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(conditionLayout));

        mobileNumberLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(mobileNumberLayout));
        campaignTitleLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(campaignTitleLayout));
        descriptionLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(descriptionLayout));

        emailLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(emailLayout));

        nicLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(nicLayout));

        amountLayout.getEditText().setOnFocusChangeListener((view, b) -> validateField(amountLayout));

        // Pressing Done rechecks the Next button. Returning false leaves the action unconsumed, so
        // the keyboard's default Done handling still runs.
        vehicleTypeLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        brandLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        mileageLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        engineCapacityLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        trackTypeLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        bodyStyleLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        yearLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        amountLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        modelLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        subModelLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        conditionLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        mobileNumberLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        campaignTitleLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        descriptionLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        emailLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

        nicLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSubmitButton();
            }

            return false;
        });

    }

    /**
     * Validates one layout, picked by identity comparison, and updates its error row through
     * CryptoUtils.showFieldError. An empty required field returns false without an error message,
     * so a blank form shows no error text. Layouts with no branch here, such as brandLayout,
     * mileageLayout, engineCapacityLayout and vehicleTypeLayout, reach the final return and count
     * as valid.
     */
    private boolean validateField(TextInputLayout textInputLayout) {

        if (!bankWatcherAdded) {
            bankWatcherAdded = true;
        bankLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                int length = bankLayout.getEditText().getText().toString().length();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        }

        // Any non-empty amount passes and any empty one fails; both paths clear the error row.
        if (textInputLayout == amountLayout) {

            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amountLayout.getEditText().getText().toString();
            }

            if (textInputLayout.getEditText().getText().length() > 0) {

                if (amountLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                return false;
            }

        }

        // A non-empty entry must match a cityList name ignoring case. The match becomes
        // selectedCity, its own spelling replaces the text, and the dropdown closes. An empty
        // entry clears the error and, with no return of its own, falls through to true.
        if (textInputLayout == bankLayout) {

            if (textInputLayout.getEditText().getText().toString().length() > 0) {

                for (Banner city : cityList) {
                    if (textInputLayout.getEditText().getText().toString().equalsIgnoreCase(city.getName())) {
                        selectedCity = city;
                        textInputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(textInputLayout, null, bankErrorLayout, this);
                        return true;
                    }
                }

                CryptoUtils.showFieldError(textInputLayout, getResources().getString(R.string.invalid_city), bankErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, bankErrorLayout, this);
            }
        }

        if (textInputLayout == mobileNumberLayout) {

            // Spaces from the formatter are removed before the check. Example: 012 345 6789 is
            // tested as 0123456789. An empty field fails as well, but with no message shown.
            if (CryptoUtils.isValidMobileNumber(textInputLayout.getEditText().getText().toString().replace(" ", "")) == false) {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_mobile_number), mobileNumberErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, mobileNumberErrorLayout, this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, mobileNumberErrorLayout, this);
            }
        }

        if (textInputLayout == campaignTitleLayout) {

            // Accepts lengths 4 through 99. Example: Car, with length 3, fails with invalid_title,
            // while an empty title fails without a message.
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(textInputLayout, null, titleErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_title), titleErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, titleErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == conditionLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, conditionErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_condition), conditionErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, conditionErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == bodyStyleLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, bodyStyleErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_storage), bodyStyleErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, bodyStyleErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == yearLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, yearErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_os), yearErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, yearErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == subModelLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, subModelErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_os), subModelErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, subModelErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == modelLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, modelErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_model), modelErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, modelErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == descriptionLayout) {

            // Needs at least 4 characters to pass.
            if (textInputLayout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(textInputLayout, null, descriptionErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_description), descriptionErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, descriptionErrorLayout, this);
                }
                return false;
            }
        }

        if (textInputLayout == trackTypeLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, trackTypeErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_description), trackTypeErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, trackTypeErrorLayout, this);
                }
                return false;
            }
        }

        // Email and NIC are checked whenever they are passed in; isFormValid does not pass them,
        // so they affect only their own focus validation and error rows.
        if (textInputLayout == emailLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {

                if (CryptoUtils.isValidEmail(textInputLayout.getEditText().getText().toString()) == false) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_email), emailErrorLayout, this);

                    return false;
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                }
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                return false;
            }
        }

        if (textInputLayout == nicLayout) {

            if (textInputLayout.getEditText().getText().length() > 0) {

                if (CryptoUtils.isValidNic(textInputLayout.getEditText().getText().toString()) == false) {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                }
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                return false;
            }
        }

        return true;
    }

    /**
     * Calls validateField on every field before combining the results, so each error row refreshes
     * even after an earlier field fails; a short-circuit chain would leave later rows stale. Both
     * spinner values must also be non-empty.
     */
    private boolean isFormValid() {

        boolean isTitle = validateField(campaignTitleLayout);
        boolean isDescription = validateField(descriptionLayout);
        boolean isMobileNumber = validateField(mobileNumberLayout);
        boolean isVehicleCondition = validateField(conditionLayout);
        boolean isModel = validateField(modelLayout);
        boolean isPrice = validateField(amountLayout);
        boolean isSubModel = validateField(subModelLayout);
        boolean isYOM = validateField(yearLayout);
        boolean isBS = validateField(bodyStyleLayout);
        boolean isTT = validateField(trackTypeLayout);
        boolean isEC = validateField(engineCapacityLayout);
        boolean isMileage = validateField(mileageLayout);
        boolean isBM = validateField(brandLayout);
        boolean isVT = validateField(vehicleTypeLayout);

        return isTitle && isDescription && isVehicleCondition && isPrice && isModel && isMobileNumber && isSubModel && isYOM && isBS
                && !transmissionValue.equalsIgnoreCase("") && isTT && !vehicleFuelType.equalsIgnoreCase("") && isEC && isEC && isMileage
                && isBM && isVT;
    }

    /**
     * Shows loading and queues one upload job for the given name when requiresNetwork() is true.
     * Otherwise a snackbar reports no connection and the chain stops there.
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
     * Queues the post job with the JSON from buildPostJson, the category id and uploadedImageNames
     * collected by the upload chain. An exception while building the arguments, for example from a
     * null categoryItem, is swallowed.
     */
    private void submitClassifiedPost() {

        showLoading();

        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 + "", "" + categoryItem.getId(), "0", profileId, profileToken, uploadedImageNames));
        } catch (Exception ignored) {
        }
    }

    /**
     * Next is enabled with the blue background only when isFormValid passes, the terms box is
     * ticked and selfiePath is non-empty; otherwise it is disabled with the inactive background. Because isFormValid calls
     * validateField, every call also refreshes the error rows.
     */
    private void updateSubmitButton() {

        if (isFormValid() && selfiePath.length() > 0 && termsCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Showing or hiding the keyboard rechecks the form.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        updateSubmitButton();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // The month arrives zero-based, so one is added, and both parts are zero-padded to two
        // digits. Example: monthOfYear 2 and dayOfMonth 5 give 03 and 05, so selectedDate ends in
        // -03-05.
        String monthString = (monthOfYear + 1) + "";
        String dateString = dayOfMonth + "";

        if ((monthOfYear + 1) < 10) {
            monthString = "0" + monthString;
        }

        if (dayOfMonth < 10) {
            dateString = "0" + dateString;
        }

        selectedDate = year + "-" + monthString + "-" + dateString;

        updateSubmitButton();
    }

    /**
     * Builds the listing payload: title and description, comma-joined local image paths, contact,
     * category id and the vehicle fields. Exceptions are swallowed and the object built so far is
     * returned, so callers never receive null.
     */
    private JSONObject buildPostJson() {

        JSONObject productPostJObject = new JSONObject();

        try {

            productPostJObject.put("title", campaignTitleLayout.getEditText().getText().toString());
            productPostJObject.put("description", descriptionLayout.getEditText().getText().toString());

            String images = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject object = imageItems.get(i);
                if (object.has("imageName")) {
                    if (images.equalsIgnoreCase("")) {
                        images = object.getString("imageName");
                    } else {
                        images = images + "," + object.getString("imageName");
                    }
                }
            }
            productPostJObject.put("images", images);
            productPostJObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
            productPostJObject.put("category", categoryItem.getId());

            productPostJObject.put("vehicleYear", yearLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleMake", brandLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleModel", modelLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleSubModel", subModelLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleBodyStyle", bodyStyleLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleGears", transmissionValue);
            productPostJObject.put("vehicleTrackType", trackTypeLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleEngineCapacity", engineCapacityLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleMileage", mileageLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleCondition", conditionLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleTransmission", transmissionValue);
            productPostJObject.put("vehicleType", vehicleTypeLayout.getEditText().getText().toString());
            productPostJObject.put("vehicleFuelType", vehicleFuelType);
            productPostJObject.put("vehiclePrice", amountLayout.getEditText().getText().toString());

        } catch (Exception ignored) {
        }

        return productPostJObject;
    }

    /**
     * Only isSuccess, transactionId and isSavedContact are used. transactionId is sent as
     * accountOrMobileNumber, the transactionId extra is always empty, and message, price and
     * selectedContact are ignored. The result comes back under request code 65.
     */
    private void openPaymentResult(boolean isSuccess, String message, String transactionId, String price, boolean isSavedContact, Object selectedContact) {
        Intent paymentResultIntent = new Intent(this, PaymentResultActivity.class);
        paymentResultIntent.putExtra("SUCCESS", isSuccess);
        paymentResultIntent.putExtra("action", "-2008");
        paymentResultIntent.putExtra("transactionId", "");
        paymentResultIntent.putExtra("accountOrMobileNumber", transactionId);
        paymentResultIntent.putExtra("productType", "-2008");
        paymentResultIntent.putExtra("shouldSaveContact", isSavedContact);
        paymentResultIntent.putExtra("goBackToDashboard", true);
        startActivityForResult(paymentResultIntent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Runs one fragment transaction on layoutResID. Only when shouldAdBackToStack is true is
     * it put on the back stack, under the tag. Any exception is printed and
     * swallowed.
     */
    private void showFragment(Fragment fragment, int layoutResID, boolean shouldAdBackToStack,
                              String tag) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(layoutResID, fragment);
            if (shouldAdBackToStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNotificationsUpdated() {
        // The unread count is the number of blocks split on newline, space, newline. Example: two
        // notifications joined by that separator give 2, while an empty string skips the split and
        // gives 0.
        String inAppNotifications = preferences.getString("in_app_notifications", "");

        int unreadNotificationCount = 0;

        if (inAppNotifications.length() > 0) {
            String[] notificationItemSplit = inAppNotifications.split("\n \n");
            unreadNotificationCount = notificationItemSplit.length;
        }

        // The drawer's notification item is rebuilt with the new count only when the drawer view
        // exists.
        if (drawerPlaceholder != null) {
            drawerPlaceholder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceholder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadNotificationCount));
        }
    }

    /**
     * Returns the DATA column of the first row; with a null cursor it falls back to the URI's own
     * path.
     */
    private String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    @Override
    public void onSubmitted(String amount, int billType, Serializable billHistoryData) {

    }

    /**
     * Continues the flow for payment type 101, the value Next passes. When freePostAvailable is
     * true, the user must pass a password or device credential check before the upload chain
     * starts. Otherwise the listing goes to ClassifiedsPaymentActivity with the payload from
     * buildPostJson.
     */
    @Override
    public void onRejected(String amount, int paymentType, Serializable serializableData) {

        if (paymentType == 101) {

            if (preferences.getBoolean("freePostAvailable", false)) {
                confirmDeviceCredentials();
            } else {
                Intent intent = new Intent(this, ClassifiedsPaymentActivity.class);
                JSONObject productPostJObject = buildPostJson();
                intent.putExtra("DATA", productPostJObject.toString());
                intent.putExtra("CATEGORY", categoryItem);
                startActivity(intent);
            }
        }
    }

    /**
     * The hardware back press finishes directly without calling the superclass.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Security option 1 shows the in-app password dialog, and onPasswordEntered then starts the
     * uploads. Otherwise a secure keyguard launches the system credential screen under
     * CONFIRM_CREDENTIALS_REQUEST_CODE, which onActivityResult handles. Without a secure keyguard
     * nothing is uploaded: an error dialog is shown, and DeleteAllPaymentMethodsJob is queued
     * first when the delete_all_payment_options_for_user flag is set.
     */
    private void confirmDeviceCredentials() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {

            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "",
                        null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Starts an upload run from the first image. The counters and the combined name string are
     * reset here, so a failed run starts over from scratch. Names are rebuilt from the imageItems
     * entries that have imageName, split on commas into imageNameList, and the first one is
     * uploaded; the event handler continues from there.
     */
    private void uploadNextImage() {
        uploadedImageNames = "";
        try {
            uploadedImageCount = 0;
            currentImageIndex = 0;

            String imageString = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject object = imageItems.get(i);
                if (object.has("imageName")) {
                    if (imageString.equalsIgnoreCase("")) {
                        imageString = object.getString("imageName");
                    } else {
                        imageString = imageString + "," + object.getString("imageName");
                    }
                }
            }
            imageNameList = Arrays.asList(imageString.split(","));

            uploadImage(imageNameList.get(currentImageIndex));

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs before a new photo is added. When the list is non-empty it removes placeholders and
     * shows addImageLayout; an already empty list gets the placeholder from resetImagePager
     * instead.
     */
    private void refreshImageItems() {
        if (imageItems.size() > 0) {
            // Drop the empty placeholder entries
            Iterator<JSONObject> iterator = imageItems.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            resetImagePager();
        }
    }

    /**
     * The payment type given here goes to the dialog, and onRejected acts only when it
     * is 101.
     */
    private void showConfirmationPopup(String subText, int paymentType, Member member) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(subText, paymentType, member);
        confirmationDialog.show(fragmentManager, "app_confirmation_popup");
    }

    /**
     * The progress panel and the Next button are shown alternately. Scrolling to the panel needs
     * Android Q, since scrollToDescendant was added in API 29, so older versions only show the
     * panel.
     */
    private void setProgressVisible(boolean showProgress) {

        if (showProgress) {
            progressLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                scrollView.scrollToDescendant(progressLayout);
            }

        } else {
            progressLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }
}

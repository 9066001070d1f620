/*
 * Collects a classified listing for an export item (category from the "DATA" extra): title,
 * description, price, available quantity, contact and images. Next is enabled once those fields
 * pass validateInput and an image is picked. After confirmation it either opens the payment screen
 * or, when a free post is available, passes the security check, uploads the images one at a time
 * and submits the post through ClassifiedPostJob, like ClassifiedsPostNewElectronicItemActivity.
 * The keys posted are the ones ClassifiedDetailsExportItemActivity shows.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ImagePagerAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.callback.DrawerNotificationItem;
import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;
import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;
import app.model3.Member;
import app.model2.Category;
import app.text.SpacingTextWatcher;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ClassifiedsPostNewExportItemActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.KeyboardVisibilityListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        ConfirmationDialog.ConfirmationListener {

    private static final java.lang.String TAG = "ClassifiedsPostNewExportItemActivity";

    private TextInputLayout categoryLayout, titleLayout, descriptionLayout, amountLayout, quantityLayout, mobileLayout;
    private LinearLayout titleErrorLayout, descriptionErrorLayout, amountErrorLayout, quantityErrorLayout, mobileErrorLayout;
    private CustomFontButton nextButton;
    private CustomFontTextView expiryText;
    private Category category;
    private int selectedLanguage = 0;

    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView notificationView;
    private ViewPager previewViewPager;
    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter imageSliderAdapter;
    private LinearLayout addImageLayout;

    /**
     * Entries with an "imageName" key hold the local path of a picked image; an entry without it
     * is the placeholder page that lets the first image be picked.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    private List<String> imageNameList;
    private int uploadIndex = 0;
    private int uploadedImageCount;
    private String uploadedImageNames = "";

    private void resetImageList() {
        addImageLayout.setVisibility(View.GONE);
        imageObjects.add(new JSONObject());
        previewViewPager.invalidate();
        previewViewPager.setAdapter(imageSliderAdapter);
        imageSliderAdapter.notifyDataSetChanged();
    }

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

    /** Rebuilds the pager from imageObjects and moves to the last page. */
    private void refreshImages() {
        previewViewPager.invalidate();
        previewViewPager.setAdapter(imageSliderAdapter);
        imageSliderAdapter.setImages(imageObjects);
        imageSliderAdapter.notifyDataSetChanged();
        pageIndicator.setCount(imageObjects.size());
        previewViewPager.setCurrentItem(imageObjects.size() - 1);
    }

    /** Comma-joined local paths of the picked images; placeholders are skipped. */
    private String getImageString() {
        String imageString = "";
        try {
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
        } catch (Exception e) {
        }
        return imageString;
    }

    private void pickImage() {
        hideKeyboardFromFocus(this);
        ImagePicker.Companion.with(this)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start(102);
    }

    /**
     * App password (preference value 1) or, failing that, the device credential screen; with no
     * device lock the "device security is mandatory" dialog is shown and nothing is uploaded.
     */
    private void checkDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager,
                    "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure())
                startActivityForResult(keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation)), AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(ClassifiedsPostNewExportItemActivity.this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /** Uploads the first image; each success event uploads the next one. */
    private void uploadAllImages() {
        uploadedImageNames = "";
        try {
            uploadedImageCount = 0;
            uploadIndex = 0;
            imageNameList = Arrays.asList(getImageString().split(","));
            uploadImage(imageNameList.get(uploadIndex));
        } catch (Exception e) {
        }
    }

    private void uploadImage(String imageName) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imageName, 0));
        } else {
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void replaceFragment(Fragment fragment, int containerId, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSubmitState() {
        if (isFormValid() && getImageString().length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /** Every check runs, so each field's error label stays current. */
    private boolean isFormValid() {
        boolean title = validateInput(titleLayout);
        boolean description = validateInput(descriptionLayout);
        boolean mobile = validateInput(mobileLayout);
        boolean price = validateInput(amountLayout);
        boolean quantity = validateInput(quantityLayout);
        return title && description && price && mobile && quantity;
    }

    private void setupInputListeners() {
        mobileLayout.getEditText().addTextChangedListener(
                new SpacingTextWatcher(mobileLayout.getEditText(), " ", 3, 6));
        mobileLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileLayout.getEditText().setHint("xxx xxx xxxx");
        mobileLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER,
                new InputFilter.LengthFilter(12)});

        for (final TextInputLayout inputLayout : new TextInputLayout[]{titleLayout, descriptionLayout, amountLayout, quantityLayout, mobileLayout}) {
            inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    validateInput(inputLayout);
                }
            });
            inputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        updateSubmitState();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * An empty field returns false without a message; a non-empty invalid one shows a message.
     * Price and quantity only need to be non-empty.
     */
    private boolean validateInput(TextInputLayout inputLayout) {
        if (inputLayout == amountLayout || inputLayout == quantityLayout) {
            LinearLayout errorLayout = inputLayout == amountLayout ? amountErrorLayout : quantityErrorLayout;
            CryptoUtils.showFieldError(inputLayout, null, errorLayout, this);
            return inputLayout.getEditText().getText().length() > 0;
        } else if (inputLayout == mobileLayout) {
            String mobile = inputLayout.getEditText().getText().toString().replace(" ", "");
            if (CryptoUtils.isValidMobileNumber(mobile)) {
                CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(inputLayout, mobile.length() == 0 ? null
                        : getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                return false;
            }
        } else if (inputLayout == titleLayout) {
            int length = inputLayout.getEditText().getText().length();
            if (length > 3 && length < 100) {
                CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(inputLayout, length == 0 ? null
                        : getString(R.string.invalid_title), titleErrorLayout, this);
                return false;
            }
        } else if (inputLayout == descriptionLayout) {
            int length = inputLayout.getEditText().getText().length();
            if (length > 3) {
                CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(inputLayout, length == 0 ? null
                        : getString(R.string.invalid_description), descriptionErrorLayout, this);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateSubmitState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadAllImages();
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            String imagePath;
            final Uri uri = data.getData();
            if (uri.toString().contains("content://")) {
                imagePath = ClassifiedsPostNewElectronicItemActivity.copyContentUriToFile(this, uri);
            } else {
                imagePath = FilePathUtils.getFilePath(this, uri);
            }
            try {
                JSONObject imageObject = new JSONObject();
                imageObject.put("imageName", imagePath);
                removeEmptyImages();
                imageObjects.add(imageObject);
                refreshImages();
            } catch (Exception e) {
            }
        }

        updateSubmitState();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifieds_post_new_export_item);
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);
        expiryText = findViewById(R.id.tvExpiresOn);
        // The listing expires 14 days from today.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 14);
        expiryText.setText(getString(R.string.this_classified_expires_on) + " " + dateFormat.format(c.getTime()));

        previewViewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        imageSliderAdapter = new ImagePagerAdapter(this);
        imageSliderAdapter.setCanRemove(false);
        previewViewPager.setAdapter(imageSliderAdapter);
        pageIndicator.setCount(imageObjects.size());
        pageIndicator.setSelected(0);
        previewViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        imageSliderAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject imageObject) {
                pickImage();
            }

            @Override
            public void onImageOpened(String imageName) {
                startActivity(new Intent(ClassifiedsPostNewExportItemActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageName));
            }

            @Override
            public void onImageRemoved(int position) {
                imageObjects.remove(position);
                if (imageObjects.size() == 0) {
                    resetImageList();
                }
                refreshImages();
                updateSubmitState();
            }
        });

        previewViewPager.setOffscreenPageLimit(10);
        imageSliderAdapter.setImages(imageObjects);
        imageSliderAdapter.notifyDataSetChanged();
        resetImageList();

        categoryLayout = findViewById(R.id.tilEtCategory);
        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        titleErrorLayout = findViewById(R.id.llError1);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        descriptionErrorLayout = findViewById(R.id.llError2);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        quantityLayout = findViewById(R.id.tilEtAvailableQty);
        quantityErrorLayout = findViewById(R.id.llError4);
        mobileLayout = findViewById(R.id.tilEtMobileNumber);
        mobileErrorLayout = findViewById(R.id.llError5);
        nextButton = findViewById(R.id.btnNext);
        notificationView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, "drawer_menu_fragment");
        setupNavigationDrawer(notificationView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The confirmation dialog answers through onRejected with request code 101.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppConfirmation(
                        getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });

        setKeyboardVisibilityListener(this);
        setupInputListeners();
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult();
        } else {
            if (event.getMessage() == null || event.getMessage().equalsIgnoreCase("") || event.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(ClassifiedsPostNewExportItemActivity.this, null,
                        getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(ClassifiedsPostNewExportItemActivity.this, null,
                        event.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /** Once every image is uploaded the post is submitted; a failure stops the chain. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? event.getImageName() : uploadedImageNames + "," + event.getImageName();
            uploadedImageCount++;
            uploadIndex++;
            if (imageNameList.size() == uploadedImageCount) {
                submitPost();
            } else {
                uploadImage(imageNameList.get(uploadIndex));
            }
        } else {
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    private void submitPost() {
        showLoading();
        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 + "", "" + category.getId(),
                    "0", "", "", uploadedImageNames));
        } catch (Exception e) {
        }
    }

    @Override
    public void onSubmitted(String action, int requestCode, Serializable data) {
    }

    @Override
    public void onPasswordCancelled(Boolean completed) {
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean completed) {
        uploadAllImages();
    }

    private void showAppConfirmation(String message, int requestCode, Member member) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, member).show(fragmentManager,
                "app_confirmation_popup");
    }

    /**
     * With a free post available it goes through the security gate to upload and submit;
     * otherwise the payment screen gets the post JSON and the category.
     */
    @Override
    public void onRejected(String action, int requestCode, Serializable data) {
        if (requestCode == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                checkDeviceSecurity();
            } else {
                Intent intent = new Intent(ClassifiedsPostNewExportItemActivity.this, ClassifiedsPaymentActivity.class);
                intent.putExtra("DATA", buildPostJson().toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        }
    }

    /** The export-item keys are the ones Classified reads for ClassifiedDetailsExportItemActivity. */
    private JSONObject buildPostJson() {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("title", titleLayout.getEditText().getText().toString());
            postObject.put("description", descriptionLayout.getEditText().getText().toString());
            postObject.put("images", getImageString());
            postObject.put("contact", mobileLayout.getEditText().getText().toString());
            postObject.put("category", category.getId());
            postObject.put("exportItemPrice", amountLayout.getEditText().getText().toString());
            postObject.put("exportItemAvailableQty", quantityLayout.getEditText().getText().toString());
        } catch (Exception e) {
        }
        return postObject;
    }

    @Override
    public void onStart() {
        super.onStart();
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

    private void openPaymentResult() {
        Intent res = new Intent(this, PaymentResultActivity.class);
        res.putExtra("SUCCESS", true);
        res.putExtra("action", -2008 + "");
        res.putExtra("transactionId", "");
        res.putExtra("accountOrMobileNumber", "");
        res.putExtra("productType", -2008 + "");
        res.putExtra("shouldSaveContact", false);
        res.putExtra("goBackToDashboard", true);
        startActivityForResult(res, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    @Override
    public void onNotificationsUpdated() {
        String notificationString = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationString.length() > 0) {
            notificationCount = notificationString.split("\n \n").length;
        }
        if (notificationView != null) {
            notificationView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}

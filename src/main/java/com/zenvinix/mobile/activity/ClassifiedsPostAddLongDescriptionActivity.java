/*
 * Collects a long text description for a classified ad and returns it to the calling screen as the
 * "DATA" extra with RESULT_OK. The Next button is enabled only while the description field holds
 * at least one character. Its state is recomputed at creation, whenever the keyboard shows or
 * hides, and on the keyboard's Done action. Focus changes rerun validation without touching the
 * button. The activity also hosts the shared drawer menu fragment and refreshes the drawer's
 * notification count from stored preferences.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;

/**
 * onCreate must assign every view field before the keyboard and description listeners are
 * registered, because those callbacks dereference the fields without null checks.
 */
public class ClassifiedsPostAddLongDescriptionActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {
    private static final String TAG = ClassifiedsPostAddLongDescriptionActivity.class.getSimpleName();
    private DrawerMenuFragment drawerMenuFragment;
    private TextInputLayout descriptionLayout;

    private CustomFontButton nextButton;

    private LinearLayout errorLayout;

    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;

    /**
     * The enabled flag and the background drawable are switched together, so the button looks
     * inactive exactly when it is disabled. Validation runs as a side effect, so each call also
     * refreshes the field's error display.
     */
    private void updateNextButtonState() {
        if (isDescriptionValid()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Only when addToBackStack is true is the transaction put on the back stack, under the tag.
     * Any exception while building or committing is printed and swallowed, so the screen still
     * opens without the fragment.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // If the keyboard visibility has changed--check the state of the next button.
        updateNextButtonState();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored notifications by splitting the saved string on "\n \n": for example, "a\n
     * \nb\n \nc" gives 3. The length check matters because splitting an empty string yields one
     * element, which would report 1 instead of 0.
     */
    @Override
    public void onNotificationsUpdated() {
        // Check for any push notifications we may have stored in the preferences
        String pushMessageExtras = preferences.getString("in_app_notifications", "");
        int pushCount = 0;
        if (pushMessageExtras.length() > 0) {
            pushCount = pushMessageExtras.split("\n \n").length;
        }
        // The null check skips the refresh if this runs before onCreate has found the drawer view.
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, pushCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Finishes without calling setResult, so the caller sees RESULT_CANCELED and gets no DATA
     * extra.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_add_long_description);

        errorLayout = findViewById(R.id.llError2);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nextButton = findViewById(R.id.btnNext);
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);

        hideKeyboardFromFocus(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No validation runs here. The text sent back is whatever the field holds when the
                // button is tapped.
                Intent resultIntent = new Intent();

                // Grab the long text description so that we can retrieve the string
                // that describes the ad.
                String descriptionString = descriptionLayout.getEditText().getText().toString();
                resultIntent.putExtra("DATA", descriptionString);
                // setResult must come before finish, or the caller would not receive RESULT_OK
                // with this intent.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Keyboard changes now drive updateNextButtonState. The final call sets the button's
        // initial state from the text the field holds at creation.
        setKeyboardVisibilityListener(ClassifiedsPostAddLongDescriptionActivity.this);
        setupDescriptionListeners();
        updateNextButtonState();
    }

    /**
     * Set up all listeners necessary to listen and respond to the descrption text view.
     * These listeners will determine if the long description text entry is valid or not.
     */
    private void setupDescriptionListeners() {
        // Updates the error display on every focus gain or loss, but leaves the Next button as it
        // was.
        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateDescription(descriptionLayout);
            }
        });

        // Returning false in every case leaves the action unconsumed, so the framework's default
        // handling for Done still runs after the button refresh.
        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        updateNextButtonState();
                        break;
                }
                return false;
            }
        });
    }

    //region Validation Support
    // -----------------------------------------------
    // REGION - Validation Support
    // -----------------------------------------------

    /**
     * Check if all of the fields are valid and are ready to move to the next step.
     * <p/>
     * Note: Only validates if the long description text is filled in at this point.
     *
     *
     * @return Returns boolean value of true if valid; false otherwise.
     */
    private boolean isDescriptionValid() {
        return validateDescription(descriptionLayout);
    }

    /**
     * Validate the long description field.
     * <p/>
     * This method is used for real time validation as well as for one time validation.
     *
     * @param sourceView The view that is the source of this validation request.
     * @return Returns boolean value of true if valid; false otherwise.
     */
    private boolean validateDescription(TextInputLayout sourceView) {
        // Starts as valid, so any view other than descriptionLayout skips all checks and is
        // reported valid.
        boolean result = true;
        String errorText = "";

        // Check only if the supplied layout is the description
        if (sourceView == descriptionLayout) {
            /* Validate the Description */
            if (sourceView.getEditText().getText().length() > 0) {
                // Valid description
                CryptoUtils.showFieldError(sourceView, null, errorLayout, ClassifiedsPostAddLongDescriptionActivity.this);
            } else if (sourceView.getEditText().getText().length() == 0) {
                // Empty is the starting state: it is invalid, but no error is shown yet.
                result = false;
                // An empty field returns false but passes null error text, so an untouched field
                // blocks Next without showing a message. For example, "" gives false and "x" gives
                // true.
                CryptoUtils.showFieldError(sourceView, null, errorLayout, ClassifiedsPostAddLongDescriptionActivity.this);
            } else {
                // Invalid description
                errorText = getString(R.string.invalid_description);
                result = false;
                CryptoUtils.showFieldError(sourceView, errorText, errorLayout, ClassifiedsPostAddLongDescriptionActivity.this);
            }
        }

        return result;
    }
    // -----------------------------------------------
    // ENDREGION - Validation Support
    // -----------------------------------------------
    //endregion

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is discarded so the screen starts regardless; the matching
        // call in onStop has no such guard.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable th) {
            // Do nothing
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}

/*
 * Lets the user pick one of three language codes, highlights the pick, and saves it as an integer
 * id under the "SELECTED_LANGUAGE" preference. Tapping a language button only changes the
 * `language` field and the highlight; nothing is stored until the update button calls
 * saveLanguage. When opened with the "fromMenu" extra, saving queues a LanguageUpdateJob and waits
 * for a JsonObjectLabel event, whose handler commits the id and restarts through SplashActivity.
 * Otherwise the id is committed at once and the restart follows. If the picked id equals the one
 * read in onCreate, the screen just closes.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LanguageUpdateJob;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.events.JsonObjectLabel;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.Subscribe;

import app.config.CryptoUtils;

import org.greenrobot.eventbus.EventBus;

public class ChangeLanguageActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    /**
     * Only one of these is visible: backLayout when "fromMenu" is present, closeLayout otherwise.
     * Both only close the screen.
     */
    private LinearLayout backLayout, closeLayout;
    /**
     * Holds the current pick. onCreate overwrites it from the stored id, and both saveLanguage and
     * the completion handler read it.
     */
    private String language = "EN";

    private RelativeLayout btnEnglish, btnSinhala, btnTamil;
    private CustomFontTextView tvEnglish, tvSinhala, tvTamil;

    private int selectedLanguageId;
    /**
     * Snapshot of the stored id taken in onCreate, used to detect "no change". For example, if the
     * stored id is 16 and the user taps "SI" again, 16 == 16, so the screen finishes without a
     * restart.
     */
    private int initialLanguageId;
    private boolean languageChanged;

    /**
     * Maps the code to an id: "EN" to 15, "SI" to 16, and anything else to 17, so "TA" gives 17.
     */
    private void saveLanguage(String language) {
        if (language == "EN") {
            selectedLanguageId = 15;
        } else if (language == "SI") {
            selectedLanguageId = 16;
        } else {
            selectedLanguageId = 17;
        }

        // Only staged on the editor here. In the "fromMenu" branch it is not committed; the event
        // handler puts the id again and commits it.
        preferencesEditor.putInt("SELECTED_LANGUAGE", selectedLanguageId);

        if (initialLanguageId != selectedLanguageId) {
            if (getIntent().hasExtra("fromMenu")) {
                // Opened from the menu, the change is also sent as a background job. The
                // preference is committed and the app restarted once the job's completion event
                // arrives.
                showLoading();
                jobManager.addJobInBackground(new LanguageUpdateJob(language));
            } else {
                // The commit must come before applyLanguage, which reads the id back from
                // preferences and would otherwise see the old value.
                preferencesEditor.commit();

                applyLanguage(true);
            }
        } else {
            // The selection is unchanged, so there is nothing to apply.
            finish();
            if (!getIntent().hasExtra("fromMenu")) {
                CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
            }
        }
    }

    /**
     * Records the code and highlights exactly one button with white text and the blue background,
     * resetting the other two. Any code other than "EN" or "SI" highlights the Tamil button.
     */
    private void updateLanguageButtons(String language) {
        this.language = language;

        if (language == "EN") {
            tvEnglish.setTextColor(getResources().getColor(R.color.colorWhite));
            tvSinhala.setTextColor(getResources().getColor(R.color.new_dark_text_color));
            tvTamil.setTextColor(getResources().getColor(R.color.new_dark_text_color));

            btnEnglish.setBackground(getDrawable(R.drawable.new_blue_button_bg));
            btnSinhala.setBackground(getDrawable(R.drawable.item_new_category_background));
            btnTamil.setBackground(getDrawable(R.drawable.item_new_category_background));
        } else if (language == "SI") {
            tvEnglish.setTextColor(getResources().getColor(R.color.new_dark_text_color));
            tvSinhala.setTextColor(getResources().getColor(R.color.colorWhite));
            tvTamil.setTextColor(getResources().getColor(R.color.new_dark_text_color));

            btnEnglish.setBackground(getDrawable(R.drawable.item_new_category_background));
            btnSinhala.setBackground(getDrawable(R.drawable.new_blue_button_bg));
            btnTamil.setBackground(getDrawable(R.drawable.item_new_category_background));
        } else {
            tvEnglish.setTextColor(getResources().getColor(R.color.new_dark_text_color));
            tvSinhala.setTextColor(getResources().getColor(R.color.new_dark_text_color));
            tvTamil.setTextColor(getResources().getColor(R.color.colorWhite));

            btnEnglish.setBackground(getDrawable(R.drawable.item_new_category_background));
            btnSinhala.setBackground(getDrawable(R.drawable.item_new_category_background));
            btnTamil.setBackground(getDrawable(R.drawable.new_blue_button_bg));
        }
    }


    /**
     * Reads the stored id (15 if absent) and passes it to localeWrapper.changeLanguage. With
     * restart true it launches SplashActivity, finishes, and ends the process, so `true` is
     * returned only when restart is false. Both callers pass true.
     */
    private boolean applyLanguage(boolean restart) {
        int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        PayMasterApplication.localeWrapper.changeLanguage(this, languageId);

        if (restart) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            if (!getIntent().hasExtra("fromMenu")) {
                CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
            }
            // Terminates the process with status 0 right after the splash start is issued; no code
            // after this call runs.
            Runtime.getRuntime().exit(0);
        }
        return true;
    }

    /**
     * Runs the same steps as onBackPressed: hide the keyboard, report RESULT_OK if languageChanged
     * is set, and finish.
     */
    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(ChangeLanguageActivity.this);

        if (languageChanged) {
            setResult(RESULT_OK);
        }


        finish();

        // CryptoUtils.applyCloseTransition runs on every close path, but only when the screen was
        // not opened from the menu.
        if (!getIntent().hasExtra("fromMenu")) {
            CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
        }
    }

    @Override
    public void onNotificationsUpdated() {

    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(ChangeLanguageActivity.this);
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(ChangeLanguageActivity.this);

        if (languageChanged) {
            setResult(RESULT_OK);
        }


        finish();

        if (!getIntent().hasExtra("fromMenu")) {
            CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_select_language);

        languageChanged = false;

        backLayout = findViewById(R.id.llBack);
        closeLayout = (LinearLayout) findViewById(R.id.llClose);

        // The "fromMenu" extra decides which close control is shown; it is checked again on every
        // close path and in saveLanguage.
        if (getIntent().hasExtra("fromMenu")) {
            backLayout.setVisibility(View.VISIBLE);
            closeLayout.setVisibility(View.GONE);
        } else {
            backLayout.setVisibility(View.GONE);
            closeLayout.setVisibility(View.VISIBLE);
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                if (!getIntent().hasExtra("fromMenu")) {
                    CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
                }
            }
        });

        btnEnglish = findViewById(R.id.btnEnglish);
        btnSinhala = findViewById(R.id.btnSinhala);
        btnTamil = findViewById(R.id.btnTamil);

        tvEnglish = findViewById(R.id.tvEnglish);
        tvSinhala = findViewById(R.id.tvSinhala);
        tvTamil = findViewById(R.id.tvTamil);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                if (!getIntent().hasExtra("fromMenu")) {
                    CryptoUtils.applyCloseTransition(ChangeLanguageActivity.this);
                }
            }
        });

        // Reverse mapping for the initial highlight: 15 gives "EN", 16 gives "SI", and any other
        // value, including 17, gives "TA".
        selectedLanguageId = preferences.getInt("SELECTED_LANGUAGE", 15);
        initialLanguageId = selectedLanguageId;

        updateLanguageButtons(selectedLanguageId == 15 ? "EN" :
                selectedLanguageId == 16 ? "SI" : "TA");

        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLanguageButtons("EN");
            }
        });

        btnSinhala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLanguageButtons("SI");
            }
        });

        btnTamil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLanguageButtons("TA");
            }
        });


        // Only this button persists the choice; the three language buttons change in-memory state
        // alone.
        findViewById(R.id.updateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLanguage(language);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Registers this screen for @Subscribe events while it is visible. A failure here is
            // swallowed, so the completion handler may never fire.
            EventBus.getDefault().register(ChangeLanguageActivity.this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart. A non-sticky completion event posted while the
        // screen is stopped does not reach the handler below.
        EventBus.getDefault().unregister(ChangeLanguageActivity.this);
    }

    /**
     * Fires on any JsonObjectLabel delivered while this screen is registered; the event's contents
     * are not read. It repeats saveLanguage's code-to-id mapping, commits the id, clears the
     * loading indicator, then restarts.
     */
    @Subscribe
    public void onUpdateLanguageWebJobCompletedEvent(JsonObjectLabel event) {
        if (language == "EN") {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 15);
        } else if (language == "SI") {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 16);
        } else {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 17);
        }
        preferencesEditor.commit();
        hideLoading();

        applyLanguage(true);
    }
}

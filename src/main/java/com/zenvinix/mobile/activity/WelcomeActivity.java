/*
 * Shows a welcome screen after login, with a title and text picked from the stored
 * DASHBOARD_USER_STATE value and one Done button that hands control to
 * CryptoUtils.continueAfterLogin and sets RESULT_OK. Back exits the app through exitApp instead of
 * returning to the previous screen.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.EventBus;

import app.config.CryptoUtils;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = "WelcomeActivity";
    private LinearLayout successLayout, buttonsLayout;
    private TextView resultText, resultTitle;
    private LottieAnimationView resultIcon;

    /**
     * setResult runs after continueAfterLogin, and this method does not call finish itself.
     */
    void finishOnboarding() {
        CryptoUtils.continueAfterLogin(this, preferences, 2, null, false);
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onBackPressed() {
        exitApp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);

        Bundle extras = getIntent().getExtras();



        Button buttonContinue = findViewById(R.id.continueBtn);


        getIntent();
        resultText = findViewById(R.id.resultText);

        resultTitle = (TextView) findViewById(R.id.resultTitleTv);
        resultIcon = findViewById(R.id.resultIcon);
        resultIcon.playAnimation();

        // A missing key reads as 0 and falls to the default branch. Only state 2 shows the loyalty
        // text, state 3 switches the title to welcome back, and state 1 shows the same as the
        // default.
        int state = preferences.getInt("DASHBOARD_USER_STATE", 0);
        switch (state) {
            case 1:
            {
                resultTitle.setText(getResources().getString(R.string.welcome));
                resultText.setVisibility(View.GONE);
            }
            break;
            case 2:
            {
                resultTitle.setText(getResources().getString(R.string.welcome));
                resultText.setText("You and your friend will both gain 10 loyalty points once you add in your payment method.");
                resultText.setVisibility(View.VISIBLE);
            }
            break;
            case 3:
            {
                resultTitle.setText(getResources().getString(R.string.welcome_back));
                resultText.setVisibility(View.GONE);
            }
            break;
            default:
            {
                resultTitle.setText(getResources().getString(R.string.welcome));
                resultText.setVisibility(View.GONE);
            }
            break;

        }

        // The layout's own label is replaced with the done string.
        buttonContinue.setText(getString(R.string.done));

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishOnboarding();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registration lasts from onStart to onStop, with unregister running before
            // super.onStop; any error from register is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}

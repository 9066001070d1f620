/*
 * Shows a confirmation screen whose result icon plays its Lottie animation once the layout is
 * inflated; the continue button and system back both just finish the activity.
 */
package com.zenvinix.mobile.activity.pharmacy;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;

public class MedicineSearchRequestSuccessActivity extends BaseActivity {

    private static final String TAG = MedicineSearchRequestSuccessActivity.class.getSimpleName();
    private LottieAnimationView resultIconView;

    @Override
    public void onBackPressed() {
        // Back only finishes, with no result set, so a caller waiting for a result receives
        // RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search_request_success);
        Button closeBtn = findViewById(R.id.continueBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        resultIconView = findViewById(R.id.resultIcon);
        // playAnimation needs the view that setContentView inflated, so it must follow the lookup.
        resultIconView.playAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

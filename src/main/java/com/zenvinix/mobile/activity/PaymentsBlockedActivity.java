/*
 * Displays the payments-blocked layout, where both the back key and the option1Btn button simply
 * close the screen; no other action is wired to the button.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.R;

public class PaymentsBlockedActivity extends BaseActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_blocked);

        findViewById(R.id.option1Btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

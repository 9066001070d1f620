/*
 * A dead-end screen for a blocked user: its button closes this activity and every activity beneath
 * it in the task through finishAffinity.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.R;

public class UserBlockedActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Back finishes this activity first; finishAffinity then closes the rest of the task too.
        super.onBackPressed();
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_blocked);

        findViewById(R.id.option1Btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        } );
    }

}

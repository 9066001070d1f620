/*
 * Shows the tokenization info screen, records in preferences that it has been shown, and closes on
 * back.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.R;

public class CargillsTokenizationInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tokenization_info);

        // commit() writes the flag synchronously as the screen opens.
        preferencesEditor.putBoolean("is_tokenization_info_shown", true);
        preferencesEditor.commit();

        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows the tokenization info screen, records in preferences that it has been shown, and closes
 * when the back row is tapped.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.R;

public class TokenizationInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tokenization_info);

        // Remember that the tokenization info has been shown.
        preferencesEditor.putBoolean("is_tokenization_info_shown", true);
        // commit writes the flag synchronously before the screen finishes setting up.
        preferencesEditor.commit();

        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

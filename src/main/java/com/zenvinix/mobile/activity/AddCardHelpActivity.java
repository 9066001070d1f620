/*
 * Displays the add-card help screen from activity_add_card_help, adding no logic beyond
 * BaseActivity.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;

import com.zenvinix.mobile.R;

public class AddCardHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_help);
    }
}

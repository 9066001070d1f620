/*
 * Maintenance screen that shows the "ERROR_CODE" extra when it is non-empty. Both the back button
 * and the close row end the whole app, and the got-it row calls shareViaWhatsApp with an empty
 * string.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

public class UnderMaintainaceActivity extends BaseActivity {
    private RelativeLayout gotItLayout;
    private RelativeLayout closeLayout;
    private String errorCode="";

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task, and System.exit
        // then ends the process.
        finishAffinity();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_maintainace);

        // The intent must carry "ERROR_CODE", because isEmpty is called on the value directly; an
        // empty code hides the error row.
        errorCode=getIntent().getStringExtra("ERROR_CODE");
        if(errorCode.isEmpty()){
            findViewById(R.id.rlError).setVisibility(View.GONE);
        }else {
            findViewById(R.id.rlError).setVisibility(View.VISIBLE);
            CustomFontTextView textView = findViewById(R.id.tvErrorCode);
            textView.setText(errorCode);
        }

        gotItLayout = findViewById(R.id.rlGotIt);
        closeLayout = findViewById(R.id.rlClose);
        gotItLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaWhatsApp("");
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
                System.exit(0);
            }
        });
    }
}

package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.JsonArrayEntryC;
import app.jobs.TermsAndConditionsJob;

/**
 * Shows the terms fetched by TermsAndConditionsJob ("show_terms"), or the policy link given as
 * "url"; Accept returns RESULT_OK.
 */
public class TermsAndConditionsActivity extends BaseActivity {

    private TextView termsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        termsText = findViewById(R.id.tvTerms);
        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        EventBus.getDefault().register(this);
        if (getIntent().getBooleanExtra("show_terms", true)) {
            showLoading();
            jobManager.addJobInBackground(new TermsAndConditionsJob());
        } else {
            termsText.setText(getIntent().getStringExtra("url"));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTermsAndConditionsWebJobCompletedEvent(JsonArrayEntryC event) {
        hideLoading();
        if (AppConstants.SUCCESS.equalsIgnoreCase(event.getName()) && event.getArray() != null) {
            StringBuilder terms = new StringBuilder();
            JSONArray array = event.getArray();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject term = (JSONObject) item;
                    item = term.optString("description", term.optString("title"));
                }
                terms.append(item).append("\n\n");
            }
            termsText.setText(terms.toString().trim());
        } else {
            showSnackbar(termsText, getString(R.string.default_error_message));
        }
    }
}

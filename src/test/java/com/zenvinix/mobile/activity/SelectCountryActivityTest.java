package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's country picker: a searched country is picked and handed back. */
@RunWith(RobolectricTestRunner.class)
public class SelectCountryActivityTest {

    @Test
    public void aSearchedCountryIsPickedAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend();
        Activity picker = AppStart.settle(AppStart.start(new Intent(app, SelectCountryActivity.class)));

        ((EditText) picker.findViewById(R.id.etSearch)).setText("Sri");
        AppStart.settle(picker);
        List<String> texts = AppStart.visibleTexts(picker);
        assertTrue(texts.toString(), texts.contains("Sri Lanka") && !texts.contains("India"));

        RecyclerView letter = ((RecyclerView) picker.findViewById(R.id.rvCountries)).getChildAt(0).findViewById(R.id.rvCountries);
        letter.getChildAt(0).findViewById(R.id.llBackground).performClick();
        picker.findViewById(R.id.btnOk).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Sri Lanka", ((Country) shadowOf(picker).getResultIntent().getSerializableExtra("DATA")).getName());
    }
}

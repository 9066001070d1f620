package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendStub;
import backend.EChannellingEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Finding a doctor and a session of theirs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EChannellingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void assertShows(Activity screen, String text) {
        List<String> texts = AppStart.visibleTexts(screen);
        assertTrue(text + " in " + texts, texts.contains(text));
    }

    /** The first row of a list, laid out. */
    private static View row(Activity screen, int list) {
        RecyclerView view = screen.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 1920);
        return view.getChildAt(0);
    }

    @Test
    public void aDoctorPickedByNameIsFoundWithTheSessionsOfTheirHospital() throws Exception {
        BackendStub backend = AppStart.backend();
        EChannellingEndpoints ech = backend.echannelling;
        JSONObject silva = ech.addDoctor("Dr", "Nimal", "Silva", "12", "Cardiologist");
        JSONObject perera = ech.addDoctor("Dr", "Kamal", "Perera", "14", "Dermatologist");
        ech.addSession(silva, "H1", "Asiri Central", "Colombo", "05-03-2030", "Tuesday", "14:30", 2000, 500, 20);
        ech.addSession(perera, "H2", "Nawaloka", "Colombo", "06-03-2030", "Wednesday", "09:00", 1500, 400, 20);
        backend.signIn(app, "0772000020");
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        assertFalse(main.findViewById(R.id.btnSubmit).isEnabled());

        main.findViewById(R.id.llDoctorSelector).performClick();
        Activity picker = AppStart.settle(main);
        assertTrue(picker instanceof EChannellingUpdateWithListActivity);
        AutoCompleteTextView search = picker.findViewById(R.id.actvSearch);
        search.setText("silva");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(picker);
        row(picker, R.id.rvPolicies).findViewById(R.id.itembg).performClick();
        assertTrue(picker.isFinishing());
        AppStart.back(main, picker);
        assertShows(main, "Dr Nimal Silva");

        main.findViewById(R.id.btnSubmit).performClick();
        Activity results = AppStart.settle(main);
        assertTrue(results instanceof EChannellingSearchResultsActivity);
        assertShows(results, "Dr Nimal Silva");
        assertFalse(AppStart.visibleTexts(results).contains("Dr Kamal Perera"));

        row(results, R.id.rvChannelAgain).findViewById(R.id.bookNow).performClick();
        Activity sessions = AppStart.settle(results);
        assertTrue(sessions instanceof EChannellingBookNowListActivity);
        assertShows(sessions, "Asiri Central");
        List<String> texts = AppStart.visibleTexts(sessions);
        assertTrue(texts.toString(), texts.contains("02:30 PM"));
        assertTrue(texts.toString(), texts.contains("Available # 1"));
    }
}

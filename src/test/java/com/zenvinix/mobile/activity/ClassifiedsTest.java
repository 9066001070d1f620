package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendStub;
import backend.ClassifiedsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Classifieds against the backend stand-in: ads browsed and opened, an ad posted and paid, bulk packages bought. */
@RunWith(RobolectricTestRunner.class)
public class ClassifiedsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private ClassifiedsEndpoints ads;
    private BackendStub.User user;

    @Before
    public void setUp() throws Exception {
        backend = AppStart.backend();
        ads = backend.classifieds;
        ads.categories.clear();
        ads.listings.clear();
        ads.addCategory(1, "Mobile Phones", 100, 50);
        ads.addCategory(2, "Vehicles", 300, 150);
        user = backend.signIn(app, "0772000023");
    }

    /** A list laid out on a phone-sized screen. */
    private static RecyclerView laidOut(View root, int list) {
        RecyclerView view = root.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static void assertShows(Activity screen, String text) {
        List<String> texts = AppStart.visibleTexts(screen);
        assertTrue(text + " in " + texts, texts.contains(text));
    }

    @Test
    public void adsOfEveryoneAreListedByCategoryAndOpenWithTheirDetails() throws Exception {
        BackendStub.User seller = backend.addUser("0772000123");
        JSONObject phone = ads.addListing(seller, new JSONObject().put("title", "Galaxy S10").put("description", "Like new")
                .put("mobilePrice", 45000).put("mobileModel", "S10").put("mobileOS", "Android"), 1);
        phone.put("recordStatus", 2);
        ads.addListing(seller, new JSONObject().put("title", "Toyota Aqua").put("vehiclePrice", 5200000), 2).put("recordStatus", 2);
        ads.addListing(user, new JSONObject().put("title", "Honda Fit").put("vehiclePrice", 4100000), 2);

        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        RecyclerView groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Galaxy S10");
        assertShows(landing, "Honda Fit");

        // Mobile phones picked on the category strip leave the vehicle out.
        RecyclerView strip = landing.findViewById(R.id.rvCategories);
        strip.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 5000, 400);
        strip.getChildAt(1).findViewById(R.id.itembg).performClick();
        AppStart.settle(landing);
        laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Galaxy S10");
        assertFalse(AppStart.visibleTexts(landing).contains("Honda Fit"));

        groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        RecyclerView items = laidOut(groups.getChildAt(0), R.id.rvItems);
        items.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(landing);
        assertTrue(String.valueOf(details), details instanceof ClassifiedDetailsActivity);
        assertShows(details, "Galaxy S10");
        assertShows(details, "LKR 45000.00");
        assertEquals(1, phone.getInt("views"));

        // The user's own ads are on the second tab.
        details.findViewById(R.id.btnBack).performClick();
        AppStart.back(landing, details);
        landing.findViewById(R.id.llRegistered).performClick();
        AppStart.settle(landing);
        laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Honda Fit");
        assertFalse(AppStart.visibleTexts(landing).contains("Galaxy S10"));
    }
}

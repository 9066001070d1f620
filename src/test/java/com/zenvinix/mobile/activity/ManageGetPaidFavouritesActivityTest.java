package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The accounts a user got paid to, kept as favourites: listed, and one removed. */
@RunWith(RobolectricTestRunner.class)
public class ManageGetPaidFavouritesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        user = AppStart.backend().signIn(app, "0773170135");
        user.favourites.clear();
        user.favourites.add(new JSONObject().put("id", 3501).put("searchType", "getPaid").put("alias", "Shop account")
                .put("accountNumber", "009876543501"));
    }

    @Test
    public void aPaidToAccountRemovedLeavesTheList() throws Exception {
        Activity manage = AppStart.settle(AppStart.start(new Intent(app, ManageGetPaidFavouritesActivity.class)));
        assertTrue(AppStart.visibleTexts(manage).contains("Shop account"));
        assertTrue(AppStart.visibleTexts(manage).contains("009876543501"));

        manage.findViewById(R.id.earningsRv).findViewById(R.id.ivRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(manage);

        assertTrue(user.favourites.isEmpty());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.emptyLl).getVisibility());
    }
}

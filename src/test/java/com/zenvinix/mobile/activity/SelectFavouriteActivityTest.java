package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A saved transfer payee picked from the favourites search, or removed there or on the manage screens. */
@RunWith(RobolectricTestRunner.class)
public class SelectFavouriteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;
    private Activity options, lastSearch;

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0773170036");
        JSONObject bank = new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")
                .put("ceftCode", "7056").put("recordStatus", 1);
        backend.transferBanks.clear();
        backend.transferBanks.add(bank);
        user.favourites.clear();
        user.favourites.add(new JSONObject().put("id", 3601).put("type", 2).put("searchType", 3).put("alias", "Nimal rent")
                .put("accountName", "Nimal Perera").put("accountNumber", "8001234567").put("productId", 7)
                .put("fundTransferBank", bank).put("bankName", "Commercial Bank"));
        options = AppStart.settle(AppStart.start(new Intent(app, FundTransferOptionsActivity.class)));
    }

    /** Opens the favourites search from the transfer options and touches the payee's row for the time given; returns the search's intent. */
    private ShadowActivity.IntentForResult touchPayee(long heldMillis) throws Exception {
        options.findViewById(R.id.llSearchClicker).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(options).getNextStartedActivityForResult();
        Activity search = AppStart.settle(AppStart.start(opened.intent));
        View row = (View) AppStart.find(search.findViewById(R.id.recyclerView), "8001234567 (B2B)").getParent();
        assertEquals("Nimal rent", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertFalse(AppStart.visibleTexts(row).contains("Type"));
        View background = row.findViewById(R.id.llBackground);
        long down = SystemClock.uptimeMillis();
        background.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(heldMillis);
        background.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis, MotionEvent.ACTION_UP, 0, 0, 0));
        lastSearch = search;
        return opened;
    }

    @Test
    public void aPickedPayeeFillsTheBankTransferForm() throws Exception {
        ShadowActivity.IntentForResult opened = touchPayee(0);
        assertTrue(lastSearch.isFinishing());
        shadowOf(options).receiveResult(opened.intent, shadowOf(lastSearch).getResultCode(), shadowOf(lastSearch).getResultIntent());
        Activity form = AppStart.settle(options);

        assertEquals(NewFundTransferActivity.class, form.getClass());
        assertEquals("Nimal Perera", ((TextInputLayout) form.findViewById(R.id.tilEtName)).getEditText().getText().toString());
        assertEquals("8001234567", ((TextInputLayout) form.findViewById(R.id.tilEtAccountNumber)).getEditText().getText().toString());
        assertTrue(AppStart.visibleTexts(form).contains("Commercial Bank"));
    }

    @Test
    public void aLongPressedPayeeIsRemovedOnConfirmation() throws Exception {
        touchPayee(600);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, lastSearch.findViewById(R.id.rlRemoveFavorites).getVisibility());
        assertEquals("Remove", ((TextView) lastSearch.findViewById(R.id.btnAccountAlertConfirm)).getText().toString());
        lastSearch.findViewById(R.id.btnAccountAlertConfirm).performClick();
        AppStart.settle(lastSearch);

        assertTrue(user.favourites.isEmpty());
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) lastSearch.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aLongPressOnASavedTransferOffersRemovalWithoutOpeningTheTransfer() throws Exception {
        View row = (View) AppStart.find(options.findViewById(R.id.rvSavedTransfers), "Nimal rent").getParent();
        View background = row.findViewById(R.id.llBackground);
        long down = SystemClock.uptimeMillis();
        background.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        background.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, options.findViewById(R.id.rlRemoveFavorites).getVisibility());
        assertEquals(null, shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void aPayeeRemovedOnTheManageScreenLeavesItsList() throws Exception {
        Activity manage = AppStart.settle(AppStart.start(new Intent(app, ManageMoneyTransferFavouritesActivity.class)));
        assertTrue(AppStart.visibleTexts(manage).contains("Nimal rent"));
        manage.findViewById(R.id.earningsRv).findViewById(R.id.ivRemove).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(manage);

        assertTrue(user.favourites.isEmpty());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.emptyLl).getVisibility());
    }

    @Test
    public void aReloadNumberRemovedOnTheManageScreenLeavesItsList() throws Exception {
        user.favourites.clear();
        user.favourites.add(new JSONObject().put("id", 3602).put("type", 1).put("name", "Amma").put("mobileNumber", "0773170361"));
        Activity manage = AppStart.settle(AppStart.start(new Intent(app, ManageFavaouritesActivity.class)));
        assertTrue(AppStart.visibleTexts(manage).contains("Amma"));
        manage.findViewById(R.id.earningsRv).findViewById(R.id.ivRemove).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(manage);

        assertTrue(user.favourites.isEmpty());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.emptyLl).getVisibility());
    }

    @Test
    public void aSearchStartedBeforeTheFirstPageArrivesListsOnlyItsMatches() throws Exception {
        user.favourites.add(new JSONObject().put("id", 3603).put("type", 2).put("searchType", 3).put("alias", "Kamala shop")
                .put("accountName", "Kamala Silva").put("accountNumber", "8007654321").put("productId", 7)
                .put("fundTransferBank", user.favourites.get(0).get("fundTransferBank")).put("bankName", "Commercial Bank"));
        options.findViewById(R.id.llSearchClicker).performClick();
        Activity search = AppStart.start(shadowOf(options).getNextStartedActivity());
        // the first page is answered, its reply not yet handed to the screen
        JobManager jobs = PayMasterApplication.getInstance().getJobManager();
        Thread firstPage = new Thread(() -> {
            while (jobs.count() > 0) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        firstPage.start();
        firstPage.join(10000);
        EditText field = search.findViewById(R.id.etSearch);
        field.setText("Nimal");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle(search);

        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}

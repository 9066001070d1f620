package com.zenvinix.mobile.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The number just paid remembered under a name from the payment result's remember dialog. */
@RunWith(RobolectricTestRunner.class)
public class RememberNumberDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;
    private FragmentActivity result;

    @Before
    public void signIn() throws Exception {
        user = AppStart.backend().signIn(app, "0773170136");
        user.favourites.clear();
        Intent intent = new Intent(app, MoneyTransferPaymentResultActivity.class).putExtra("PRODUCT_TYPE", "152")
                .putExtra("amount", "2500").putExtra("accountOrMobileNumber", "4111111111111111").putExtra("favoritesProductType", 22);
        result = (FragmentActivity) AppStart.settle(AppStart.start(intent));
        result.findViewById(R.id.continueBtn).performClick();
        AppStart.settle(result);
    }

    private Dialog remember() {
        return ((DialogFragment) result.getSupportFragmentManager().findFragmentByTag("fragment_remember_name")).getDialog();
    }

    @Test
    public void theNumberIsSavedUnderTheNameTyped() throws Exception {
        ((EditText) remember().findViewById(R.id.inputEt)).setText("My credit card");
        remember().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(result);

        JSONObject saved = user.favourites.get(0);
        assertEquals("4111111111111111", saved.getString("accountNumber"));
        assertEquals("My credit card", saved.getString("accountName"));
        assertEquals(22, saved.getInt("productType"));
    }

    @Test
    public void anEmptyNameSavesNothing() throws Exception {
        remember().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(result);

        assertTrue(remember().isShowing());
        assertTrue(user.favourites.isEmpty());
    }

    @Test
    public void aSavedNumberRefreshesTheCardsWithTheirCardAndTokenTypes() throws Exception {
        ((EditText) remember().findViewById(R.id.inputEt)).setText("My credit card");
        remember().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(result);
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "601").put("cardNumber", "411111xxxxxx1111").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1));

        result.findViewById(R.id.continueBtn).performClick();
        AppStart.settle(result);

        JSONObject card = new JSONArray(app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(AppConstants.USER_CARD_DETAILS, "[]")).getJSONObject(0);
        assertEquals(2, card.getInt("cardType"));
        assertEquals(1, card.getInt("tokenType"));
    }
}

package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying points from the payment methods screen the dashboard's tile opens: the packages that fit under the cap, paid by a saved card. */
@RunWith(RobolectricTestRunner.class)
public class BuyPayMasterPointsActivityTest {

    @Test
    public void pointsUnderTheCapAreBoughtWithASavedCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771230010");
        user.paymasterPoints = 25000;
        AppStart.usePassword(user, "1234");
        user.cards.add(ManagePaymentMethodsActivityTest.card("601", "411111xxxxxx1111", 1).put("tokenType", 2));
        backend.ppFees.clear();
        backend.ppFees.add(new JSONObject().put("minAmount", 0).put("maxAmount", 100000).put("convenienceFee", 1500));
        backend.ppPackages.clear();
        for (int amount : new int[]{50000, 80000}) backend.ppPackages.add(new JSONObject().put("amountInPoints", amount));
        user.extra.put("dashboardMenuItemList", new JSONArray().put(new JSONObject().put("id", 13).put("enabled", true)).toString());
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        // The dashboard's Buy Points tile leads to the payment methods screen, where the purchase starts.
        AppStart.row(dashboard, R.id.home_menu_list).findViewById(R.id.llItemClickArea).performClick();
        Activity shown = AppStart.settle(dashboard);
        assertTrue(shown instanceof ManagePaymentMethodsActivity);
        assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.lkr) + " 250.00"));
        shown.findViewById(R.id.llAddNewVoucher).performClick();
        Activity list = AppStart.settle(shown);
        assertTrue(list instanceof BuyPayMasterPointsActivity);
        // The cap is pp_max_amount less the balance: 1000 - 250 leaves 750, so LKR 800 is not offered.
        List<String> texts = AppStart.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.select_amount_to_purchase) + " (PayMaster Points max is 750)"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.lkr) + " 500") && !texts.contains(app.getString(R.string.lkr) + " 800"));
        RecyclerView packages = list.findViewById(R.id.rvPolicies);
        packages.getChildAt(0).findViewById(R.id.title).performClick();
        assertFalse(list.findViewById(R.id.btnNext).isEnabled());
        list.findViewById(R.id.checkBox).performClick();
        assertTrue(list.findViewById(R.id.btnNext).isEnabled());
        list.findViewById(R.id.btnNext).performClick();
        assertTrue(list.isFinishing());
        AppStart.back(shown, list);
        androidx.fragment.app.DialogFragment methods = (androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) shown).getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        // The purchase goes on in the shared checkout's payment methods dialog, for the amount picked;
        // the card's row is laid out and picked, then the payment password is typed.
        assertTrue(methods.isAdded());
        assertEquals("500.0", methods.getArguments().getString("amount"));
        RecyclerView methodCards = methods.getDialog().findViewById(R.id.rvCards);
        android.view.View root = methods.getDialog().getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        methodCards.getChildAt(0).findViewById(R.id.main_ll).performClick();
        methods.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(shown);
        androidx.fragment.app.DialogFragment password = (androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity result = AppStart.settle(shown);
        assertTrue(result instanceof BuyPayMasterPointsResultActivity);
        assertEquals(75000, user.paymasterPoints, 0.001);
        JSONObject purchase = user.transactions.get(0);
        assertEquals(135, purchase.getInt("transactionType"));
        assertEquals(1500, purchase.getDouble("convenienceFeeAmountInPoints"), 0.001);
    }
}

package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static com.zenvinix.mobile.activity.ManagePaymentMethodsActivityTest.card;
import static com.zenvinix.mobile.activity.ManagePaymentMethodsActivityTest.confirmDialog;
import static com.zenvinix.mobile.activity.ManagePaymentMethodsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawer's manage-cards screen: saved cards listed, one made the default, one removed. */
@RunWith(RobolectricTestRunner.class)
public class ManageCardsActivityTest {

    @Test
    public void savedCardsAreListedOneMadeDefaultAndOneRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771231301");
        user.cards.add(card("601", "411111xxxxxx1111", 1));
        user.cards.add(card("602", "522222xxxxxx2222", 0));
        user.cards.add(card("603", "433333xxxxxx3333", 0));
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManageCardsActivity.class)));
        RecyclerView cards = shown.findViewById(R.id.myPaymentMethodRv);
        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("411111xxxxxx1111") && texts.contains("522222xxxxxx2222"));

        row(cards, "522222xxxxxx2222").findViewById(R.id.isDefaultLl).performClick();
        confirmDialog();
        AppStart.settle(shown);
        assertEquals(0, user.cards.get(0).getInt("defaultStatus"));
        assertEquals(1, user.cards.get(1).getInt("defaultStatus"));

        row(cards, "433333xxxxxx3333").findViewById(R.id.paymentCardTv).performClick();
        confirmDialog();
        AppStart.settle(shown);
        assertEquals(2, user.cards.size());
        texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("411111xxxxxx1111") && !texts.contains("433333xxxxxx3333"));
    }

    @Test
    public void aCardIsNotRemovedWhileAnInAppCreditIsOngoing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771231306");
        user.cards.add(card("611", "411111xxxxxx1111", 1));
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "{\"loanId\":7}").commit();
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManageCardsActivity.class)));
        row(shown.findViewById(R.id.myPaymentMethodRv), "411111xxxxxx1111").findViewById(R.id.paymentCardTv).performClick();
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.cannot_remove_card_because_of_credit)));
        assertEquals(1, user.cards.size());
    }
}

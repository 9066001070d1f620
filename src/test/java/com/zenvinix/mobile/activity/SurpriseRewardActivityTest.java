package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The surprise reward after a payment: the points won, and the way on to another payment. */
@RunWith(RobolectricTestRunner.class)
public class SurpriseRewardActivityTest {

    @Test
    public void theSurprisePointsShowAndAnotherPaymentOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0771234580");
        Intent intent = new Intent(app, SurpriseRewardActivity.class).putExtra("surpriseAmountInPoints", 250.0)
                .putExtra("paymentType", "201").putExtra("productType", "201");

        Activity screen = AppStart.start(intent);
        List<String> texts = AppStart.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("+250") && texts.contains("+250 extra points")
                && texts.contains(app.getString(R.string.another_bill_payment)));

        screen.findViewById(R.id.btnDoAnotherPayment).performClick();
        assertEquals(BillsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

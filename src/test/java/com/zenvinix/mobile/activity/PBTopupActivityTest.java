package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;

/** The top-up screen's fee: the tier the backend sent that holds the typed amount. */
@RunWith(RobolectricTestRunner.class)
public class PBTopupActivityTest {

    private static JSONObject tier(int min, int max, int fee) throws Exception {
        return new JSONObject().put("id", min).put("minAmountInPoints", min).put("maxAmountInPoints", max)
                .put("convenienceFeeInPoints", fee).put("recordStatus", 1);
    }

    /** Types the amount and leaves the field, as the screen recomputes the fee on focus change. */
    private static String feeFor(PBTopupActivity topUp, String amount) {
        EditText field = ((TextInputLayout) topUp.findViewById(R.id.tilEtAmount)).getEditText();
        field.setText(amount);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        return ((TextView) topUp.findViewById(R.id.etFee)).getText().toString();
    }

    @Test
    public void theFeeIsTheBackendsTierForTheAmount() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(RuntimeEnvironment.getApplication(), "0771234567");
        backend.pbTopupFees.clear();
        backend.pbTopupFees.add(tier(0, 100000, 2500));
        backend.pbTopupFees.add(tier(100001, 10000000, 5000));
        PBTopupActivity topUp = (PBTopupActivity) AppStart.settle(AppStart.start(
                new Intent(RuntimeEnvironment.getApplication(), PBTopupActivity.class)));

        assertEquals(topUp.getString(R.string.lkr) + " 25.00", feeFor(topUp, "1000"));
        assertEquals(topUp.getString(R.string.lkr) + " 50.00", feeFor(topUp, "1500"));
    }
}

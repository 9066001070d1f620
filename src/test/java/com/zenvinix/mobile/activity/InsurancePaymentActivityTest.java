package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenvinix.mobile.AppStart.type;
import static org.robolectric.Shadows.shadowOf;

/** An insurance premium paid to a company the stand-in lists, from the in-app credit, behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class InsurancePaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110019");
        user.transactions.clear();
        user.paymasterPoints = 0;
        user.loyaltyPoints = 0;
        user.refundedMoney = 0;
        user.cards.clear();
        user.bankAccounts.clear();
        user.inAppCredits = 500000;
        AppStart.usePassword(user, "1234");
        backend.insuranceCompanies.clear();
        backend.insuranceCompanies.add(new JSONObject().put("id", 1).put("productType", 601).put("name", "Ceylon Life").put("hint", "Policy number"));
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
    }

    @Test
    public void aPremiumPaidWithInAppCreditIsRecordedAndShownAsPaid() throws Exception {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InsurancePaymentActivity.class)));
        type(screen, R.id.tilEtType, "ceylon life");
        type(screen, R.id.tilEtAccountNumber, "POL778899");
        type(screen, R.id.tilEtAmount, "2500");
        assertTrue(screen.findViewById(R.id.btnNext).isEnabled());

        screen.findViewById(R.id.btnNext).performClick();
        AppStart.settle(screen);
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("show_payment_methods_fragment");
        // The sheet lists PayMaster points, then in-app credits: the user scrolls to in-app credits and taps it.
        RecyclerView options = sheet.getView().findViewById(R.id.showPaymentMethodRv);
        options.scrollToPosition(1);
        AppStart.settle(screen);
        options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_ll).performClick();
        sheet.getView().findViewById(R.id.payBtn).performClick();
        AppStart.settle(screen);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), "1234");
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(screen);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        AppStart.assertShows(shown, String.format(java.util.Locale.ENGLISH, app.getString(R.string.bill_successful_message),
                app.getString(R.string.lkr) + " 2500", "POL778899"));
        assertEquals(250000, user.inAppCredits, 0.001);
        JSONObject paid = user.transactions.get(0);
        assertEquals(154, paid.getInt("transactionType"));
        assertEquals("POL778899", paid.getString("mobileOrAccountNumber"));
    }

    @Test
    public void anUnknownCompanyShowsTheCodesMessageAndKeepsNextOff() throws Exception {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InsurancePaymentActivity.class)));
        type(screen, R.id.tilEtType, "No Such Insurer");
        type(screen, R.id.tilEtAccountNumber, "POL778899");
        type(screen, R.id.tilEtAmount, "2500");

        assertFalse(screen.findViewById(R.id.btnNext).isEnabled());
        assertTrue(AppStart.visibleTexts(screen).contains(app.getString(R.string.invalid_insurance_company)));
    }

    @Test
    public void aTypedAddressGoesWithThePolicyToItsPayment() throws Exception {
        AppStart.prefs().edit().putString(AppConstants.INSURANCE_PREMIUIM_PA, "1500").putString(AppConstants.INSURANCE_COMMISSION_PA, "0").commit();
        Activity details = AppStart.settle(AppStart.start(new Intent(app, InsurancePolicyDetailsActivity.class)));
        type(details, R.id.tilEtName, "Nimal Perera");
        type(details, R.id.tilEtPermanentAddress, "12 Galle Road, Colombo 3");
        ((InsurancePolicyDetailsActivity) details).onDateSet(null, 1990, 0, 15); // as the date picker does
        type(details, R.id.tilEtNIC, "199012345678");
        type(details, R.id.tilEtEmail, "nimal@example.com");
        type(details, R.id.tilEtOccupation, "Teacher");
        ((CheckBox) details.findViewById(R.id.checkbox)).setChecked(true);

        details.findViewById(R.id.btnSubmit).performClick();
        Intent payment = shadowOf(details).getNextStartedActivity();
        assertEquals("12 Galle Road, Colombo 3", payment.getStringExtra("INSURANCE_ADDRESS"));
    }
}

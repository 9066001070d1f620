package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.config.AppConstants;

import backend.BackendStub;
import backend.EChannellingEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Finding a doctor, picking a session, entering the patient and paying, against the backend stand-in. */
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
    public void aDoctorPickedByNameIsBookedForAPatientAndPaidWithInAppCredit() throws Exception {
        BackendStub backend = AppStart.backend();
        EChannellingEndpoints ech = backend.echannelling;
        JSONObject silva = ech.addDoctor("Dr", "Nimal", "Silva", "12", "Cardiologist");
        JSONObject perera = ech.addDoctor("Dr", "Kamal", "Perera", "14", "Dermatologist");
        ech.addSession(silva, "H1", "Asiri Central", "Colombo", "05-03-2030", "Tuesday", "14:30", 2000, 500, 20);
        ech.addSession(perera, "H2", "Nawaloka", "Colombo", "06-03-2030", "Wednesday", "09:00", 1500, 400, 20);
        BackendStub.User user = backend.signIn(app, "0772000020");
        user.securityOption = 1;
        user.password = "1234";
        user.inAppCredits = 500000;
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putInt(AppConstants.USER_SECURITY_OPTION, 1).commit();
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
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

        // The patient is entered; a short name is refused with the code's message.
        row(sessions, R.id.rvChannelAgain).findViewById(R.id.itembg).performClick();
        Activity patient = AppStart.settle(sessions);
        assertTrue(patient instanceof EChannellingPatientDetailsActivity);
        type(patient, R.id.tilEtName, "Ann");
        type(patient, R.id.tilEtMobileNumber, "0771234567");
        type(patient, R.id.tilEtNIC, "199012345678");
        type(patient, R.id.tilEtEmail, "ann@example.com");
        ((TextInputLayout) patient.findViewById(R.id.tilEtName)).getEditText().requestFocus();
        ((TextInputLayout) patient.findViewById(R.id.tilEtEmail)).getEditText().requestFocus();
        assertShows(patient, app.getString(R.string.invalid_name));
        assertFalse(patient.findViewById(R.id.btnPay).isEnabled());
        type(patient, R.id.tilEtName, "Ann Fernando");
        patient.findViewById(R.id.btnPay).performClick();
        AppStart.settle(patient);
        JSONObject booking = ech.bookings.get(0);
        assertEquals("Ann Fernando", booking.getString("patientName"));
        assertEquals(1, booking.getInt("appointmentNo"));

        // Paid with the in-app credit (the option that shows its balance) behind the payment password.
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) patient).getSupportFragmentManager()
                .findFragmentByTag("show_payment_methods_fragment");
        RecyclerView options = sheet.getDialog().findViewById(R.id.showPaymentMethodRv);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 1080, 1920);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (AppStart.visibleTexts(options.getChildAt(i)).contains("LKR 5000.00 remaining")) {
                options.getChildAt(i).findViewById(R.id.main_ll).performClick();
            }
        }
        sheet.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(patient);
        DialogFragment password = (DialogFragment) ((FragmentActivity) patient).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        int[] fields = {R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) password.getDialog().findViewById(fields[i])).setText("1234".substring(i, i + 1));
        }
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(patient);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Activity result = AppStart.settle(patient);
        assertTrue(backend.calls.toString() + booking, booking.getBoolean("paid"));
        assertTrue(String.valueOf(result), result instanceof LoanInstallmentPaymentResultActivity);
        assertEquals(500000 - 250000, user.inAppCredits, 0.001);
        assertEquals(booking.getString("refNo"), user.transactions.get(0).getString("mobileOrAccountNumber"));
    }

    private static void type(Activity screen, int layout, String text) {
        ((TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
        AppStart.settle(screen);
    }
}

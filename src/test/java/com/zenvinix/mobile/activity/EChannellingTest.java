package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.jobs.CardListJob;
import app.model.FaqGroup;

import backend.BackendStub;
import backend.EChannellingEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenvinix.mobile.AppStart.assertShows;
import static com.zenvinix.mobile.AppStart.row;

/** Finding a doctor, picking a session, entering the patient and paying, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EChannellingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDoctorPickedByNameIsBookedForAPatientAndPaidWithInAppCredit() throws Exception {
        BackendStub backend = AppStart.backend();
        EChannellingEndpoints ech = backend.echannelling;
        JSONObject silva = ech.addDoctor("Dr", "Nimal", "Silva", "12", "Cardiologist");
        JSONObject perera = ech.addDoctor("Dr", "Kamal", "Perera", "14", "Dermatologist");
        ech.addSession(silva, "H1", "Asiri Central", "Colombo", "05-03-2030", "Tuesday", "14:30", 2000, 500, 20);
        ech.addSession(perera, "H2", "Nawaloka", "Colombo", "06-03-2030", "Wednesday", "09:00", 1500, 400, 20);
        BackendStub.User user = signedInWithPassword("0772000020");
        user.inAppCredits = 500000;
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        assertFalse(main.findViewById(R.id.btnSubmit).isEnabled());

        Activity results = searchByName(main, "silva");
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
        assertShows(patient, "Tuesday 05 Mar 2030");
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
        JSONObject booking = ech.bookings.get(ech.bookings.size() - 1);
        assertEquals("Ann Fernando", booking.getString("patientName"));
        assertEquals(1, booking.getInt("appointmentNo"));

        // Paid with the in-app credit (the option that shows its balance) behind the payment password.
        Activity result = pay(patient, R.id.showPaymentMethodRv, "LKR 5000.00 remaining");
        assertTrue(backend.calls.toString() + booking, booking.getBoolean("paid"));
        assertTrue(String.valueOf(result), result instanceof LoanInstallmentPaymentResultActivity);
        assertEquals(500000 - 250000, user.inAppCredits, 0.001);
        assertEquals(booking.getString("refNo"), user.transactions.get(0).getString("mobileOrAccountNumber"));
    }

    @Test
    public void aDoctorLeftWithNoSessionsShowsAnEmptyListAndNoError() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject session = ech.addSession(ech.addDoctor("Dr", "Ruwan", "Dias", "15", "Oncologist"), "H5", "Ninewells", "Colombo", "07-03-2030", "Thursday", "10:00", 1800, 450, 20);
        signedInWithPassword("0772000024");
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        Activity results = searchByName(AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class))), "dias");
        ech.sessions.remove(session);
        row(results, R.id.rvChannelAgain).findViewById(R.id.bookNow).performClick();
        Activity sessions = AppStart.settle(results);
        assertTrue(sessions instanceof EChannellingBookNowListActivity);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing()
                && AppStart.visibleTexts(shown.getWindow().getDecorView()).contains(app.getString(R.string.default_error_message)));
        assertEquals(0, ((RecyclerView) sessions.findViewById(R.id.rvChannelAgain)).getAdapter().getItemCount());
    }

    @Test
    public void aNameSearchedWhenTheDoctorsFailedToLoadListsNoneUntilTheyAreReloaded() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.echannelling.addDoctor("Dr", "Saman", "Kumara", "16", "Surgeon");
        backend.signIn(app, "0772000025");
        Activity picker;
        backend.unavailable = true;
        try {
            picker = AppStart.settle(AppStart.start(new Intent(app, EChannellingUpdateWithListActivity.class).putExtra("REQUEST_CODE", 40)));
        } finally {
            backend.unavailable = false;
        }
        AutoCompleteTextView search = picker.findViewById(R.id.actvSearch);
        search.setText("kumara");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(picker);
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.rvPolicies)).getAdapter().getItemCount());

        ((RecyclerView) picker.findViewById(R.id.rvCategories)).getChildAt(0).findViewById(R.id.itembg).performClick();
        AppStart.settle(picker);
        search.setText("kumara");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(picker);
        assertShows(picker, "Dr Saman Kumara");
    }

    @Test
    public void aSecondDoctorPickedFromTheSuggestionsReplacesTheFirstDoctorsSessions() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        ech.addSession(ech.addDoctor("Dr", "Nuwan", "Jayasuriya", "17", "Rheumatologist"), "H6", "Kings Hospital", "Colombo", "08-03-2030", "Friday", "11:00", 1600, 400, 20);
        ech.addSession(ech.addDoctor("Dr", "Priya", "Wickrama", "18", "Urologist"), "H7", "Joseph Fraser", "Colombo", "09-03-2030", "Saturday", "08:00", 1700, 400, 20);
        AppStart.backend().signIn(app, "0772000026");
        Activity picker = AppStart.settle(AppStart.start(new Intent(app, EChannellingUpdateWithListActivity.class).putExtra("REQUEST_CODE", 40)));
        AutoCompleteTextView search = picker.findViewById(R.id.actvSearch);
        ListView suggestions = new ListView(picker);
        suggestions.setAdapter(search.getAdapter());
        for (String doctor : new String[]{"Dr Nuwan Jayasuriya", "Dr Priya Wickrama"}) {
            search.setText(doctor);
            AppStart.settle(picker);
            int i = 0;
            while (!((FaqGroup) search.getAdapter().getItem(i)).getSummary().equals(doctor)) i++;
            search.getOnItemClickListener().onItemClick(suggestions, null, i, i);
            AppStart.settle(picker);
            List<String> texts = AppStart.visibleTexts(row(picker, R.id.rvPolicies));
            assertTrue(texts.toString(), texts.contains(doctor));
            assertEquals(1, ((RecyclerView) picker.findViewById(R.id.rvPolicies)).getAdapter().getItemCount());
        }
    }

    /** The search results for the doctor picked by name in the main screen's selector. */
    private static Activity searchByName(Activity main, String name) {
        main.findViewById(R.id.llDoctorSelector).performClick();
        Activity picker = AppStart.settle(main);
        assertTrue(picker instanceof EChannellingUpdateWithListActivity);
        AutoCompleteTextView search = picker.findViewById(R.id.actvSearch);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(picker);
        row(picker, R.id.rvPolicies).findViewById(R.id.itembg).performClick();
        assertTrue(picker.isFinishing());
        AppStart.back(main, picker);
        main.findViewById(R.id.btnSubmit).performClick();
        return AppStart.settle(main);
    }

    /** Pays the booking with the option of the payment sheet's list that shows the text, behind the password 1234. */
    private static Activity pay(Activity patient, int list, String option) {
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) patient).getSupportFragmentManager()
                .findFragmentByTag("show_payment_methods_fragment");
        RecyclerView options = sheet.getDialog().findViewById(list);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 1080, 1920);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (AppStart.visibleTexts(options.getChildAt(i)).contains(option)) {
                options.getChildAt(i).findViewById(R.id.main_ll).performClick();
            }
        }
        sheet.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(patient);
        DialogFragment password = (DialogFragment) ((FragmentActivity) patient).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(patient);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return AppStart.settle(patient);
    }

    private BackendStub.User signedInWithPassword(String number) throws Exception {
        BackendStub.User user = AppStart.backend().signIn(app, number);
        AppStart.usePassword(user, "1234");
        return user;
    }

    @Test
    public void aBookingIsPaidWithASavedCardAfterTheCardCheck() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject doctor = ech.addDoctor("Dr", "Chandana", "Gunawardena", "51", "Physician");
        ech.addSession(doctor, "H51", "Ninewells", "Colombo", "07-05-2030", "Tuesday", "18:00", 1800, 400, 5);
        BackendStub.User user = signedInWithPassword("0772000051");
        user.cards.add(new JSONObject().put("id", "5151").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        AppStart.settle(dashboard);
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        Activity results = searchByName(main, "gunawardena");
        row(results, R.id.rvChannelAgain).findViewById(R.id.bookNow).performClick();
        Activity sessions = AppStart.settle(results);
        row(sessions, R.id.rvChannelAgain).findViewById(R.id.itembg).performClick();
        Activity patient = AppStart.settle(sessions);
        type(patient, R.id.tilEtName, "Kumari Silva");
        type(patient, R.id.tilEtMobileNumber, "0779876543");
        type(patient, R.id.tilEtNIC, "198512345678");
        type(patient, R.id.tilEtEmail, "kumari@example.com");
        patient.findViewById(R.id.btnPay).performClick();
        AppStart.settle(patient);
        JSONObject booking = ech.bookings.get(ech.bookings.size() - 1);

        Activity result = pay(patient, R.id.rvCards, "....1111");
        assertTrue(String.valueOf(result), result instanceof LoanInstallmentPaymentResultActivity);
        assertTrue(booking.getBoolean("paid"));
        JSONObject paid = user.transactions.get(0);
        assertEquals(booking.getString("refNo"), paid.getString("mobileOrAccountNumber"));
        assertEquals(1, paid.getInt("paymentMethod"));
        assertEquals(220000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aBookingAnsweredAfterThePatientScreenIsLeftIsPaidOnThePayScreen() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject doctor = ech.addDoctor("Dr", "Priyanka", "Rajapaksha", "61", "Gynaecologist");
        JSONObject session = ech.addSession(doctor, "H61", "Central Hospital", "Colombo", "08-06-2030", "Saturday", "08:15", 3000, 500, 5);
        BackendStub.User user = signedInWithPassword("0772000061");
        user.inAppCredits = 400000;
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        Activity results = searchByName(main, "rajapaksha");
        row(results, R.id.rvChannelAgain).findViewById(R.id.bookNow).performClick();
        Activity sessions = AppStart.settle(results);
        row(sessions, R.id.rvChannelAgain).findViewById(R.id.itembg).performClick();
        Activity patient = AppStart.settle(sessions);
        type(patient, R.id.tilEtName, "Nadeesha Perera");
        type(patient, R.id.tilEtMobileNumber, "0775551234");
        type(patient, R.id.tilEtNIC, "199212345678");
        type(patient, R.id.tilEtEmail, "nadeesha@example.com");
        // The stand-in answers the booking a second late (the session is held), by when the user has gone back.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (session) {
                held.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        held.await();
        patient.findViewById(R.id.btnPay).performClick();
        patient.finish();
        Activity pay = AppStart.back(sessions, patient);
        assertTrue(String.valueOf(pay), pay instanceof EChannellingPayActivity);
        assertShows(pay, "Apt No. 1");
        assertShows(pay, "08-06-2030 08:15 AM");
        assertShows(pay, app.getString(R.string.patient_name) + ": Mr Nadeesha Perera");

        pay.findViewById(R.id.btnSubmit).performClick();
        Activity result = pay(AppStart.settle(pay), R.id.showPaymentMethodRv, "LKR 4000.00 remaining");
        assertTrue(String.valueOf(result), result instanceof LoanInstallmentPaymentResultActivity);
        assertEquals(400000 - 350000, user.inAppCredits, 0.001);
        assertTrue(ech.bookings.get(ech.bookings.size() - 1).getBoolean("paid"));
    }

    /** Picks the entry named by the search text from the picker's category tab. */
    private static Activity pick(Activity caller, int selector, int tab, String searchText) {
        caller.findViewById(selector).performClick();
        Activity picker = AppStart.settle(caller);
        assertTrue(picker instanceof EChannellingUpdateWithListActivity);
        row(picker, R.id.rvCategories);
        ((RecyclerView) picker.findViewById(R.id.rvCategories)).getChildAt(tab).findViewById(R.id.itembg).performClick();
        AppStart.settle(picker);
        AutoCompleteTextView search = picker.findViewById(R.id.actvSearch);
        search.setText(searchText);
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(picker);
        row(picker, R.id.rvPolicies).findViewById(R.id.title).performClick();
        assertTrue(picker.isFinishing());
        return AppStart.back(caller, picker);
    }

    @Test
    public void theAdvancedSearchNarrowsTheDoctorsByTheHospitalAndSpecialtyPicked() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject neuro = ech.addDoctor("Dr", "Sunil", "Jayasinghe", "31", "Neurologist");
        JSONObject paed = ech.addDoctor("Dr", "Ruwan", "Peiris", "32", "Paediatrician");
        JSONObject other = ech.addDoctor("Dr", "Mala", "Bandara", "31", "Neurologist");
        ech.addSession(neuro, "H31", "Lanka Hospitals", "Colombo", "10-04-2030", "Wednesday", "10:00", 2500, 500, 10);
        ech.addSession(paed, "H31", "Lanka Hospitals", "Colombo", "10-04-2030", "Wednesday", "11:00", 2000, 500, 10);
        ech.addSession(other, "H32", "Durdans", "Colombo", "11-04-2030", "Thursday", "09:00", 2200, 500, 10);
        AppStart.backend().signIn(app, "0772000031");
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        main.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity search = AppStart.settle(main);
        assertTrue(search instanceof EChannellingAdvancedSearchActivity);
        assertFalse(search.findViewById(R.id.btnSubmit).isEnabled());

        assertShows(pick(search, R.id.llHospitalSelector, 2, "lanka"), "Lanka Hospitals");
        assertShows(pick(search, R.id.rlSpecialtySelector, 1, "neuro"), "Neurologist");
        assertTrue(search.findViewById(R.id.btnSubmit).isEnabled());
        search.findViewById(R.id.btnSubmit).performClick();
        Activity results = AppStart.settle(search);
        assertTrue(results instanceof EChannellingSearchResultsActivity);
        List<String> texts = AppStart.visibleTexts(results);
        assertTrue(texts.toString(), texts.contains("Dr Sunil Jayasinghe"));
        assertFalse(texts.toString(), texts.contains("Dr Ruwan Peiris") || texts.contains("Dr Mala Bandara"));
    }

    @Test
    public void paidAppointmentsAreListedRatedOnceCompletedAndTheDoctorChannelledAgain() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject doctor = ech.addDoctor("Dr", "Anura", "Wijesekara", "41", "Cardiologist");
        JSONObject past = ech.addSession(doctor, "H41", "Hemas Wattala", "Wattala", "03-02-2020", "Monday", "16:00", 2000, 500, 10);
        JSONObject next = ech.addSession(doctor, "H41", "Hemas Wattala", "Wattala", "04-02-2031", "Tuesday", "16:00", 2000, 500, 10);
        BackendStub.User user = AppStart.backend().signIn(app, "0772000041");
        for (JSONObject session : new JSONObject[]{next, past}) {
            ech.bookings.add(new JSONObject().put("id", session.getLong("id") + 50000).put("refNo", "ECH" + session.getLong("id"))
                    .put("userId", user.id).put("sessionId", session.getLong("id")).put("appointmentNo", 3).put("title", "Mr")
                    .put("patientName", "Sunil Perera").put("teleNo", "0771234567").put("amount", 2500.0).put("paid", true));
        }
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        main.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity search = AppStart.settle(main);

        // The completed appointment (newest booking first) is rated: stars alone keep submit off.
        View completed = row(search, R.id.appointmentsRv);
        assertEquals(View.VISIBLE, completed.findViewById(R.id.rateNowTv).getVisibility());
        completed.findViewById(R.id.llCompleted1).performClick();
        Activity rate = AppStart.settle(search);
        assertTrue(rate instanceof EChannellingCompletedAppointmentActivity);
        assertShows(rate, "Dr Anura Wijesekara");
        assertShows(rate, "LKR 2500.00");
        ((android.widget.RatingBar) rate.findViewById(R.id.rating_bar)).setRating(4);
        assertFalse(rate.findViewById(R.id.btnSubmit).isEnabled());
        rate.findViewById(R.id.ivDoctorThumbsUp).performClick();
        rate.findViewById(R.id.ivHospitalThumbsDown).performClick();
        rate.findViewById(R.id.btnSubmit).performClick();
        AppStart.settle(rate);
        assertTrue(rate.isFinishing());
        AppStart.back(search, rate);
        assertEquals(4, ech.bookings.get(ech.bookings.size() - 1).getInt("rating"));
        assertEquals(4, doctor.getInt("ratings") / doctor.getInt("rated"));
        assertEquals(View.INVISIBLE, row(search, R.id.appointmentsRv).findViewById(R.id.rateNowTv).getVisibility());

        // The upcoming one opens its details.
        RecyclerView appointments = search.findViewById(R.id.appointmentsRv);
        appointments.scrollToPosition(1);
        row(search, R.id.appointmentsRv);
        appointments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llUpcoming).performClick();
        Activity upcoming = AppStart.settle(search);
        assertTrue(upcoming instanceof EChannellingUpcomingAppointmentActivity);
        assertShows(upcoming, "#3");
        assertShows(upcoming, "04-02-2031");
        AppStart.back(search, upcoming);

        // The doctor is channelled again at the hospital of his sessions.
        row(search, R.id.rvChannelAgain).findViewById(R.id.itembg).performClick();
        Activity again = AppStart.settle(search);
        assertTrue(again instanceof EChannellingChannelAgainActivity);
        RecyclerView hospitals = row(again, R.id.rvChannelAgain).findViewById(R.id.rvHospitalsList);
        hospitals.getChildAt(0).findViewById(R.id.bookNow).performClick();
        Activity sessions = AppStart.settle(again);
        assertTrue(sessions instanceof EChannellingBookNowListActivity);
        assertShows(sessions, "Hemas Wattala");
        assertEquals(4, ((android.widget.RatingBar) sessions.findViewById(R.id.rating_bar)).getRating(), 0.01);
    }

    @Test
    public void aLaterPageOfAppointmentsIsAddedAfterTheFirst() throws Exception {
        EChannellingEndpoints ech = AppStart.backend().echannelling;
        JSONObject doctor = ech.addDoctor("Dr", "Lalith", "Fernando", "71", "Cardiologist");
        BackendStub.User user = AppStart.backend().signIn(app, "0772000071");
        for (int day = 1; day <= 12; day++) {
            JSONObject session = ech.addSession(doctor, "H71", "Asiri Surgical", "Colombo", String.format("%02d-03-2031", day), "Monday", "10:00", 2000, 500, 10);
            ech.bookings.add(new JSONObject().put("id", session.getLong("id") + 50000).put("refNo", "ECH" + session.getLong("id"))
                    .put("userId", user.id).put("sessionId", session.getLong("id")).put("appointmentNo", day).put("title", "Mr")
                    .put("patientName", "Sunil Perera").put("teleNo", "0771234567").put("amount", 2500.0).put("paid", true));
        }
        Activity main = AppStart.settle(AppStart.start(new Intent(app, EChannellingMainActivity.class)));
        main.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity search = AppStart.settle(main);

        // Scrolled to the end of the first ten, the last two follow them.
        RecyclerView appointments = search.findViewById(R.id.appointmentsRv);
        appointments.scrollToPosition(9);
        AppStart.settle(search);
        assertEquals(12, appointments.getAdapter().getItemCount());
    }

    private static void type(Activity screen, int layout, String text) {
        ((TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
        AppStart.settle(screen);
    }
}

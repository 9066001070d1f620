package com.zenvinix.mobile.activity.pharmacy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.config.AppConstants;
import app.model.Notification;
import backend.BackendStub;
import backend.PharmacyEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.assertShows;
import static com.zenvinix.mobile.AppStart.row;

/** A patient's medicine search request and a pharmacist's answer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject city(PharmacyEndpoints pharmacy, int id, String name) throws Exception {
        JSONObject city = new JSONObject().put("id", id).put("name", name).put("latitude", 6.9).put("longitude", 79.8);
        pharmacy.cities.add(city);
        return city;
    }

    private static Activity open(Application app, Class<?> screen) {
        return AppStart.settle(AppStart.start(new Intent(app, screen)));
    }

    @Test
    public void aRequestWithAPrescriptionReachesTheCitysOnlinePharmacy() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 11, "Kandy");
        BackendStub.User pharmacist = backend.addUser("0712000011");
        pharmacy.addPharmacy(pharmacist, "Hill Pharmacy", 11, "1 Temple Rd", "0812000011", 7.29, 80.63);
        pharmacy.setOnline(pharmacist, true);
        BackendStub.User patient = backend.signIn(app, "0772000011");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity screen = open(app, MedicineSearchRequestActivity.class);
        EditText cityField = ((TextInputLayout) screen.findViewById(R.id.tilEtBank)).getEditText();
        View submit = screen.findViewById(R.id.btnSubmitReq);

        // A city the cities list lacks is refused with the code's message.
        cityField.setText("Atlantis");
        AppStart.settle(screen);
        ((EditText) screen.findViewById(R.id.descEdittext)).setText("Amoxicillin 500mg, 21 capsules");
        ((CompoundButton) screen.findViewById(R.id.checkBox)).setChecked(true);
        assertShows(screen, app.getString(R.string.invalid_city));
        assertFalse(submit.isEnabled());

        cityField.setText("Kandy");
        AppStart.settle(screen);
        cityField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(submit.isEnabled());

        screen.findViewById(R.id.backgroundCodeEt).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        submit.performClick();
        Activity success = AppStart.settle(screen);
        assertTrue(success instanceof MedicineSearchRequestSuccessActivity);

        JSONObject request = pharmacy.requests.get(pharmacy.requests.size() - 1);
        assertEquals(patient.id, request.getLong("userId"));
        assertEquals("Amoxicillin 500mg, 21 capsules", request.getString("question"));
        assertTrue(pharmacy.images.get(request.getString("prescription")).length > 0);
        JSONObject sent = pharmacy.answers.get(pharmacy.answers.size() - 1);
        assertEquals(request.getLong("id"), sent.getLong("requestId"));
        assertEquals(pharmacist.id, sent.getLong("pharmacistId"));

        // Back on the form, the list reloads and shows the request under its code.
        success.findViewById(R.id.continueBtn).performClick();
        shadowOf(screen).receiveResult(new Intent(screen, MedicineSearchRequestSuccessActivity.class), Activity.RESULT_CANCELED, null);
        AppStart.settle(screen);
        assertShows(screen, request.getString("code"));
        assertShows(screen, app.getString(R.string.no_responses));
    }

    @Test
    public void aRequestRefusedForAnExpiredSessionShowsTheErrorAndLeavesTheForm() throws Exception {
        BackendStub backend = AppStart.backend();
        city(backend.pharmacy, 16, "Badulla");
        BackendStub.User patient = backend.signIn(app, "0772000017");
        Activity screen = open(app, MedicineSearchRequestActivity.class);
        EditText cityField = ((TextInputLayout) screen.findViewById(R.id.tilEtBank)).getEditText();
        cityField.setText("Badulla");
        AppStart.settle(screen);
        cityField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) screen.findViewById(R.id.descEdittext)).setText("Paracetamol 500mg, 10 tablets");
        ((CompoundButton) screen.findViewById(R.id.checkBox)).setChecked(true);
        AppStart.settle(screen); // each button check queues a cities query, whose 401 would renew the session
        int requests = backend.pharmacy.requests.size();

        // The session expires while the form is open: the stand-in answers the submit with 401.
        backend.accessTokens.remove(patient.accessToken);
        screen.findViewById(R.id.btnSubmitReq).performClick();
        assertTrue(AppStart.settle(screen) instanceof MedicineSearchRequestActivity);

        assertEquals(app.getString(R.string.default_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(requests, backend.pharmacy.requests.size());
    }

    @Test
    public void aPatientReadsAnAnswerAndSaysTheyGotTheMedicine() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 12, "Galle");
        BackendStub.User pharmacist = backend.addUser("0712000012");
        pharmacy.addPharmacy(pharmacist, "Fort Pharmacy", 12, "5 Church St", "0912000012", 6.03, 80.22);
        pharmacy.setOnline(pharmacist, true);
        BackendStub.User patient = backend.signIn(app, "0772000012");
        JSONObject request = pharmacy.addRequest(patient, 12, "Salbutamol inhaler", "");
        JSONObject answer = pharmacy.answers.get(pharmacy.answers.size() - 1);
        answer.put("status", AppConstants.MED_REQUEST_STATUS_RESPONDED).put("responseCode", AppConstants.STATUS_AVAILABLE_DIFFERENT_BRAND)
                .put("comment", "Asthalin in stock");

        Activity screen = open(app, MedicineSearchRequestActivity.class);
        assertShows(screen, app.getString(R.string.responses_colon) + " 1");
        row(screen, R.id.rvRecentRequest).findViewById(R.id.llBG1).performClick();
        Activity results = AppStart.settle(screen);
        assertTrue(results instanceof MedicineSearchRequestResultActivity);
        assertShows(results, "Fort Pharmacy");
        assertShows(results, app.getString(R.string.available_different_brand));

        row(results, R.id.rvRespondedPharmacy).performClick();
        Activity details = AppStart.settle(results);
        assertTrue(details instanceof MedicineSearchRequestResultDetailsActivity);
        assertShows(details, "Asthalin in stock");
        assertShows(details, "Salbutamol inhaler");
        assertShows(details, "0912000012");

        details.findViewById(R.id.btnSubmit).performClick();
        AppStart.settle(details);
        assertEquals(1, request.getInt("found"));
        assertEquals(AppConstants.MED_REQUEST_STATUS_CLOSED, answer.getInt("status"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void aRequestIsRemovedOnceTheRemovalIsConfirmed() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 13, "Jaffna");
        BackendStub.User patient = backend.signIn(app, "0772000013");
        JSONObject request = pharmacy.addRequest(patient, 13, "Metformin 850mg", "");
        Activity screen = open(app, MedicineSearchRequestActivity.class);
        assertShows(screen, request.getString("code"));

        row(screen, R.id.rvRecentRequest).findViewById(R.id.closeImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertShows(screen, app.getString(R.string.remove));
        screen.findViewById(R.id.btnAlertConfirm).performClick();
        AppStart.settle(screen);

        assertTrue(request.getBoolean("deleted"));
        assertFalse(AppStart.visibleTexts(screen).contains(request.getString("code")));
    }

    @Test
    public void aPharmacistAnswersARequestSentToTheirPharmacy() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 14, "Matara");
        BackendStub.User patient = backend.addUser("0772000014");
        BackendStub.User pharmacist = backend.signIn(app, "0712000014");
        pharmacy.addPharmacy(pharmacist, "Beach Pharmacy", 14, "9 Main St", "0412000014", 5.95, 80.54);
        pharmacy.setOnline(pharmacist, true);
        JSONObject request = pharmacy.addRequest(patient, 14, "Losartan 50mg", "");
        JSONObject answer = pharmacy.answers.get(pharmacy.answers.size() - 1);

        Activity list = open(app, MSRPharmacistActivity.class);
        assertShows(list, request.getString("code"));
        row(list, R.id.rvRecentRequest).findViewById(R.id.tvRespond).performClick();
        Activity details = AppStart.settle(list);
        assertTrue(details instanceof MSRPharmacistDetailsActivity);
        assertShows(details, "Losartan 50mg");

        details.findViewById(R.id.rbPartiallyAvailable).performClick();
        ((EditText) details.findViewById(R.id.descEdittext)).setText("Only 10 tablets left");
        details.findViewById(R.id.btnRespond).performClick();
        AppStart.settle(details);

        assertEquals(AppConstants.STATUS_PARTIALLY_AVAILABLE, answer.getInt("responseCode"));
        assertEquals(AppConstants.MED_REQUEST_STATUS_RESPONDED, answer.getInt("status"));
        assertEquals("Only 10 tablets left", answer.getString("comment"));
        assertTrue(details.isFinishing());

        // Back on the list the request shows as answered, and opens the answer read-only.
        shadowOf(list).receiveResult(new Intent(list, MSRPharmacistDetailsActivity.class), Activity.RESULT_CANCELED, null);
        AppStart.settle(list);
        assertShows(list, app.getString(R.string.responded));
        row(list, R.id.rvRecentRequest).findViewById(R.id.llBackground).performClick();
        Activity answered = AppStart.settle(list);
        assertTrue(((CompoundButton) answered.findViewById(R.id.rbPartiallyAvailable)).isChecked());
        assertEquals("Only 10 tablets left", ((EditText) answered.findViewById(R.id.descEdittext)).getText().toString());
        assertFalse(answered.findViewById(R.id.descEdittext).isEnabled());
    }

    @Test
    public void aRequestPushOpensTheRequestForAnAnswer() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 15, "Negombo");
        BackendStub.User patient = backend.addUser("0772000015");
        BackendStub.User pharmacist = backend.signIn(app, "0712000015");
        pharmacy.addPharmacy(pharmacist, "Lagoon Pharmacy", 15, "3 Sea St", "0312000015", 7.2, 79.83);
        pharmacy.setOnline(pharmacist, true);
        JSONObject request = pharmacy.addRequest(patient, 15, "Cetirizine 10mg", "");
        Notification push = new Notification().fromJson(new JSONObject().put("additionalData", request.getLong("id")));

        Activity details = AppStart.settle(AppStart.start(new Intent(app, MSRPharmacistDetailsActivity.class)
                .putExtra("NOTIFICATION_DATA", push)));
        assertFalse(details.isFinishing());
        assertShows(details, "Cetirizine 10mg");
        assertShows(details, app.getString(R.string.control_respond));
    }

    @Test
    public void goingOnlineWithoutAPharmacyIsRefused() throws Exception {
        AppStart.backend().signIn(app, "0712000016");
        Activity list = open(app, MSRPharmacistActivity.class);
        assertShows(list, app.getString(R.string.offline));

        ((Switch) list.findViewById(R.id.switchOnlineStatus)).setChecked(true);
        AppStart.settle(list);

        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No pharmacy registered"));
        assertFalse(((Switch) list.findViewById(R.id.switchOnlineStatus)).isChecked());
        assertShows(list, app.getString(R.string.offline));
    }

    @Test
    public void aCancelledPictureLeavesTheFormWithoutAnAttachment() throws Exception {
        AppStart.backend().signIn(app, "0772000018");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity screen = open(app, MedicineSearchRequestActivity.class);
        TextView fileName = screen.findViewById(R.id.filename);
        String before = fileName.getText().toString();

        screen.findViewById(R.id.backgroundCodeEt).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        assertEquals(before, fileName.getText().toString());
    }

    @Test
    public void aPharmacistsListThatFailedToLoadShowsTheRequestsOnceReloaded() throws Exception {
        BackendStub backend = AppStart.backend();
        PharmacyEndpoints pharmacy = backend.pharmacy;
        city(pharmacy, 18, "Kurunegala");
        BackendStub.User patient = backend.addUser("0772000019");
        BackendStub.User pharmacist = backend.signIn(app, "0712000019");
        pharmacy.addPharmacy(pharmacist, "Clock Tower Pharmacy", 18, "2 Main St", "0372000019", 7.48, 80.36);
        pharmacy.setOnline(pharmacist, true);
        JSONObject request = pharmacy.addRequest(patient, 18, "Atorvastatin 20mg", "");

        Activity list;
        backend.unavailable = true;
        try {
            list = open(app, MSRPharmacistActivity.class);
        } finally {
            backend.unavailable = false;
        }
        assertFalse(AppStart.visibleTexts(list).contains(request.getString("code")));
        list.findViewById(R.id.llSearchClose).performClick();
        AppStart.settle(list);
        assertShows(list, request.getString("code"));
    }
}

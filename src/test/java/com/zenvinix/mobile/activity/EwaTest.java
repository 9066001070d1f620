package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;

/** Earned wage access: an employee registers with a company, then is paid early; the employer's side. */
@RunWith(RobolectricTestRunner.class)
public class EwaTest {

    private static BackendStub backend(String mobile) throws Exception {
        BackendStub b = AppStart.backend();
        b.signIn(RuntimeEnvironment.getApplication(), mobile);
        b.transferBanks.clear(); // the banks the picker lists (the fund transfer's)
        b.transferBanks.add(new JSONObject().put("id", 1).put("bankCode", "7010").put("bankName", "Bank of Ceylon"));
        b.transferBanks.add(new JSONObject().put("id", 2).put("bankCode", "7278").put("bankName", "Sampath Bank"));
        b.ewa.companies.put(42L, new JSONObject().put("id", 42).put("name", "Acme Garments").put("emailDomain", "@acme.lk").put("logoImage", ""));
        return b;
    }

    /** The register screen as the ewa/register/42 link opens it once signed in. */
    private static Activity registerScreen(Application app) {
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0).edit()
                .putString(AppConstants.EWA_DEEPLINK_DATA, "{\"requestId\":\"42\"}").commit();
        return AppStart.settle(AppStart.start(new Intent(app, EWARegisterActivity.class)
                .putExtra(AppConstants.EWA_DEEPLINK_DATA, true)));
    }

    @Test
    public void anEmployeeRegistersWithTheLinksCompany() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub b = backend("0771110001");
        Activity register = registerScreen(app);
        assertEquals("@acme.lk", ((TextView) register.findViewById(R.id.tvEmailDomain)).getText().toString());

        type(register, R.id.tilEtName, "Nimal Perera");
        type(register, R.id.tilEtEmployeeId, "EMP-7");
        type(register, R.id.tilEtNIC, "199012345678");
        type(register, R.id.tilEtEmail, "nimal");
        type(register, R.id.tilEtAccountHoldersName, "Nimal Perera");
        type(register, R.id.tilEtAccountNumber, "100200300");
        register.findViewById(R.id.rlBackAccount).performClick();
        Activity select = AppStart.settle(register);
        assertTrue(String.valueOf(select), select instanceof SelectBankActivity);
        View bank = AppStart.find(select.getWindow().getDecorView(), "Bank of Ceylon");
        while (!bank.hasOnClickListeners()) bank = (View) bank.getParent();
        bank.performClick();
        select.findViewById(R.id.btnOk).performClick();
        AppStart.back(register, select);
        ((CompoundButton) register.findViewById(R.id.checkbox)).setChecked(true);
        assertFalse(register.findViewById(R.id.btnNext).isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        register.findViewById(R.id.rlUploadSelfie).performClick();
        Intent camera = shadowOf(register).getNextStartedActivity();
        try (FileOutputStream out = new FileOutputStream(((BaseActivity) register).currentPhotoPath)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(register.findViewById(R.id.btnNext).isEnabled());
        register.findViewById(R.id.btnNext).performClick();
        Activity result = AppStart.settle(register);

        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        JSONObject employee = b.ewa.employee("0771110001");
        assertEquals("PENDING", employee.getString("status"));
        assertEquals(42, employee.getLong("ewaCompanyId"));
        assertEquals("EMP-7", employee.getString("empId"));
        assertEquals("Bank of Ceylon", employee.getString("bankName"));
        assertTrue(b.ewa.images.containsKey(employee.getString("selfieImage")));
    }

    /** An approved employee of the company, as the employer's approval leaves them. */
    private static JSONObject approved(BackendStub b, String mobile) throws Exception {
        JSONObject employee = new JSONObject().put("id", 900 + b.ewa.employees.size()).put("username", mobile)
                .put("fullName", "Kamal Silva").put("ewaCompanyId", 42).put("accountNumber", "555666")
                .put("bankName", "Bank of Ceylon").put("status", "APPROVED").put("eligiblePct", "50").put("monthlyPayAmount", "60000");
        b.ewa.employees.add(employee);
        return employee;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anApprovedEmployeeIsPaidEarlyFromTheirEarnings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub b = backend("0771110003");
        b.settings.put("ewa_withdraw_fee", 150);
        JSONObject employee = approved(b, "0771110003");
        BackendStub.User user = b.users.get("0771110003");
        AppStart.usePassword(user, "1234");
        employee.put("totalWithdrawn", 5000);
        user.extra.put("dashboardMenuItemList", new org.json.JSONArray().put(new JSONObject().put("id", 12).put("enabled", true)).toString());
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class))); // stores the profile's ewaCompanyId
        Activity again = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        androidx.recyclerview.widget.RecyclerView drawer = again.findViewById(R.id.home_drawer_view);
        View row = DashboardActivityTest.row(drawer, drawer.getAdapter().getItemCount() - 3);
        assertEquals(app.getString(R.string.ewa), ((TextView) row.findViewById(R.id.itemNameTxt)).getText().toString());
        row.findViewById(R.id.content).performClick();
        assertEquals(EWALandingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        AppStart.row(dashboard, R.id.home_menu_list).findViewById(R.id.llItemClickArea).performClick(); // tile 12
        Activity landing = AppStart.settle(dashboard);
        assertTrue(String.valueOf(landing), landing instanceof EWALandingActivity);
        String lkr = landing.getString(R.string.lkr);
        assertEquals(lkr + " 30000", text(landing, R.id.tvTotalEarned));
        assertEquals(lkr + " 25000", text(landing, R.id.tvTotalAvailable));

        landing.findViewById(R.id.btnGetPaid).performClick();
        Activity getPaid = AppStart.settle(landing);
        assertTrue(String.valueOf(getPaid), getPaid instanceof EWAGetPaidActivity);
        assertEquals(lkr + " 25000", text(getPaid, R.id.tvMaxTransferAmount));
        EditText amount = ((TextInputLayout) getPaid.findViewById(R.id.tilEtAmount)).getEditText();
        amount.setText("30000");
        amount.getOnFocusChangeListener().onFocusChange(amount, false);
        assertTrue(AppStart.visibleTexts(getPaid.findViewById(R.id.llError4)).toString(), AppStart.visibleTexts(getPaid.findViewById(R.id.llError4))
                .contains(String.format(getPaid.getString(R.string.maximum_eligible_amount_is), "25000")));
        amount.setText("10000");
        amount.getOnFocusChangeListener().onFocusChange(amount, false);
        AppStart.settle(getPaid);
        assertEquals(lkr + " 9850", text(getPaid, R.id.tvYouReceive));
        ((CompoundButton) getPaid.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(getPaid.findViewById(R.id.btnNext).isEnabled());

        getPaid.findViewById(R.id.btnNext).performClick();
        AppStart.settle(getPaid);
        DialogFragment password = (DialogFragment) ((FragmentActivity) getPaid).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity result = AppStart.settle(getPaid);

        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertEquals(15000, employee.getDouble("totalWithdrawn"), 0.001);
        assertEquals(10000, employee.getJSONArray("withdrawals").getJSONObject(0).getDouble("amount"), 0.001);
    }

    /** A pending registration with the employer's company, opened from the employer's pending tab. */
    private static Activity openPending(BackendStub b, JSONObject employee) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        b.ewa.companies.get(42L).put("employer", "0771110004");
        b.ewa.employees.add(employee.put("id", 800 + b.ewa.employees.size()).put("nic", "199112345678").put("bankId", "1")
                .put("accountNumber", "777888").put("ewaCompanyId", 42).put("status", "PENDING"));
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, EWAEmployerLandingActivity.class)));
        landing.findViewById(R.id.llClassifieds).performClick(); // the pending tab
        AppStart.settle(landing);
        androidx.recyclerview.widget.RecyclerView pending = landing.findViewById(R.id.rvHistory);
        pending.measure(0, 0);
        pending.layout(0, 0, 1000, 4000);
        View row = null;
        for (int i = 0; i < pending.getChildCount(); i++) {
            View child = pending.getChildAt(i);
            if (((TextView) child.findViewById(R.id.tvName)).getText().toString().equals(employee.getString("fullName"))) row = child;
        }
        row.findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(landing);
        assertTrue(String.valueOf(details), details instanceof EWAEmployerPendingRegistrationDetailsActivity);
        return details;
    }

    @Test
    public void theEmployerApprovesAPendingRegistration() throws Exception {
        BackendStub b = backend("0771110004");
        JSONObject employee = new JSONObject().put("username", "0771110005").put("fullName", "Saman Kumara").put("empId", "EMP-9");
        Activity details = openPending(b, employee);
        assertFalse(AppStart.visibleTexts(details).contains(details.getString(R.string.label_activate)));
        assertTrue(AppStart.visibleTexts(details).contains(details.getString(R.string.label_reject)));

        type(details, R.id.tilEtEligiblePercentage, "40");
        type(details, R.id.tilEtMonthlyPayAmount, "50000");
        details.findViewById(R.id.btnNext).performClick();
        Activity result = AppStart.settle(details);

        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertEquals("APPROVED", employee.getString("status"));
        assertEquals(50000, employee.getDouble("monthlyPayAmount"), 0.001);
        assertEquals(20000, b.ewa.stats(employee).getDouble("totalEarned"), 0.001);
    }

    @Test
    public void theEmployerRejectsAPendingRegistrationWithAReason() throws Exception {
        BackendStub b = backend("0771110004");
        if (b.ewa.rejectReasons.isEmpty()) {
            b.ewa.rejectReasons.add(new JSONObject().put("reason", "Not our employee").put("flagged", false));
            b.ewa.rejectReasons.add(new JSONObject().put("reason", "Wrong bank account").put("flagged", false));
        }
        JSONObject employee = new JSONObject().put("username", "0771110006").put("fullName", "Ruwan Fernando").put("empId", "EMP-10");
        Activity details = openPending(b, employee);

        details.findViewById(R.id.btnReject).performClick();
        Activity reasons = AppStart.settle(details);
        assertTrue(String.valueOf(reasons), reasons instanceof EWAEmployerRejectReasonsActivity);
        androidx.recyclerview.widget.RecyclerView list = reasons.findViewById(R.id.rvHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((CompoundButton) list.getChildAt(1).findViewById(R.id.itemRB)).setChecked(true);
        assertTrue(reasons.isFinishing());
        AppStart.back(details, reasons);

        assertTrue(details.isFinishing());
        assertEquals("REJECTED", employee.getString("status"));
        assertEquals("Wrong bank account", employee.getString("comment"));
    }

    /** The employee's own profile from the landing screen: their details and their early pays. */
    @Test
    public void anEmployeeSeesTheirProfileAndEarlyPays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub b = backend("0771110008");
        JSONObject employee = approved(b, "0771110008").put("email", "kamal@acme.lk").put("empId", "EMP-21");
        employee.append("withdrawals", new JSONObject().put("amount", 4000).put("fee", 150).put("createdDate", 1700000000000L));
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, EWALandingActivity.class)));
        landing.findViewById(R.id.rlUserProfile).performClick();
        Activity profile = AppStart.settle(landing);

        assertTrue(String.valueOf(profile), profile instanceof EWAProfileActivity);
        assertEquals("EMP-21", text(profile, R.id.tvEmployeeId));
        assertEquals(profile.getString(R.string.lkr) + " 30000.00", text(profile, R.id.tvEligibleAmount));
        assertEquals(View.GONE, profile.findViewById(R.id.btnDeactivate).getVisibility());
        List<String> shown = rows(profile);
        assertTrue(shown.toString(), shown.contains(profile.getString(R.string.lkr) + " 4000 (" + profile.getString(R.string.fee) + " "
                + profile.getString(R.string.lkr) + " 150)"));
    }

    private static List<String> rows(Activity activity) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rvHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return AppStart.visibleTexts(list);
    }

    /** The employer's registered employee, opened from the registered tab into their profile. */
    private static Activity openRegistered(BackendStub b, JSONObject employee) {
        Activity landing = AppStart.settle(AppStart.start(new Intent(RuntimeEnvironment.getApplication(), EWAEmployerLandingActivity.class)));
        androidx.recyclerview.widget.RecyclerView registered = landing.findViewById(R.id.rvRegisteredUsers);
        registered.measure(0, 0);
        registered.layout(0, 0, 1000, 4000);
        for (int i = 0; i < registered.getChildCount(); i++) {
            View row = registered.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(employee.optString("fullName"))) {
                row.findViewById(R.id.llBackground).performClick();
            }
        }
        Activity profile = AppStart.settle(landing);
        assertTrue(String.valueOf(profile), profile instanceof EWAProfileActivity);
        return profile;
    }

    @Test
    public void theEmployerDeactivatesAnEmployeeWithAReasonAndActivatesThemAgain() throws Exception {
        BackendStub b = backend("0771110009");
        b.ewa.companies.put(43L, new JSONObject().put("id", 43).put("name", "Beta Mills").put("emailDomain", "@beta.lk")
                .put("logoImage", "").put("employer", "0771110009"));
        if (b.ewa.deactivateReasons.isEmpty()) {
            b.ewa.deactivateReasons.add(new JSONObject().put("reason", "Left the company").put("flagged", false));
            b.ewa.deactivateReasons.add(new JSONObject().put("reason", "On long leave").put("flagged", false));
        }
        b.addUser("0771110010");
        JSONObject employee = approved(b, "0771110010").put("fullName", "Nuwan Jayasuriya").put("ewaCompanyId", 43);
        employee.append("withdrawals", new JSONObject().put("amount", 2500).put("fee", 100).put("createdDate", 1700000000000L));
        Activity profile = openRegistered(b, employee);
        assertEquals(View.GONE, profile.findViewById(R.id.btnActivate).getVisibility());
        assertTrue(rows(profile).contains(profile.getString(R.string.lkr) + " 2500 (" + profile.getString(R.string.fee) + " "
                + profile.getString(R.string.lkr) + " 100)"));

        profile.findViewById(R.id.btnDeactivate).performClick();
        Activity reasons = AppStart.settle(profile);
        assertTrue(String.valueOf(reasons), reasons instanceof EWAEmployerDeactivateReasonsActivity);
        androidx.recyclerview.widget.RecyclerView list = reasons.findViewById(R.id.rvHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((CompoundButton) list.getChildAt(1).findViewById(R.id.itemRB)).setChecked(true);
        AppStart.back(profile, reasons);
        assertTrue(profile.isFinishing());
        assertEquals("DEACTIVATED", employee.getString("status"));
        assertEquals("On long leave", employee.getString("comment"));

        profile = openRegistered(b, employee);
        assertEquals(View.GONE, profile.findViewById(R.id.btnDeactivate).getVisibility());
        profile.findViewById(R.id.btnActivate).performClick();
        Activity result = AppStart.settle(profile);
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertEquals("APPROVED", employee.getString("status"));
    }

    /** The early pay's confirmation screen: a wrong password shows the server's message, the right one pays. */
    @Test
    public void theConfirmationScreenPaysAfterThePassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub b = backend("0771110011");
        JSONObject employee = approved(b, "0771110011");
        BackendStub.User user = b.users.get("0771110011");
        AppStart.usePassword(user, "2468");
        Activity confirm = AppStart.settle(AppStart.start(new Intent(app, EWARequestConfirmationActivity.class).putExtra("AMOUNT", "7000")
                .putExtra("FEE", 150.0).putExtra("ACCOUNT_NUMBER", "555666").putExtra("BANK_NAME", "Bank of Ceylon")));
        assertEquals(confirm.getString(R.string.lkr) + " 7000", text(confirm, R.id.tvTotalAmount));
        assertFalse(confirm.findViewById(R.id.btnNext).isEnabled());
        ((CompoundButton) confirm.findViewById(R.id.checkbox1)).setChecked(true);

        for (String entered : new String[]{"1111", "2468"}) {
            confirm.findViewById(R.id.btnNext).performClick();
            AppStart.settle(confirm);
            DialogFragment password = (DialogFragment) ((FragmentActivity) confirm).getSupportFragmentManager()
                    .findFragmentByTag("enter_acount_password_dialog_fragment");
            AppStart.enterCode(password.getDialog(), entered);
            password.getDialog().findViewById(R.id.proceedBtn).performClick();
            Activity shown = AppStart.settle(confirm);
            if (entered.equals("1111")) {
                assertTrue(AppStart.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains("Incorrect password"));
                org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
                assertEquals(0, employee.optDouble("totalWithdrawn", 0), 0.001);
            } else {
                assertTrue(String.valueOf(shown), shown instanceof PaymentResultActivity);
            }
        }
        assertEquals(7000, employee.getDouble("totalWithdrawn"), 0.001);
    }

    @Test
    public void aTooShortNameShowsTheScreensMessage() throws Exception {
        backend("0771110002");
        Activity register = registerScreen(RuntimeEnvironment.getApplication());
        type(register, R.id.tilEtName, "Ann");
        View error = register.findViewById(R.id.llError1);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(AppStart.visibleTexts((ViewGroup) error).contains(register.getString(R.string.invalid_name)));
        assertFalse(register.findViewById(R.id.btnNext).isEnabled());
    }
}

package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.identity.Config;
import app.identity.IdentityStore;
import app.model.Bank;
import app.trust.TrustManager;
import app.model.PaymentCard;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;
import static com.zenvinix.mobile.AppStart.find;

/**
 * Linking a bank account by direct-debit mandate: the details, the bank, the random amount, the
 * device identity enrolled and the mandate signed with it, the account then listed.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBankAccountCargillsActivityTest {

    static BackendStub backend(Application app, String mobile, BackendStub.User[] user) throws Exception {
        BackendStub b = AppStart.backend();
        user[0] = b.signIn(app, mobile);
        if (b.banks.isEmpty()) {
            b.banks.add(new JSONObject().put("id", 1).put("bankCode", "7010").put("bankName", "Bank of Ceylon"));
            b.banks.add(new JSONObject().put("id", 2).put("bankCode", "7278").put("bankName", "Sampath Bank"));
        }
        return b;
    }

    private static JSONObject bankJson(String name) {
        synchronized (AppStart.backend.banks) {
            for (JSONObject b : AppStart.backend.banks) if (b.optString("bankName").equals(name)) return b;
        }
        return null;
    }

    /** Taps the view showing the text (or its first clickable parent). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Fills the add-account screen, picks the bank, enters the credited amount; the screen shown then. */
    private static Activity link(Application app, BackendStub.User user, String accountNumber, String bank) throws Exception {
        return link(AppStart.settle(AppStart.start(new Intent(app, AddBankAccountCargillsActivity.class))), user, accountNumber, bank);
    }

    static Activity link(Activity add, BackendStub.User user, String accountNumber, String bank) throws Exception {
        type(add, R.id.tilEtName, "Nimal Perera");
        type(add, R.id.tilEtEmail, "nimal@example.com");
        type(add, R.id.tilEtNIC, "199012345678");
        type(add, R.id.tilEtAccountNumber, accountNumber);
        add.findViewById(R.id.rlBackAccount).performClick();
        Activity select = AppStart.settle(add);
        assertTrue(select instanceof SelectBankActivity);
        if (select.getIntent().hasExtra("isAddAccount")) {
            tap(select.getWindow().getDecorView(), bank);
            select.findViewById(R.id.btnOk).performClick();
        } else { // the fund-transfer bank list, served by that part's endpoints: the pick is handed back
            select.setResult(Activity.RESULT_OK, new Intent().putExtra("DATA", new Bank().parseJson(bankJson(bank))));
            select.finish();
        }
        assertTrue(select.isFinishing());
        AppStart.back(add, select);
        ((android.widget.CompoundButton) add.findViewById(R.id.checkbox2)).setChecked(true);
        assertTrue(add.findViewById(R.id.btnNext).isEnabled());

        add.findViewById(R.id.btnNext).performClick();
        Activity amount = AppStart.settle(add);
        assertTrue(String.valueOf(amount), amount instanceof AddAccountRandomAmountActivity);
        assertEquals(add.getString(R.string.account_verify), ((android.widget.TextView) amount.findViewById(R.id.btnInvite)).getText().toString());
        JSONObject account = user.bankAccounts.get(user.bankAccounts.size() - 1);
        assertEquals(accountNumber, account.getString("accountNumber"));
        assertEquals(bank, account.getString("bankName"));
        String code = account.getString("verificationAmount");
        AppStart.enterCode(amount, code);
        AppStart.settle(amount);
        assertTrue(amount.isFinishing());
        return AppStart.back(add, amount);
    }

    private static int count(List<String> calls, String call) {
        int n = 0;
        synchronized (calls) {
            for (String c : calls) if (c.equals(call)) n++;
        }
        return n;
    }

    @Test
    public void anAccountIsLinkedByMandateSignedWithTheEnrolledIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        BackendStub b = backend(app, "0771230001", user);
        int challenges = count(b.calls, "POST /justpay/challenge");

        Activity result = link(app, user[0], "0012345678", "Sampath Bank");
        assertTrue(String.valueOf(result), result instanceof JustPayAddAccountResultActivity);
        JSONObject account = user[0].bankAccounts.get(0);
        assertEquals("ACTIVE", account.getString("state"));
        assertEquals("VERIFIED", account.getString("mandate"));
        assertEquals(challenges + 1, count(b.calls, "POST /justpay/challenge"));
        assertTrue(IdentityStore.getInstance().identityExists(Config.DEFAULT_JP_CODE));
        AppStart.assertShows(result, "Bank account added");
        AppStart.assertShows(result, "Your bank account is now linked and ready to use for payments.");

        result.findViewById(R.id.continueBtn).performClick();
        Activity dashboard = AppStart.settle(result);
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        List<PaymentCard> saved = CryptoUtils.getSavedAccounts(app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0));
        assertEquals(1, saved.size());
        assertEquals("0012345678", saved.get(0).getAccountDetails().getAccountNumber());

        // a second account from this device: its mandate is signed with the identity it holds
        result = link(app, user[0], "0098765432", "Bank of Ceylon");
        assertTrue(String.valueOf(result), result instanceof JustPayAddAccountResultActivity);
        assertEquals("ACTIVE", user[0].bankAccounts.get(1).getString("state"));
        assertEquals(challenges + 1, count(b.calls, "POST /justpay/challenge"));

        // the payment methods screen lists both and keeps them saved, and a PB top-up is paid from the default one
        Activity methods = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        assertTrue(AppStart.visibleTexts(methods).toString(), AppStart.visibleTexts(methods).containsAll(List.of("5678", "5432")));
        assertEquals(2, CryptoUtils.getSavedAccounts(app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0)).size());
        AppStart.usePassword(user[0], "4321");
        b.pbTopupFees.clear();
        b.pbTopupFees.add(PBTopupActivityTest.tier(0, 10000000, 2500));
        PBTopupActivity topUp = (PBTopupActivity) AppStart.settle(AppStart.start(new Intent(app, PBTopupActivity.class)));
        PBTopupActivityTest.feeFor(topUp, "2000");
        ((android.widget.CompoundButton) topUp.findViewById(R.id.checkbox1)).setChecked(true);
        topUp.findViewById(R.id.btnNext).performClick();
        AppStart.settle(topUp);
        assertEquals(PaymentResultActivity.class, VoucherReloadActivityTest.enterPassword(topUp, "4321").getClass());
        assertEquals(200000, user[0].transactions.get(0).getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void doneTappedBeforeGoingToTheBackgroundStillLeavesTheResultScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230009", user);
        JobManager jobs = PayMasterApplication.getInstance().getJobManager();
        jobs.stop();
        ActivityController<JustPayAddAccountResultActivity> result = Robolectric.buildActivity(JustPayAddAccountResultActivity.class,
                new Intent(app, JustPayAddAccountResultActivity.class).putExtra("toAddBankAccount", true)).setup();
        result.get().findViewById(R.id.continueBtn).performClick();
        result.pause().stop();
        jobs.start();
        Activity shown = AppStart.settle(result.get());
        assertEquals(DashboardActivity.class, shown.getClass());
        assertTrue(result.get().isFinishing());
    }

    @Test
    public void theCardSettlementsAddAccountScreenSignsTheMandateAndSendsTheSelfie() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230004", user);
        TrustManager.getInstance(app).removeAllIdentities(); // a device that holds no identity yet
        Activity add = AppStart.settle(AppStart.start(new Intent(app, AddBankAccountActivity.class)));
        type(add, R.id.tilEtName, "Sunil Fernando");
        type(add, R.id.tilEtEmail, "sunil@example.com");
        type(add, R.id.tilEtNIC, "851234567V");
        type(add, R.id.tilEtAccountNumber, "0044556677");
        type(add, R.id.tilEtBank, "Bank of Ceylon");
        List<String> shown = AppStart.visibleTexts(add); // the bank is typed, and this account is not for receiving money
        assertFalse(shown.toString(), shown.contains("Select bank") || shown.contains("Also receive money into this account"));
        ((android.widget.CompoundButton) add.findViewById(R.id.checkbox2)).setChecked(true);
        assertTrue(add.findViewById(R.id.btnNext).isEnabled());

        add.findViewById(R.id.btnNext).performClick();
        Activity amount = AppStart.settle(add);
        assertTrue(String.valueOf(amount), amount instanceof AddAccountRandomAmountActivity);
        JSONObject account = user[0].bankAccounts.get(0);
        assertEquals("Bank of Ceylon", account.getString("bankName"));
        String code = account.getString("verificationAmount");
        AppStart.enterCode(amount, code);
        AppStart.settle(amount);

        Activity selfie = AppStart.back(add, amount);
        assertTrue(String.valueOf(selfie), selfie instanceof AddAccountUploadSelfieActivity);
        assertEquals("VERIFIED", account.getString("mandate"));
        assertEquals("ACTIVE", account.getString("state"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        selfie.findViewById(R.id.rlUploadSelfie).performClick();
        Intent camera = shadowOf(selfie).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture where it was asked to
        try (FileOutputStream out = new FileOutputStream(((BaseActivity) selfie).currentPhotoPath)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, new Intent());
        selfie.findViewById(R.id.btnNext).performClick();
        AppStart.settle(selfie);
        assertTrue(selfie.isFinishing());
        Activity result = AppStart.back(add, selfie);
        assertTrue(String.valueOf(result), result instanceof JustPayAddAccountResultActivity);
        assertTrue(account.getString("selfie"), user[0].extra.has("selfie:" + account.getString("selfie")));
    }

    @Test
    public void theSampathScreenRegistersAndSendsTheSignedMandate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230005", user);
        TrustManager.getInstance(app).removeAllIdentities(); // a device that holds no identity yet
        Activity add = AppStart.settle(AppStart.start(new Intent(app, AddBankAccountSampathActivity.class)));

        Activity result = link(add, user[0], "0011223344", "Sampath Bank");
        assertTrue(String.valueOf(result), result instanceof JustPayAddAccountResultActivity);
        JSONObject account = user[0].bankAccounts.get(0);
        assertEquals("ACTIVE", account.getString("state"));
        assertEquals(app.getString(R.string.authorize_just_pay), account.getString("mandate"));
    }

    @Test
    public void aWrongRandomAmountIsRefusedWithTheBackendsMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230003", user);
        user[0].extra.put("jpUser", new JSONObject().put("jpUserId", "JP77"));
        JSONObject account = new JSONObject().put("jpUserAccountId", "77").put("jpUserId", "JP77").put("deviceId", "d")
                .put("verificationAmount", "1234").put("state", "PENDING");
        user[0].bankAccounts.add(account);
        Intent intent = new Intent(app, AddAccountRandomAmountActivity.class).putExtra("ID", "77").putExtra("jpUserId", "JP77")
                .putExtra("BANK", new Bank().parseJson(new JSONObject().put("bankName", "Sampath Bank")));
        Activity amount = AppStart.settle(AppStart.start(intent));

        AppStart.enterCode(amount, "5678");
        AppStart.settle(amount);

        assertFalse(amount.isFinishing());
        assertEquals("PENDING", account.getString("state"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView()).toString(),
                AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains("The amount does not match the amount credited to your account"));
    }

    @Test
    public void aRefusedRandomAmountCorrectedInItsFirstBoxIsSentWithTheSubmitButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230007", user);
        user[0].extra.put("jpUser", new JSONObject().put("jpUserId", "JP78"));
        JSONObject account = new JSONObject().put("jpUserAccountId", "78").put("jpUserId", "JP78").put("deviceId", "d")
                .put("verificationAmount", "1234").put("state", "PENDING");
        user[0].bankAccounts.add(account);
        Intent intent = new Intent(app, AddAccountRandomAmountActivity.class).putExtra("ID", "78").putExtra("jpUserId", "JP78")
                .putExtra("BANK", new Bank().parseJson(new JSONObject().put("bankName", "Sampath Bank")));
        Activity amount = AppStart.settle(AppStart.start(intent));
        AppStart.enterCode(amount, "5234");
        AppStart.settle(amount);
        ShadowDialog.getLatestDialog().dismiss();

        ((android.widget.EditText) amount.findViewById(R.id.txtCode)).setText("1");
        View submit = amount.findViewById(R.id.btnInvite);
        assertTrue(submit.isEnabled());
        submit.performClick();
        AppStart.settle(amount);
        assertEquals("VERIFIED", account.getString("state"));
    }

    @Test
    public void anUnavailableProfileReplyOpensTheMaintenanceScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        BackendStub b = backend(app, "0771230008", user);
        BackendStub.Handler profile = b.route("GET", AppConstants.GET_JP_USER_DETAILS);
        b.on("GET", AppConstants.GET_JP_USER_DETAILS, r -> new BackendStub.Res(200, "text/plain", BackendStub.encrypt(AppConstants.TEMPORARILY_UNAVAILABLE)));
        try {
            Activity shown = AppStart.settle(AppStart.start(new Intent(app, AddBankAccountCargillsActivity.class)));
            assertEquals(UnderMaintainaceActivity.class, shown.getClass());
        } finally {
            b.on("GET", AppConstants.GET_JP_USER_DETAILS, profile);
        }
    }

    @Test
    public void anAccountAddedFromAPaymentScreenIsNotMadeAReceivingOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        backend(app, "0771230011", user);
        Activity add = AppStart.settle(AppStart.start(new Intent(app, AddBankAccountCargillsActivity.class)
                .putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT)));
        assertEquals(View.GONE, add.findViewById(R.id.checkbox3).getVisibility());

        link(add, user[0], "0011223344", "Bank of Ceylon");
        assertFalse(user[0].bankAccounts.get(user[0].bankAccounts.size() - 1).getBoolean("receiveMoneyEnabled"));
    }

    @Test
    public void anInvalidNicIsRefusedWithTheCodesMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        BackendStub b = backend(app, "0771230002", user);
        b.calls.clear(); // an earlier test may have created a user
        Activity add = AppStart.settle(AppStart.start(new Intent(app, AddBankAccountCargillsActivity.class)));

        type(add, R.id.tilEtName, "Kamal Silva");
        type(add, R.id.tilEtNIC, "12345");

        assertTrue(AppStart.visibleTexts(add).contains(app.getString(R.string.invalid_nic)));
        assertFalse(add.findViewById(R.id.btnNext).isEnabled());
        assertFalse(b.calls.toString(), b.calls.contains("POST /justpay/user/create"));
    }
}

package com.zenvinix.mobile.activity.loan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.view.inputmethod.EditorInfo;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.AllLoansActivity;
import com.zenvinix.mobile.activity.DashboardActivity;
import com.zenvinix.mobile.activity.ApplyForInAppLoanActivity;
import com.zenvinix.mobile.activity.InAppRequestSummaryActivity;
import com.zenvinix.mobile.activity.InAppCreditInstallmentsActivity;
import com.zenvinix.mobile.activity.InAppLoanSettleActivity;
import com.zenvinix.mobile.activity.LoanInstallmentPaymentResultActivity;
import com.zenvinix.mobile.activity.LoanPayInstallmentActivity;
import com.zenvinix.mobile.activity.LoanPayInstallmentGuideActivity;
import com.zenvinix.mobile.activity.LoanTermsAndConditionsFullScreenActivity;
import com.zenvinix.mobile.activity.PaymentResultActivity;
import com.zenvinix.mobile.activity.PaymentSlipsActivity;
import com.zenvinix.mobile.activity.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.adapters.InstalmentAdapter;
import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import app.jobs.CardListJob;
import app.jobs.UtilFeesJob;
import app.model.DisplayItem;
import app.model.HospitalListAdapter;
import app.model.Installment;
import app.model.LoanPlan;
import app.model.TierRate;
import backend.BackendStub;
import backend.LoanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.find;

/** In-app credit: applying for a loan through the request summary to the result screen. */
@RunWith(RobolectricTestRunner.class)
public class InAppLoanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject rate(int id, double interest, int instalments) throws Exception {
        return new JSONObject().put("id", id).put("recordStatus", 1).put("numOfInstallments", instalments)
                .put("inAppLoanRates", new JSONObject().put("interestRate", interest).put("numOfDays", 30));
    }

    private static void offer(LoanEndpoints loans) throws Exception {
        loans.amounts.clear();
        loans.rates.clear();
        loans.applications.clear();
        loans.amounts.add(new JSONObject().put("id", 1).put("amount", 5000).put("recordStatus", 1));
        loans.amounts.add(new JSONObject().put("id", 2).put("amount", 10000).put("recordStatus", 2));
        loans.rates.add(new JSONObject().put("inAppLoanRates", new JSONObject().put("id", 3).put("terms", 3)
                .put("interestRate", 0.1).put("recordStatus", 1).put("displayValue", "3 Months"))
                .put("availableInstallments", new JSONArray().put(rate(4, 0.1, 3))));
    }

    /** Picks an image for the row through the image picker, as a user would. */
    private static void pick(Activity screen, int row) {
        screen.findViewById(row).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aTenureWithoutADefaultPlanOpensTheApplicationWithNextOff() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771110026");
        offer(backend.loans);
        backend.loans.rates.get(0).getJSONArray("availableInstallments").getJSONObject(0).put("recordStatus", 2);

        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, true).putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false).commit();
        Activity loans = AppStart.settle(AppStart.start(new Intent(app, AllLoansActivity.class)));
        loans.findViewById(R.id.btnApplyForLoan).performClick();
        Activity apply = AppStart.settle(loans);

        assertEquals(ApplyForInAppLoanActivity.class, apply.getClass());
        assertFalse(apply.isFinishing());
        assertFalse(apply.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void anApplicationReachesTheSummaryAndIsSubmitted() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110025");
        offer(backend.loans);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, true).putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false).commit();
        Activity loans = AppStart.settle(AppStart.start(new Intent(app, AllLoansActivity.class)));
        loans.findViewById(R.id.btnApplyForLoan).performClick();
        Activity apply = AppStart.settle(loans);
        assertEquals(ApplyForInAppLoanActivity.class, apply.getClass());
        assertTrue(AppStart.visibleTexts(apply).contains(app.getString(R.string.lkr) + " 5,000.00"));
        assertTrue(AppStart.visibleTexts(apply).contains("3 Months"));
        assertFalse(apply.findViewById(R.id.btnNext).isEnabled());

        ((TextInputLayout) apply.findViewById(R.id.tilEtName)).getEditText().setText("Nimal Perera");
        ((TextInputLayout) apply.findViewById(R.id.tilEtEmail)).getEditText().setText("nimal@example.com");
        EditText nic = ((TextInputLayout) apply.findViewById(R.id.tilEtNIC)).getEditText();
        nic.setText("12345");
        nic.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppStart.visibleTexts(apply).contains(app.getString(R.string.invalid_nic)));
        nic.setText("199012345678");
        pick(apply, R.id.rlNICFrontMain);
        pick(apply, R.id.rlNICBAckMain);
        apply.findViewById(R.id.rlSelfieMain).performClick();
        Intent camera = shadowOf(apply).getNextStartedActivity();
        Field path = apply.getClass().getSuperclass().getDeclaredField("currentPhotoPath");
        path.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) path.get(apply))) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(apply).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(apply.findViewById(R.id.btnNext).isEnabled());

        apply.findViewById(R.id.btnNext).performClick();
        Activity summary = AppStart.settle(apply);
        assertEquals(InAppRequestSummaryActivity.class, summary.getClass());
        assertTrue(AppStart.visibleTexts(summary).contains("3 (10%)"));
        assertTrue(AppStart.visibleTexts(summary).contains(app.getString(R.string.lkr) + " 5,500.00"));

        summary.findViewById(R.id.tvCheckBoxDescription).performClick();
        Intent terms = shadowOf(summary).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getStringExtra("DATA").contains("Nimal Perera"));

        assertFalse(summary.findViewById(R.id.btnNext).isEnabled());
        ((CheckBox) summary.findViewById(R.id.checkbox1)).setChecked(true);
        summary.findViewById(R.id.btnNext).performClick();
        Activity shown = summary;
        for (int i = 0; i < 4 && shown == summary; i++) {
            shown = AppStart.settle(summary);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        shown = AppStart.settle(shown);
        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject applied = backend.loans.applications.get(0);
        assertEquals(user.id, applied.getLong("userId"));
        assertEquals("199012345678", applied.getString("nic"));
        assertEquals(5500, applied.getDouble("total"), 0.001);
        assertEquals(LoanEndpoints.PENDING, applied.getInt("loanStatus"));

        // The loans screen then shows the pending application and takes no other.
        loans = AppStart.settle(AppStart.start(new Intent(app, AllLoansActivity.class)));
        assertTrue(AppStart.visibleTexts(loans).contains("#" + applied.getString("loanId")));
        assertTrue(AppStart.visibleTexts(loans).toString(), AppStart.visibleTexts(loans).contains(app.getString(R.string.waiting_for_approval)));
        assertFalse(AppStart.visibleTexts(loans).toString(), AppStart.visibleTexts(loans).contains(app.getString(R.string.pay)));
        assertFalse(loans.findViewById(R.id.btnApplyForLoan).isEnabled());
        applied.put("loanStatus", LoanEndpoints.OFFERED);
        loans = AppStart.settle(AppStart.start(new Intent(app, AllLoansActivity.class)));
        assertTrue(AppStart.visibleTexts(loans).toString(), AppStart.visibleTexts(loans).contains(app.getString(R.string.loan_new_offer)));
    }

    @Test
    public void anInstalmentPlanPickedAgainOnTheSummaryIsTheOneApplied() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771110264");
        offer(backend.loans);
        backend.loans.rates.get(0).getJSONArray("availableInstallments").put(rate(5, 0.1, 6));
        File image = File.createTempFile("nic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        ArrayList<LoanPlan> plans = new ArrayList<>();
        plans.add(new LoanPlan().parseJson(rate(4, 0.1, 3)));
        plans.add(new LoanPlan().parseJson(rate(5, 0.1, 6)));
        Activity summary = AppStart.settle(AppStart.start(new Intent(app, InAppRequestSummaryActivity.class)
                .putExtra("etName", "Nimal Perera").putExtra("etNIC", "199012345678").putExtra("etEmail", "nimal@example.com")
                .putExtra("selectedFrontNICImage", image.getPath()).putExtra("selectedBackNICImage", image.getPath())
                .putExtra("selectedSelfieImage", image.getPath()).putExtra("term", 3).putExtra("amount", 5000.0).putExtra("INSTALMENTS", 3)
                .putExtra("SELECTED_AMOUNT", new TierRate(1, 5000, 1)).putExtra("SELECTED_INSTALMENT", plans.get(0))
                .putExtra("SELECTED_TENURE", new DisplayItem(3, 3, 0.1, 1, plans, "3 Months", "", ""))));

        summary.findViewById(R.id.rlInstalment).performClick();
        Intent select = shadowOf(summary).getNextStartedActivity();
        Activity selector = AppStart.settle(AppStart.start(select));
        RecyclerView list = selector.findViewById(R.id.rvInstalments);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View plan = find(list, "6 (10%)");
        while (!plan.hasOnClickListeners()) plan = (View) plan.getParent();
        plan.performClick();
        selector.findViewById(R.id.btnOk).performClick();
        shadowOf(summary).receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        AppStart.settle(summary);
        assertTrue(AppStart.visibleTexts(summary).contains("6 (10%)"));
        summary.findViewById(R.id.tvCheckBoxDescription).performClick();
        assertTrue(shadowOf(summary).getNextStartedActivity().getStringExtra("DATA").contains("repaid in 6 instalments"));

        ((CheckBox) summary.findViewById(R.id.checkbox1)).setChecked(true);
        summary.findViewById(R.id.btnNext).performClick();
        for (int i = 0; i < 4; i++) {
            AppStart.settle(summary);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        assertEquals(6, backend.loans.applications.get(0).getInt("noOfInstalments"));
    }

    /** An application the reviewer made an offer on, as the stand-in keeps it. */
    private static JSONObject offered(BackendStub backend, BackendStub.User user) throws Exception {
        offer(backend.loans);
        if (backend.loans.rejectReasons.isEmpty()) {
            backend.loans.rejectReasons.add(new JSONObject().put("id", 11).put("message", "The amount is too small"));
            backend.loans.rejectReasons.add(new JSONObject().put("id", 12).put("message", "I no longer need it"));
        }
        JSONObject a = new JSONObject().put("id", 7100 + user.id).put("loanId", "IAC" + (7100 + user.id)).put("userId", user.id)
                .put("fullName", "Nimal Perera").put("amount", 6000).put("terms", 3).put("interestRate", 0.1)
                .put("noOfInstalments", 3).put("total", 6600).put("loanStatus", LoanEndpoints.OFFERED).put("appliedDate", 1700000000000L);
        backend.loans.applications.add(a);
        return a;
    }

    /** The offer's agreement screen, as the loan's offer opens it. */
    private Activity offerScreen(JSONObject application) throws Exception {
        return AppStart.settle(AppStart.start(new Intent(app, LoanTermsAndConditionsFullScreenActivity.class)
                .putExtra("DATA", new HospitalListAdapter().parse(application)).putExtra("AGREEMENT", "<html><body>Offer</body></html>")));
    }

    @Test
    public void anAcceptedOfferGivesTheCreditAndItsFirstInstalmentIsPaidFromTheLinkedAccount() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110252");
        JSONObject application = offered(backend, user);
        double credit = user.inAppCredits;
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 56).put("state", "ACTIVE").put("accountNumber", "009876543210").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        AppStart.usePassword(user, "1234");
        backend.utilFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 1000000)
                .put("convenienceFeeInPoints", 6000).put("recordStatus", 1));

        Activity offer = offerScreen(application);
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob()); // as the dashboard does
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new UtilFeesJob());
        AppStart.settle(offer);
        offer.findViewById(R.id.btnSubmit).performClick();
        Activity loans = AppStart.settle(offer);
        assertEquals(AllLoansActivity.class, loans.getClass());
        assertEquals(LoanEndpoints.ONGOING, application.getInt("loanStatus"));
        assertEquals(credit + 600000, user.inAppCredits, 0.001);
        assertEquals(app.getString(R.string.pay_instalment_number, "1"), ((TextView) loans.findViewById(R.id.btnApplyForLoan)).getText().toString());
        assertTrue(AppStart.visibleTexts(loans).toString(), AppStart.visibleTexts(loans).contains(app.getString(R.string.instalment_for, app.getString(R.string.lkr) + " 2,200.00")));

        loans.findViewById(R.id.btnApplyForLoan).performClick();
        assertEquals("Pay LKR 2260.00", payWith(loans, R.id.rvAccounts, "....3210", "1234")); // the bill tier's fee
        Activity result = AppStart.settle(loans);

        assertEquals(LoanInstallmentPaymentResultActivity.class, result.getClass());
        assertEquals(LoanEndpoints.PAID, application.getJSONArray("installments").getJSONObject(0).getInt("recordStatus"));
        assertEquals(LoanEndpoints.DUE, application.getJSONArray("installments").getJSONObject(1).getInt("recordStatus"));
        JSONObject paid = user.transactions.get(0);
        assertEquals(118, paid.getInt("transactionType"));
        assertEquals(-220000, paid.getDouble("amountInPoints"), 0.001);
        assertEquals("56", paid.getString("mobileOrAccountNumber"));
        assertEquals(6000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
    }

    /** The stand-in lives on across test classes: the fee tier set here goes with its test. */
    @After
    public void forgetFees() throws Exception {
        AppStart.backend().utilFees.clear();
    }

    @Test
    public void anOfferIsRejectedWithTheReasonPicked() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110253");
        JSONObject application = offered(backend, user);

        Activity offer = offerScreen(application);
        offer.findViewById(R.id.btnReject).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(offer);
        DialogFragment reasons = (DialogFragment) ((FragmentActivity) offer).getSupportFragmentManager().findFragmentByTag("loanRejectReasonsDialogFragment");
        RecyclerView list = reasons.getDialog().findViewById(R.id.rejecReasonsRV);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((View) find(list, "I no longer need it").getParent()).findViewById(R.id.itemRB).performClick();
        Activity loans = AppStart.settle(offer);

        assertEquals(AllLoansActivity.class, loans.getClass());
        assertEquals(LoanEndpoints.OFFER_REJECTED, application.getInt("loanStatus"));
        assertEquals("I no longer need it", application.getString("rejectReason"));
    }

    @Test
    public void anInstalmentDepositSlipIsUploadedAndWaitsForApproval() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110254");
        JSONObject loan = offered(backend, user).put("loanStatus", LoanEndpoints.ONGOING).put("installments", new JSONArray()
                .put(new JSONObject().put("id", 1).put("month", 1).put("recordStatus", LoanEndpoints.DUE).put("monthlyInstallment", 2200)
                        .put("dueDate", 1800000000000L).put("activeInstallment", true))
                .put(new JSONObject().put("id", 2).put("month", 2).put("recordStatus", LoanEndpoints.DUE).put("monthlyInstallment", 2200)
                        .put("dueDate", 1802600000000L)));
        backend.loans.depositAccounts.clear();
        backend.loans.depositAccounts.add(new JSONObject().put("bankName", "Bank of Ceylon").put("accountName", "PayMaster Loans")
                .put("accountNumber", "8001234567").put("branch", "Colombo"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity guide = AppStart.settle(AppStart.start(new Intent(app, LoanPayInstallmentGuideActivity.class)
                .putExtra("LOAN_ID", loan.getInt("id")).putExtra("LOAN_NUMBER", loan.getString("loanId"))));
        RecyclerView accounts = guide.findViewById(R.id.rv);
        accounts.measure(0, 0);
        accounts.layout(0, 0, 1000, 2000);
        assertTrue(AppStart.visibleTexts(accounts).contains("8001234567"));
        guide.findViewById(R.id.btnSubmit).performClick();
        Activity pay = AppStart.settle(guide);
        assertEquals(LoanPayInstallmentActivity.class, pay.getClass());

        chooseSlipSource(pay, R.id.cameraTv);
        Intent camera = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)));
        assertFalse(pay.findViewById(R.id.btnSubmit).isEnabled()); // no amount yet
        ((EditText) pay.findViewById(R.id.etAmount)).setText("2200");
        pay.findViewById(R.id.btnSubmit).performClick();
        AppStart.settle(pay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.loan_installment_slip_uploaded_successfully)));

        JSONObject first = loan.getJSONArray("installments").getJSONObject(0);
        assertEquals(LoanEndpoints.WAITING, first.getInt("recordStatus"));
        assertTrue(backend.loans.slips.containsKey(first.getJSONArray("slips").getString(0)));
        assertEquals(LoanEndpoints.DUE, loan.getJSONArray("installments").getJSONObject(1).getInt("recordStatus"));

        // The loan's instalments screen then shows it waiting for approval.
        Activity instalments = AppStart.settle(AppStart.start(new Intent(app, InAppCreditInstallmentsActivity.class).putExtra("ID", loan.getInt("id"))));
        RecyclerView rows = instalments.findViewById(R.id.installmentsRV);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertTrue(AppStart.visibleTexts(rows).toString(), AppStart.visibleTexts(rows).contains("Waiting Approval"));

        // Once part of it is credited, the instalment's slips open from its row.
        first.put("recordStatus", 6).put("paidAmount", 1000);
        instalments = AppStart.settle(AppStart.start(new Intent(app, InAppCreditInstallmentsActivity.class).putExtra("ID", loan.getInt("id"))));
        rows = instalments.findViewById(R.id.installmentsRV);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        rows.getChildAt(0).findViewById(R.id.llViewSlips).performClick();
        Activity slips = AppStart.settle(instalments);
        assertEquals(PaymentSlipsActivity.class, slips.getClass());
        assertEquals(1, ((RecyclerView) slips.findViewById(R.id.paymentSlipsRV)).getAdapter().getItemCount());
    }

    /** A picked file that is no image is refused, and no slip is attached. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedFileThatIsNoImageAttachesNoSlip() throws Exception {
        AppStart.backend().signIn(app, "0771110258");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File notes = File.createTempFile("notes", ".jpg");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not an image".getBytes());
        }
        Activity pay = AppStart.settle(AppStart.start(new Intent(app, LoanPayInstallmentActivity.class).putExtra("LOAN_ID", 1)));
        ((EditText) pay.findViewById(R.id.etAmount)).setText("2200");

        chooseSlipSource(pay, R.id.galleryTv);
        Intent gallery = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(notes)));

        assertFalse(pay.findViewById(R.id.btnSubmit).isEnabled());
    }

    /** An image picked from Downloads, whose document id is raw: and its path, is attached as the slip. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImagePickedFromDownloadsByItsRawPathIsAttached() throws Exception {
        AppStart.backend().signIn(app, "0771110263");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = File.createTempFile("slip", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        ProviderInfo downloads = new ProviderInfo(); // the Downloads documents provider, as on a device
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = app.getPackageName();
        downloads.name = "DownloadsProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app.getPackageName(), "DownloadsProvider"),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Activity pay = AppStart.settle(AppStart.start(new Intent(app, LoanPayInstallmentActivity.class).putExtra("LOAN_ID", 1)));
        ((EditText) pay.findViewById(R.id.etAmount)).setText("2200");

        chooseSlipSource(pay, R.id.galleryTv);
        Intent gallery = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + photo.getAbsolutePath())));

        assertTrue(pay.findViewById(R.id.btnSubmit).isEnabled());
    }

    /** A photo that cannot be saved to the storage is not attached as the slip. */
    @Test
    public void aPhotoThatCannotBeSavedAttachesNoSlip() throws Exception {
        AppStart.backend().signIn(app, "0771110259");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", "").toPath()); // no folder to write to
        Activity pay = AppStart.settle(AppStart.start(new Intent(app, LoanPayInstallmentActivity.class).putExtra("LOAN_ID", 1)));
        ((EditText) pay.findViewById(R.id.etAmount)).setText("2200");

        chooseSlipSource(pay, R.id.cameraTv);
        Intent camera = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)));

        assertFalse(pay.findViewById(R.id.btnSubmit).isEnabled());
    }

    /** The camera opens once the user grants the permissions it asked for. */
    @Test
    public void theCameraOpensOnceItsPermissionsAreGranted() throws Exception {
        AppStart.backend().signIn(app, "0771110260");
        Activity pay = AppStart.settle(AppStart.start(new Intent(app, LoanPayInstallmentActivity.class).putExtra("LOAN_ID", 1)));

        chooseSlipSource(pay, R.id.cameraTv);
        ShadowActivity.PermissionsRequest asked = shadowOf(pay).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions); // the user allows them at the prompt
        pay.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(pay).getNextStartedActivity().getAction());
    }

    /** A row that showed a partly paid instalment shows no partly paid icon for the next one bound to it. */
    @Test
    public void aReusedInstalmentRowDropsThePartlyPaidIcon() throws Exception {
        AppStart.backend().signIn(app, "0771110261");
        Activity loans = AppStart.settle(AppStart.start(new Intent(app, AllLoansActivity.class)));
        InstalmentAdapter adapter = new InstalmentAdapter(loans, new ArrayList<>());
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(loans), 0);
        View icon = row.itemView.findViewById(R.id.ivStatus);
        adapter.setInstalments(new ArrayList<>(List.of(new Installment().fromJson(new JSONObject().put("id", 1).put("recordStatus", 6)))));
        adapter.onBindViewHolder(row, 0);
        assertTrue(icon.getBackground() != null);

        adapter.setInstalments(new ArrayList<>(List.of(new Installment().fromJson(new JSONObject().put("id", 2).put("recordStatus", LoanEndpoints.DUE)))));
        adapter.onBindViewHolder(row, 0);
        assertEquals(null, icon.getBackground());
    }

    /** Picks the payment sheet's row showing this text, accepts its fee and enters the password; returns the pay button's text. */
    private static String payWith(Activity screen, int list, String row, String pin) {
        AppStart.settle(screen);
        DialogFragment methods = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        View root = methods.getDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        if (find(methods.getDialog().findViewById(list), row) == null) throw new AssertionError(AppStart.visibleTexts(root).toString());
        ((View) find(methods.getDialog().findViewById(list), row).getParent()).findViewById(R.id.main_ll).performClick();
        String pay = ((TextView) methods.getDialog().findViewById(R.id.payBtn)).getText().toString();
        ((CheckBox) methods.getDialog().findViewById(R.id.feeCheckBox)).setChecked(true);
        methods.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(screen);
        DialogFragment password = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), pin);
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        return pay;
    }

    @Test
    public void anInstalmentIsPaidBySavedCardAfterTheRightPassword() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110255");
        JSONObject loan = offered(backend, user).put("loanStatus", LoanEndpoints.ONGOING).put("installments", new JSONArray()
                .put(new JSONObject().put("id", 1).put("month", 1).put("recordStatus", LoanEndpoints.PAID).put("monthlyInstallment", 3300))
                .put(new JSONObject().put("id", 2).put("month", 2).put("recordStatus", LoanEndpoints.DUE).put("monthlyInstallment", 3300)
                        .put("delayedInterest", 50).put("dueDate", 1800000000000L)));
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "c77").put("cardNumber", "411111xxxxxx4242").put("cardType", 1).put("tokenType", 2).put("defaultStatus", 1));
        AppStart.usePassword(user, "1234");
        user.rewards.put("cashbackPercentage", 1).put("surprisePoints", 250); // the stand-in holds a surprise for this user

        Activity loans = AppStart.start(new Intent(app, AllLoansActivity.class));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob()); // as the payment screens do
        loans = AppStart.settle(loans);
        assertEquals(app.getString(R.string.pay_instalment_number, "2"), ((TextView) loans.findViewById(R.id.btnApplyForLoan)).getText().toString());
        List<String> card = new ArrayList<>();
        for (String pin : new String[]{"9999", "1234"}) {
            loans.findViewById(R.id.btnApplyForLoan).performClick();
            payWith(loans, R.id.rvCards, "....4242", pin);
            if (pin.equals("9999")) {
                AppStart.settle(loans);
                card = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        assertTrue(card.toString(), card.contains("The password you entered is incorrect."));
        Activity result = AppStart.settle(loans);

        assertEquals(LoanInstallmentPaymentResultActivity.class, result.getClass());
        assertEquals(LoanEndpoints.COMPLETED, loan.getInt("loanStatus"));
        JSONObject paid = user.transactions.get(0);
        assertEquals(-335000, paid.getDouble("amountInPoints"), 0.001);
        assertEquals("c77", paid.getString("mobileOrAccountNumber"));

        // 1% cashback and the surprise are credited to the points; Done keeps the surprise for the dashboard, which offers it.
        assertTrue(AppStart.visibleTexts(result).contains("+3350"));
        assertFalse(AppStart.visibleTexts(result).contains(app.getString(R.string.manage_payment_methods))); // no card message
        assertEquals(3350 + 250, user.paymasterPoints, 0.001);
        assertFalse(user.rewards.has("surprisePoints"));
        result.findViewById(R.id.continueBtn).performClick();
        AppStart.settle(result);
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        DialogFragment surprise = (DialogFragment) ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentByTag("fragment_surprise_cashback");
        assertEquals("+250", ((TextView) surprise.getView().findViewById(R.id.tvPointsAmount)).getText().toString());
        surprise.getView().findViewById(R.id.btnOk).performClick();
        AppStart.settle(dashboard);
        assertTrue(AppStart.visibleTexts(dashboard).contains(app.getString(R.string.lkr) + " 36.00"));
    }

    /** The loan's instalments screen, opened with the loan's id alone, pays its due instalment by saved card. */
    @Test
    public void theInstalmentsScreenOpenedByIdPaysAnInstalmentBySavedCard() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110257");
        JSONObject loan = offered(backend, user).put("loanStatus", LoanEndpoints.ONGOING).put("installments", new JSONArray()
                .put(new JSONObject().put("id", 1).put("month", 1).put("recordStatus", LoanEndpoints.PAID).put("monthlyInstallment", 2200))
                .put(new JSONObject().put("id", 2).put("month", 2).put("recordStatus", LoanEndpoints.DUE).put("monthlyInstallment", 2200)
                        .put("dueDate", 1800000000000L).put("activeInstallment", true)));
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "c78").put("cardNumber", "411111xxxxxx4242").put("cardType", 1).put("tokenType", 2).put("defaultStatus", 1));
        AppStart.usePassword(user, "1234");

        Activity instalments = AppStart.start(new Intent(app, InAppCreditInstallmentsActivity.class).putExtra("ID", loan.getInt("id")));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob()); // as the payment screens do
        instalments = AppStart.settle(instalments);
        RecyclerView rows = instalments.findViewById(R.id.installmentsRV);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        rows.getChildAt(1).findViewById(R.id.payInstallment).performClick();
        payWith(instalments, R.id.rvCards, "....4242", "1234");
        AppStart.settle(instalments);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the screen takes up the reply 2 s later
        Activity result = AppStart.settle(instalments);

        assertEquals(LoanInstallmentPaymentResultActivity.class, result.getClass());
        assertEquals(LoanEndpoints.PAID, loan.getJSONArray("installments").getJSONObject(1).getInt("recordStatus"));
        assertEquals("c78", user.transactions.get(0).getString("mobileOrAccountNumber"));
    }

    @Test
    public void aOneInstalmentCreditIsSettledFromTheLinkedAccount() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110256");
        JSONObject loan = offered(backend, user).put("loanStatus", LoanEndpoints.ONGOING).put("amount", 6005).put("noOfInstalments", 1).put("total", 6605.5)
                .put("installments", new JSONArray().put(new JSONObject().put("id", 9001).put("month", 1).put("recordStatus", LoanEndpoints.DUE)
                        .put("monthlyInstallment", 6605.5).put("dueDate", 1800000000000L).put("activeInstallment", true)))
                .put("details", new JSONObject().put("dueDate", 1800000000000L).put("totalUtilizedAmount", 6005).put("remainingAmount", 0));
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 57).put("state", "ACTIVE").put("accountNumber", "005555666677").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        AppStart.usePassword(user, "1234");

        Activity settle = AppStart.start(new Intent(app, InAppLoanSettleActivity.class).putExtra("DATA", new HospitalListAdapter().parse(loan)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob()); // as the dashboard does
        AppStart.settle(settle);
        settle.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Pay LKR 6605.50", payWith(settle, R.id.rvAccounts, "....6677", "1234"));
        AppStart.settle(settle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity result = AppStart.settle(settle);

        assertEquals(LoanInstallmentPaymentResultActivity.class, result.getClass());
        assertEquals(LoanEndpoints.COMPLETED, loan.getInt("loanStatus"));
        assertEquals(-660550, user.transactions.get(0).getDouble("amountInPoints"), 0.001);
    }

    @Test
    public void anOfferOpenedOfflineCanBeRejectedOnceOnline() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110262");
        JSONObject application = offered(backend, user);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();

        shadowOf(network).setActiveNetworkInfo(null);
        Activity offer = offerScreen(application);
        shadowOf(network).setActiveNetworkInfo(online);
        offer.findViewById(R.id.btnReject).performClick();
        AppStart.settle(offer);
        offer.findViewById(R.id.btnReject).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(offer);
        assertTrue(((FragmentActivity) offer).getSupportFragmentManager().findFragmentByTag("loanRejectReasonsDialogFragment") != null);
    }

    @Test
    public void anApplicationSentJustBeforeTheAppIsLeftIsStillApplied() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771110256");
        offer(backend.loans);
        File image = File.createTempFile("nic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        ArrayList<LoanPlan> plans = new ArrayList<>();
        plans.add(new LoanPlan().parseJson(rate(4, 0.1, 3)));
        Activity summary = AppStart.settle(AppStart.start(new Intent(app, InAppRequestSummaryActivity.class)
                .putExtra("etName", "Nimal Perera").putExtra("etNIC", "199012345678").putExtra("etEmail", "nimal@example.com")
                .putExtra("selectedFrontNICImage", image.getPath()).putExtra("selectedBackNICImage", image.getPath())
                .putExtra("selectedSelfieImage", image.getPath()).putExtra("term", 3).putExtra("amount", 5000.0).putExtra("INSTALMENTS", 3)
                .putExtra("SELECTED_AMOUNT", new TierRate(1, 5000, 1)).putExtra("SELECTED_INSTALMENT", plans.get(0))
                .putExtra("SELECTED_TENURE", new DisplayItem(3, 3, 0.1, 1, plans, "3 Months", "", ""))));

        ((CheckBox) summary.findViewById(R.id.checkbox1)).setChecked(true);
        summary.findViewById(R.id.btnNext).performClick();
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(summary); // the user leaves the app while the images upload
        device.callActivityOnStop(summary);
        for (int i = 0; i < 4; i++) {
            AppStart.settle(summary);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        assertEquals(1, backend.loans.applications.size());
    }

    /** Opens the pay screen's slip chooser and picks the source, the camera or the gallery. */
    private static void chooseSlipSource(Activity pay, int source) {
        pay.findViewById(R.id.rlUploadPaymentSlip).performClick();
        AppStart.settle(pay);
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) pay).getSupportFragmentManager().findFragmentByTag("show_image_capture_fragment");
        chooser.getDialog().findViewById(source).performClick();
    }
}

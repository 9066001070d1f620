package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.config.AppConstants;
import app.jobs.CardListJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;

/** A fund-raising campaign created from the campaigns list, its fee paid from the linked account or by card. */
@RunWith(RobolectricTestRunner.class)
public class CreateNewCampaignActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110322");
        user.transactions.clear();
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 58).put("state", "ACTIVE").put("accountNumber", "001234567893")
                .put("bankName", "Test Bank").put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        backend.transferBanks.clear();
        backend.transferBanks.add(new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056"));
        backend.settings.put("charity_campaign_reg_local_fee", "1000");
        backend.campaigns.clear();
        AppStart.usePassword(user, "1234");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString("charity_campaign_reg_local_fee", "1000")
                .putBoolean("charities_enabled", false).putBoolean("campaigns_enabled", true).commit();
    }

    /** Opens the campaign form from the campaigns list. */
    private Activity openForm() {
        Activity list = AppStart.settle(AppStart.start(new Intent(app, CharitiesActivity.class)));
        list.findViewById(R.id.btnAddShop).performClick();
        Activity form = AppStart.settle(list);
        assertEquals(CreateNewCampaignActivity.class, form.getClass());
        return form;
    }

    /** Picks an image through the image picker the tapped tile (or dialog button) starts. */
    private static void pickImage(Activity screen, android.view.View tile) {
        tile.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Fills the form in, its video and images picked, and agrees to the fee. */
    private void fillForm(Activity form) throws Exception {
        fillForm(form, "commercial bank");
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
    }

    /** Fills the form in with the bank typed (none when null: step three then opened from its header), and agrees to the fee. */
    private void fillForm(Activity form, String bank) throws Exception {
        type(form, R.id.tilEtCampaignTitle, "School Library Fund");
        type(form, R.id.tilEtCreatorName, "Nimal Perera");
        type(form, R.id.tilEtNIC, "199012345678");
        type(form, R.id.tilEtEmail, "nimal@example.com");
        type(form, R.id.tilEtDescription, "Books for the village school");
        type(form, R.id.tilEtAmount, "250000");
        form.findViewById(R.id.rlUploadVideo).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        Intent pickVideo = shadowOf(form).getNextStartedActivity();
        File video = new File(app.getCacheDir(), "images/intro.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Uri videoUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", video);
        shadowOf(form).receiveResult(pickVideo, Activity.RESULT_OK, new Intent().setData(videoUri));
        assertTrue(form.findViewById(R.id.btnStepOneNext).isEnabled());
        form.findViewById(R.id.btnStepOneNext).performClick();
        AppStart.settle(form);
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.llStepTwoContent).getVisibility());
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.nic)));

        type(form, R.id.tilEtAccountName, "Nimal Perera");
        type(form, R.id.tilEtAccountNumber, "8001234567");
        if (bank != null) type(form, R.id.tilEtBank, bank);
        form.findViewById(R.id.tvDate).performClick();
        AppStart.settle(form);
        DialogFragment datePicker = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        datePicker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        pickImage(form, form.findViewById(R.id.rlUploadFrontImage));
        pickImage(form, form.findViewById(R.id.rlUploadBackImage));
        form.findViewById(R.id.rlUploadSelfie).performClick();
        AppStart.settle(form);
        DialogFragment guide = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("loanImageGuideDialogFragment");
        pickImage(form, guide.getView().findViewById(R.id.proceedBtn));
        form.findViewById(bank != null ? R.id.btnStepTwoNext : R.id.rlStepThree).performClick();
        AppStart.settle(form);
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
        ((CheckBox) form.findViewById(R.id.feeCheckBox)).setChecked(true);
    }

    @Test
    public void aCampaignFilledInIsCreatedAndListedWithItsOrganiserAsAdmin() throws Exception {
        Activity form = openForm();
        fillForm(form);
        form.findViewById(R.id.btnNext).performClick();
        AppStart.settle(form);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), "1234");
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        assertEquals(PaymentResultActivity.class, AppStart.settle(form).getClass());

        JSONObject campaign = backend.campaigns.get(0);
        assertEquals("School Library Fund", campaign.getString("nameEn"));
        assertEquals(user.mobile, campaign.getString("organizerMobile"));
        assertEquals(250000, campaign.getDouble("targetAmount"), 0.001);
        assertEquals("7056", campaign.getString("bankCode"));
        JSONObject fee = user.transactions.get(0);
        assertEquals(-2003, fee.getInt("transactionType"));
        assertEquals(100000, fee.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aCampaignsFeePaidByCardPassesItsThreeDSecurePageAndIsRecordedInRupees() throws Exception {
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "8804").put("cardNumber", "545454xxxxxx5454").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1).put("currencyCode", "USD"));
        backend.settings.put("charity_campaign_reg_foreign_fee", "50");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString("charity_campaign_reg_foreign_fee", "50").commit();
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob()); // as the payment screens do
        Activity form = openForm();
        fillForm(form);
        ((RecyclerView) form.findViewById(R.id.rvCards)).getChildAt(0).findViewById(R.id.main_ll).performClick();
        assertTrue(AppStart.visibleTexts(form).contains(String.format(app.getString(R.string.campaign_fee_notice), "50")));
        Activity threeDs = CharitiesActivityTest.confirmWithPassword(form, R.id.btnNext, "1234");
        Activity shown = CharitiesActivityTest.passThreeDSecure(form, threeDs);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals("School Library Fund", backend.campaigns.get(0).getString("nameEn"));
        JSONObject fee = user.transactions.get(0);
        assertEquals(-2003, fee.getInt("transactionType"));
        assertEquals(50 * 300 * 100, fee.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aCampaignWithNoBankPickedCannotBeSent() throws Exception {
        Activity form = openForm();
        fillForm(form, null);
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void aTargetBelowTheMinimumShowsTheCodesMessage() {
        Activity form = openForm();
        type(form, R.id.tilEtAmount, "9999");
        assertTrue(AppStart.visibleTexts(form).contains(app.getString(R.string.pp_min_amount) + " " + app.getString(R.string.lkr) + " 10000"));
        assertFalse(form.findViewById(R.id.btnStepOneNext).isEnabled());
    }
}

package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.JobManager;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.material.textfield.TextInputLayout;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import app.jobs.CardListJob;
import backend.BackendStub;
import backend.ClassifiedsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.assertShows;

/** Classifieds against the backend stand-in: ads browsed and opened, an ad posted and paid, bulk packages bought. */
@RunWith(RobolectricTestRunner.class)
public class ClassifiedsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private ClassifiedsEndpoints ads;
    private BackendStub.User user;

    @Before
    public void setUp() throws Exception {
        backend = AppStart.backend();
        ads = backend.classifieds;
        ads.categories.clear();
        ads.listings.clear();
        ads.addCategory(1, "Mobile Phones", 100, 50);
        ads.addCategory(2, "Vehicles", 300, 150);
        ads.purchases.clear();
        ads.favourites.clear();
        user = backend.signIn(app, "0772000023");
        user.extra.remove("freePostAvailable");
        user.bankAccounts.clear();
    }

    /** A list laid out on a phone-sized screen. */
    private static RecyclerView laidOut(View root, int list) {
        RecyclerView view = root.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Picks the category at index (0 is All) on the screen's category strip. */
    private static void pickCategory(Activity screen, int index) {
        RecyclerView strip = screen.findViewById(R.id.rvCategories);
        strip.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 5000, 400);
        strip.getChildAt(index).findViewById(R.id.itembg).performClick();
        AppStart.settle(screen);
    }

    @Test
    public void adsOfEveryoneAreListedByCategoryAndOpenWithTheirDetails() throws Exception {
        BackendStub.User seller = backend.addUser("0772000123");
        JSONObject phone = ads.addListing(seller, new JSONObject().put("title", "Galaxy S10").put("description", "Like new")
                .put("mobilePrice", 45000).put("mobileModel", "S10").put("mobileOS", "Android"), 1);
        phone.put("recordStatus", 2);
        ads.addListing(seller, new JSONObject().put("title", "Toyota Aqua").put("vehiclePrice", 5200000), 2).put("recordStatus", 2);
        ads.addListing(user, new JSONObject().put("title", "Honda Fit").put("vehiclePrice", 4100000), 2);

        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        RecyclerView groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Galaxy S10");
        assertShows(landing, "Honda Fit");

        // Mobile phones picked on the category strip leave the vehicle out.
        pickCategory(landing, 1);
        laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Galaxy S10");
        assertFalse(AppStart.visibleTexts(landing).contains("Honda Fit"));

        groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        RecyclerView items = laidOut(groups.getChildAt(0), R.id.rvItems);
        assertFalse(items.getChildAt(0).findViewById(R.id.tvStatus).isShown());
        items.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(landing);
        assertTrue(String.valueOf(details), details instanceof ClassifiedDetailsActivity);
        assertShows(details, "Galaxy S10");
        assertShows(details, "LKR 45000.00");
        assertEquals(1, phone.getInt("views"));

        // The user's own ads are on the second tab.
        details.findViewById(R.id.btnBack).performClick();
        AppStart.back(landing, details);

        // The category's row opens all its ads; its heart makes it a favourite of the user.
        groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        groups.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity all = AppStart.settle(landing);
        assertTrue(String.valueOf(all), all instanceof ClassifiedsAllClassifiedsActivity);
        laidOut(all.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(all, "Galaxy S10");
        assertFalse(AppStart.visibleTexts(all).contains("Honda Fit"));
        all.findViewById(R.id.btnBack).performClick();
        AppStart.back(landing, all);
        landing.findViewById(R.id.llFavourite).performClick();
        AppStart.settle(landing);
        assertEquals(java.util.Arrays.asList(1L), ads.favourites.get(user.id));
        landing.findViewById(R.id.llRegistered).performClick();
        AppStart.settle(landing);
        laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Honda Fit");
        assertFalse(AppStart.visibleTexts(landing).contains("Galaxy S10"));
    }

    @Test
    public void aJobWhoseSalaryIsNotANumberIsListedWithItsTitle() throws Exception {
        ads.addCategory(8, "Jobs", 100, 50);
        BackendStub.User employer = backend.addUser("0772000124");
        ads.addListing(employer, new JSONObject().put("title", "Van Driver").put("jobSalary", "Negotiable"), 8).put("recordStatus", 2);
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Van Driver");
    }

    @Test
    public void aCategorysAdsBeyondTheFirstPageLoadAtTheEndOfItsList() throws Exception {
        BackendStub.User seller = backend.addUser("0772000125");
        for (int i = 1; i <= 12; i++) {
            ads.addListing(seller, new JSONObject().put("title", "Phone " + i).put("mobilePrice", 1000 * i), 1);
        }
        app.model2.Category phones = new app.model2.Category();
        phones.setId(1);
        phones.setNameEn("Mobile Phones");
        Activity all = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsAllClassifiedsActivity.class).putExtra("DATA", phones)));
        RecyclerView list = laidOut(all.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        list.scrollBy(0, 100000);
        AppStart.settle(all);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void aCategorysHeartFillsOnceItIsMadeAFavourite() throws Exception {
        ads.addListing(backend.addUser("0772000126"), new JSONObject().put("title", "Galaxy S10").put("mobilePrice", 45000), 1);
        app.model2.Category phones = new app.model2.Category();
        phones.setId(1);
        phones.setNameEn("Mobile Phones");
        Activity all = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsAllClassifiedsActivity.class).putExtra("DATA", phones)));
        all.findViewById(R.id.llFavourite).performClick();
        AppStart.settle(all);
        assertEquals(java.util.Arrays.asList(1L), ads.favourites.get(user.id));
        android.widget.ImageView heart = all.findViewById(R.id.ivFavourite);
        assertEquals(R.drawable.heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theLandingTakesASearchAndItsHeartBeforeItsCategoriesArrive() throws Exception {
        Activity landing = AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class));
        landing.findViewById(R.id.llSearchIcon).performClick();
        android.widget.TextView search = landing.findViewById(R.id.actvSearch);
        search.setText("Galaxy");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        landing.findViewById(R.id.llFavourite).performClick();
        AppStart.settle(landing);
        assertFalse(landing.isFinishing());
        assertFalse(ads.favourites.containsKey(user.id));
    }

    private static void type(Activity screen, int layout, String text) {
        ((TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
    }

    /** Picks an image and fills the mobile phone form. */
    private static void fill(Activity form, String title, String price) {
        form.findViewById(R.id.rlUploadShopImage).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        type(form, R.id.tilEtCampaignTitle, title);
        type(form, R.id.tilEtDescription, "Boxed, one owner");
        type(form, R.id.tilEtAmount, price);
        type(form, R.id.tilEtCondition, "Used");
        type(form, R.id.tilEtModel, title);
        type(form, R.id.tilEtOS, "Android 14");
        type(form, R.id.tilEtRAM, "12GB");
        type(form, R.id.tilEtStorage, "256GB");
        ((android.widget.CompoundButton) form.findViewById(R.id.feeCheckBox)).setChecked(true);
    }

    /** Next on a filled form, confirmed. */
    private static Activity next(Activity form) {
        ((TextInputLayout) form.findViewById(R.id.tilEtCampaignTitle)).getEditText().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppStart.settle(form);
        form.findViewById(R.id.btnNext).performClick();
        AppStart.settle(form);
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("app_confirmation_popup");
        confirm.getDialog().findViewById(R.id.btnConfirm).performClick();
        return AppStart.settle(form);
    }

    /** The mobile phone form, opened from the landing screen's post button and the categories screen. */
    private static Activity phoneForm(Activity landing) {
        landing.findViewById(R.id.btnPostClassified).performClick();
        Activity categories = AppStart.settle(landing);
        assertTrue(String.valueOf(categories), categories instanceof ClassifiedsCategoriesActivity);
        laidOut(categories.getWindow().getDecorView(), R.id.rvPrivateCampaigns).getChildAt(0).findViewById(R.id.llBackground).performClick();
        return AppStart.settle(categories);
    }

    /** The password set up for the user, with the preferences and jobs that read the profile and saved cards. */
    private void secure(String password) throws Exception {
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", password).put("cardNumber", "411111******" + password).put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        AppStart.usePassword(user, password);
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .remove("freePostAvailable").remove(AppConstants.USER_BANK_ACCOUNTS)
                .remove(AppConstants.USER_CARD_DETAILS).commit();
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new app.jobs.ProfileJob());
        for (int i = 0; i < 200 && !(app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_CARD_DETAILS) && app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains("freePostAvailable")); i++) {
            Thread.sleep(50);
        }
    }

    /** Pays at the 3-D Secure page that the screen opened, which must ask for amount; returns the screen that follows. */
    private static Activity payAt3ds(Activity caller, Activity threeDs, String amount, String otp) throws Exception {
        assertTrue(String.valueOf(threeDs), threeDs instanceof ThreeDSWebViewActivity);
        WebView web = threeDs.findViewById(R.id.webView);
        String page = ManagePaymentMethodsActivityTest.http(shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(page, page.contains("Pay LKR " + amount));
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page), session = Pattern.compile("name=\"sessionId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find() && session.find());
        Matcher done = Pattern.compile("url=([^\"]+)\"").matcher(ManagePaymentMethodsActivityTest.http(action.group(1), "sessionId=" + session.group(1) + "&otp=" + otp));
        assertTrue(done.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done.group(1));
        AppStart.settle(threeDs);
        return AppStart.back(caller, threeDs);
    }

    @Test
    public void anAdIsPostedFromABulkPackageBoughtWithTheLinkedAccount() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 2323).put("state", "ACTIVE").put("accountNumber", "2300230023")
                .put("bankName", "City Bank").put("defaultStatus", 1).put("recordStatus", 1));
        ads.packages.clear();
        ads.addPackage(5, 400, "Five ads");
        AppStart.usePassword(user, "2323");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.USER_MOBILE_NUMBER, "0772000023")
                .remove(AppConstants.USER_BANK_ACCOUNTS).commit();
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        for (int i = 0; i < 200 && !app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_BANK_ACCOUNTS); i++) {
            Thread.sleep(50);
        }

        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        landing.findViewById(R.id.btnPostClassified).performClick();
        Activity categories = AppStart.settle(landing);
        assertTrue(String.valueOf(categories), categories instanceof ClassifiedsCategoriesActivity);
        laidOut(categories.getWindow().getDecorView(), R.id.rvPrivateCampaigns).getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity form = AppStart.settle(categories);
        assertTrue(String.valueOf(form), form instanceof ClassifiedsPostNewClassifiedMobilePhoneActivity);
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.proceed)));

        fill(form, "Pixel 7 Pro", "98000");
        type(form, R.id.tilEtCampaignTitle, "abc");
        ((TextInputLayout) form.findViewById(R.id.tilEtCampaignTitle)).getEditText().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppStart.settle(form);
        assertShows(form, app.getString(R.string.invalid_title));
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
        type(form, R.id.tilEtCampaignTitle, "Pixel 7 Pro");
        ((TextInputLayout) form.findViewById(R.id.tilEtCampaignTitle)).getEditText().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppStart.settle(form);
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        Activity payment = next(form);
        assertTrue(String.valueOf(payment), payment instanceof ClassifiedsPaymentActivity);
        assertShows(payment, "Pixel 7 Pro");

        // No postings left: a bulk package is bought from the linked account behind the password.
        payment.findViewById(R.id.rlAddNewAddress).performClick();
        Activity bulk = AppStart.settle(payment);
        assertTrue(String.valueOf(bulk), bulk instanceof ClassifiedsPurchaseBulkPackageActivity);
        laidOut(bulk.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(bulk, "Five ads");
        bulk.findViewById(R.id.btnCheckout).performClick();
        AppStart.settle(bulk);
        VoucherReloadActivityTest.enterPassword(bulk, "2323");
        assertTrue(bulk.isFinishing());
        JSONObject paid = user.transactions.get(0);
        assertEquals(-2010, paid.getInt("transactionType"));
        assertEquals("2300230023", paid.getString("mobileOrAccountNumber"));
        assertEquals(-40000, paid.getDouble("amountInPoints"), 0.001);
        AppStart.back(payment, bulk);

        // The ad is paid with one of the package's postings, its image uploaded.
        payment.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(payment);
        Activity result = VoucherReloadActivityTest.enterPassword(payment, "2323");
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        JSONObject ad = ads.listings.get(0);
        assertEquals("Pixel 7 Pro", ad.getString("title"));
        assertEquals(user.id, ad.getLong("userId"));
        assertEquals(98000, ad.getDouble("mobilePrice"), 0.001);
        assertEquals(1, ad.getJSONArray("images").length());
        assertTrue(ads.images.containsKey(ad.getJSONArray("images").getString(0)));
        assertEquals(4, ads.purchases.get(ads.purchases.size() - 1).getInt("noOfClassifieds"));

        // The result goes on to the user's own ads, where the new one waits for approval.
        assertShows(result, app.getString(R.string.classified_submitted_for_verification));
        result.findViewById(R.id.continueBtn).performClick();
        Activity mine = AppStart.settle(result);
        assertTrue(String.valueOf(mine), mine instanceof ClassifiedsLandingScreenActivity);
        RecyclerView groups = laidOut(mine.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        laidOut(groups.getChildAt(0), R.id.rvItems);
        assertShows(mine, "Pixel 7 Pro");
        assertShows(mine, app.getString(R.string.pending));
    }

    @Test
    public void theBulkPackagePickedIsPaidAfterTheNextPageHasLoaded() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 2424).put("state", "ACTIVE").put("accountNumber", "2400240024")
                .put("bankName", "City Bank").put("defaultStatus", 1).put("recordStatus", 1));
        ads.packages.clear();
        for (int i = 1; i <= 11; i++) ads.addPackage(i, 100 * i, "Pack " + i);
        AppStart.usePassword(user, "2424");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .remove(AppConstants.USER_BANK_ACCOUNTS).commit();
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        for (int i = 0; i < 200 && !app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_BANK_ACCOUNTS); i++) {
            Thread.sleep(50);
        }

        Activity bulk = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsPurchaseBulkPackageActivity.class)));
        RecyclerView list = laidOut(bulk.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        list.getChildAt(1).findViewById(R.id.llBackground).performClick(); // Pack 2, LKR 200
        list.scrollBy(0, 100000); // the next page, Pack 11, loads
        AppStart.settle(bulk);
        assertEquals(11, list.getAdapter().getItemCount());

        bulk.findViewById(R.id.btnCheckout).performClick();
        AppStart.settle(bulk);
        VoucherReloadActivityTest.enterPassword(bulk, "2424");
        JSONObject paid = user.transactions.get(0);
        assertEquals("2400240024", paid.getString("mobileOrAccountNumber"));
        assertEquals(-20000, paid.getDouble("amountInPoints"), 0.001);
    }

    @Test
    public void anAdIsPaidByTheSavedCardAtThe3dsPageOrPostedFreeFromTheForm() throws Exception {
        secure("2626");
        ads.purchases.clear();
        Activity form = phoneForm(AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class))));
        fill(form, "Nokia 3310", "9000");
        Activity payment = next(form);
        assertTrue(String.valueOf(payment), payment instanceof ClassifiedsPaymentActivity);

        // No postings: the default card pays the category's fee at the 3-D Secure page.
        payment.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(payment);
        Activity result = payAt3ds(payment, VoucherReloadActivityTest.enterPassword(payment, "2626"), "100.00", "262626");
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertEquals("Nokia 3310", ads.listings.get(0).getString("title"));
        JSONObject paid = user.transactions.get(0);
        assertEquals(-2008, paid.getInt("transactionType"));
        assertEquals(-10000, paid.getDouble("amountInPoints"), 0.001);

        // The profile's free post goes from the form itself behind the password, paying nothing.
        // The profile is read once the result screen is left, as its reply would route that screen.
        user.extra.put("freePostAvailable", true);
        result.findViewById(R.id.continueBtn).performClick();
        Activity landing = AppStart.settle(result);
        secure("2727");
        assertTrue(app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).getBoolean("freePostAvailable", false));
        int payments = user.transactions.size();
        form = phoneForm(AppStart.settle(landing));
        fill(form, "Nokia 105", "5000");
        next(form);
        result = VoucherReloadActivityTest.enterPassword(form, "2727");
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertEquals("Nokia 105", ads.listings.get(0).getString("title"));
        assertEquals(1, ads.listings.get(0).getJSONArray("images").length());
        assertFalse(user.extra.getBoolean("freePostAvailable"));
        assertEquals(payments, user.transactions.size());
    }

    /** Picks the item at position on the screen's spinner, laid out as it is shown. */
    private static void select(Activity screen, int spinner, int position) {
        ((android.widget.Spinner) screen.findViewById(spinner)).setSelection(position);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        AppStart.settle(screen);
    }

    @Test
    public void aVehicleIsPostedWithItsPickedFuelAndGearsAndAValidContactNumber() throws Exception {
        secure("2929");
        ads.purchases.clear();
        JSONObject bought = new JSONObject().put("id", 2929).put("userId", user.id).put("packageId", 1).put("noOfClassifieds", 3)
                .put("amount", 300).put("descriptionEn", "Three ads");
        ads.purchases.add(bought);
        // Spinners tell their listener of a selection at their next layout, as Android's do.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            postVehicle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertEquals(2, bought.getInt("noOfClassifieds"));
    }

    private void postVehicle() throws Exception {
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        landing.findViewById(R.id.btnPostClassified).performClick();
        Activity categories = AppStart.settle(landing);
        laidOut(categories.getWindow().getDecorView(), R.id.rvPrivateCampaigns).getChildAt(1).findViewById(R.id.llBackground).performClick();
        Activity form = AppStart.settle(categories);
        assertTrue(String.valueOf(form), form instanceof ClassifiedsPostNewClassifiedVehiclesActivity);
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.proceed)));

        form.findViewById(R.id.rlUploadShopImage).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        int[] fields = {R.id.tilEtCampaignTitle, R.id.tilEtDescription, R.id.tilEtAmount, R.id.tilEtCondition, R.id.tilEtModel,
                R.id.tilEtSubModel, R.id.tilEtYoM, R.id.tilEtStyle, R.id.tilEtTrackType, R.id.tilEtEngineCapacity,
                R.id.tilEtDistanceDriven, R.id.tilEtBrandName, R.id.tilEtType, R.id.tilEtMobileNumber};
        String[] values = {"Toyota Prius", "One owner", "6500000", "Used", "Prius", "S", "2015", "Hatchback", "2WD", "1800", "90000",
                "Toyota", "Car", "12345"};
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        ((android.widget.CompoundButton) form.findViewById(R.id.feeCheckBox)).setChecked(true);
        select(form, R.id.spinnerFuelTypes, 3);
        assertShows(form, app.getString(R.string.invalid_mobile_number));
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
        type(form, R.id.tilEtMobileNumber, "0772000029");
        select(form, R.id.spinnerTransmission, 1);
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());

        // One of the package's postings pays for it behind the password.
        Activity payment = next(form);
        assertTrue(String.valueOf(payment), payment instanceof ClassifiedsPaymentActivity);
        payment.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(payment);
        Activity result = VoucherReloadActivityTest.enterPassword(payment, "2929");
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        JSONObject ad = ads.listings.get(0);
        assertEquals("Toyota Prius", ad.getString("title"));
        assertEquals(app.getString(R.string.hybrid), ad.getString("vehicleFuelType"));
        assertEquals(app.getString(R.string.manual), ad.getString("vehicleTransmission"));
        assertEquals("Hatchback", ad.getString("vehicleStyle"));
        assertEquals("0772000029", ad.getString("contact").replace(" ", ""));
    }

    @Test
    public void aBabyProductAdIsKeptOnCancelAndUnlistedOnConfirm() throws Exception {
        ads.addCategory(4, "Baby Products", 100, 50);
        JSONObject cot = ads.addListing(user, new JSONObject().put("title", "Baby Cot"), 4).put("recordStatus", 2);
        Activity details = AppStart.settle(AppStart.start(new Intent(app, ClassifiedDetailsBabyProductsActivity.class)
                .putExtra("DATA", new app.model2.Classified().fromJson(cot)).putExtra("IS_MY_LISTING", true)));
        for (int button : new int[]{R.id.btnCancel, R.id.btnConfirm}) {
            details.findViewById(R.id.btnUnlist).performClick();
            AppStart.settle(details);
            DialogFragment confirm = (DialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("app_confirmation_popup");
            confirm.getDialog().findViewById(button).performClick();
            AppStart.settle(details);
            assertEquals(button == R.id.btnConfirm, cot.getBoolean("unlisted"));
        }
    }

    @Test
    public void anAdUnlistedWhileTheAppIsInTheBackgroundClosesItsScreenOnReturn() throws Exception {
        JSONObject phone = ads.addListing(user, new JSONObject().put("title", "Old Nokia").put("mobilePrice", 3000), 1).put("recordStatus", 2);
        ActivityController<ClassifiedDetailsActivity> details = Robolectric.buildActivity(ClassifiedDetailsActivity.class,
                new Intent(app, ClassifiedDetailsActivity.class).putExtra("DATA", new app.model2.Classified().fromJson(phone))
                        .putExtra("IS_MY_LISTING", true)).setup();
        details.get().findViewById(R.id.btnUnlist).performClick();
        AppStart.settle(details.get());
        DialogFragment confirm = (DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("app_confirmation_popup");
        JobManager jobs = com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager();
        jobs.stop();
        confirm.getDialog().findViewById(R.id.btnConfirm).performClick();
        details.pause().stop();
        jobs.start();
        AppStart.settle(details.get());
        details.restart().resume();
        assertTrue(phone.getBoolean("unlisted"));
        assertTrue(details.get().isFinishing());
    }

    @Test
    public void theUsersAdIsUnlistedAndAnExpiredOneExtendedFromTheLinkedAccount() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 2424).put("state", "ACTIVE").put("accountNumber", "2400240024")
                .put("bankName", "City Bank").put("defaultStatus", 1).put("recordStatus", 1));
        AppStart.usePassword(user, "2424");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .remove(AppConstants.USER_BANK_ACCOUNTS).commit();
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        for (int i = 0; i < 200 && !app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_BANK_ACCOUNTS); i++) {
            Thread.sleep(50);
        }
        JSONObject old = ads.addListing(user, new JSONObject().put("title", "Old iPhone").put("mobilePrice", 30000), 1)
                .put("recordStatus", 2).put("expiryDate", System.currentTimeMillis() - 1000);
        JSONObject car = ads.addListing(user, new JSONObject().put("title", "Old Car").put("vehiclePrice", 900000), 2).put("recordStatus", 2);

        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
        landing.findViewById(R.id.llRegistered).performClick();
        AppStart.settle(landing);

        // The car is unlisted once confirmed, and is gone from the user's ads.
        RecyclerView groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertShows(landing, "Old Car");
        laidOut(groups.getChildAt(0), R.id.rvItems).getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity carDetails = AppStart.settle(landing);
        assertTrue(String.valueOf(carDetails), carDetails instanceof ClassifiedDetailsVehicleActivity);
        carDetails.findViewById(R.id.btnUnlist).performClick();
        AppStart.settle(carDetails);
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) carDetails).getSupportFragmentManager().findFragmentByTag("app_confirmation_popup");
        confirm.getDialog().findViewById(R.id.btnConfirm).performClick();
        AppStart.settle(carDetails);
        assertTrue(car.getBoolean("unlisted"));
        AppStart.back(landing, carDetails);
        groups = laidOut(landing.getWindow().getDecorView(), R.id.rvPrivateCampaigns);
        assertFalse(AppStart.visibleTexts(landing).contains("Old Car"));

        // The expired phone is extended for a week, paid from the default linked account behind the password.
        assertShows(landing, app.getString(R.string.expired));
        laidOut(groups.getChildAt(0), R.id.rvItems).getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(landing);
        assertTrue(String.valueOf(details), details instanceof ClassifiedDetailsActivity);
        details.findViewById(R.id.btnExtend).performClick();
        Activity payment = AppStart.settle(details);
        assertTrue(String.valueOf(payment), payment instanceof ClassifiedsPaymentActivity);
        assertShows(payment, "LKR 50");
        payment.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(payment);
        Activity result = VoucherReloadActivityTest.enterPassword(payment, "2424");
        assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
        assertTrue(old.getLong("expiryDate") > System.currentTimeMillis());
        JSONObject paid = user.transactions.get(0);
        assertEquals(-2009, paid.getInt("transactionType"));
        assertEquals("2400240024", paid.getString("mobileOrAccountNumber"));
        assertEquals(-5000, paid.getDouble("amountInPoints"), 0.001);

        // The result goes on to the user's ads, where the phone is no longer expired.
        assertShows(result, app.getString(R.string.classified_extended_successfully));
        ads.addListing(user, new JSONObject().put("title", "Roof Rack").put("vehiclePrice", 15000), 2);
        result.findViewById(R.id.continueBtn).performClick();
        Activity mine = AppStart.settle(result);
        assertTrue(String.valueOf(mine), mine instanceof ClassifiedsMyClassifiedsActivity);
        laidOut(mine.getWindow().getDecorView(), R.id.rvDeals);
        AppStart.settle(mine); // the end of the short list asks for the next page
        assertShows(mine, "Old iPhone");
        assertShows(mine, app.getString(R.string.approved));
        assertShows(mine, "Roof Rack");
        assertFalse(AppStart.visibleTexts(mine).contains(app.getString(R.string.amount)));

        // Vehicles picked on that screen's category strip leave the phone out.
        pickCategory(mine, 2);
        laidOut(mine.getWindow().getDecorView(), R.id.rvDeals);
        assertShows(mine, "Roof Rack");
        assertFalse(AppStart.visibleTexts(mine).contains("Old iPhone"));
    }

    @Test
    public void theUsersAdsKeepTheirPickedCategoryWhenItIsMadeAFavourite() throws Exception {
        ads.addListing(user, new JSONObject().put("title", "Old iPhone").put("mobilePrice", 30000), 1).put("recordStatus", 2);
        ads.addListing(user, new JSONObject().put("title", "Roof Rack").put("vehiclePrice", 15000), 2).put("recordStatus", 2);
        Activity mine = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsMyClassifiedsActivity.class)));
        pickCategory(mine, 2);
        RecyclerView strip = mine.findViewById(R.id.rvCategories);
        strip.getChildAt(2).findViewById(R.id.llFavourite).performClick();
        AppStart.settle(mine);
        assertEquals(java.util.Arrays.asList(2L), ads.favourites.get(user.id));
        assertEquals(3, strip.getAdapter().getItemCount());
        laidOut(mine.getWindow().getDecorView(), R.id.rvDeals);
        assertShows(mine, "Roof Rack");
        assertFalse(AppStart.visibleTexts(mine).contains("Old iPhone"));
    }

    @Test
    public void theLandingNoticeLeadsToABulkPackageBoughtWithTheSavedCard() throws Exception {
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "2525").put("cardNumber", "411111******2525").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        AppStart.usePassword(user, "2525");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .remove(AppConstants.USER_BANK_ACCOUNTS)
                .remove(AppConstants.USER_CARD_DETAILS).commit();
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        for (int i = 0; i < 200 && !app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_CARD_DETAILS); i++) {
            Thread.sleep(50);
        }
        ads.packages.clear();
        ads.addPackage(10, 700, "Ten ads");
        ads.notice = new JSONObject().put("id", 1).put("messageEn", "Ten ads for LKR 700").put("type", 1);
        try {
            Activity landing = AppStart.settle(AppStart.start(new Intent(app, ClassifiedsLandingScreenActivity.class)));
            assertShows(landing, "Ten ads for LKR 700");
            landing.findViewById(R.id.tvCheckItOut).performClick();
            Activity bulk = AppStart.settle(landing);
            assertTrue(String.valueOf(bulk), bulk instanceof ClassifiedsPurchaseBulkPackageActivity);
            bulk.findViewById(R.id.btnCheckout).performClick();
            AppStart.settle(bulk);

            // The card pays at the 3-D Secure page of the session the stand-in opened for the package's price.
            Activity result = payAt3ds(bulk, VoucherReloadActivityTest.enterPassword(bulk, "2525"), "700.00", "252525");

            assertTrue(String.valueOf(result), result instanceof PaymentResultActivity);
            assertShows(result, "You bought a package of 10 classified postings for LKR 700");
            assertEquals(10, ads.purchases.get(0).getInt("noOfClassifieds"));
            assertEquals(user.id, ads.purchases.get(0).getLong("userId"));
            assertEquals(-70000, user.transactions.get(0).getDouble("amountInPoints"), 0.001);
            assertEquals(-2010, user.transactions.get(0).getInt("transactionType"));
        } finally {
            ads.notice = null;
        }
    }
}

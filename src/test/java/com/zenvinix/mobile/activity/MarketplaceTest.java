package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.jobs.CardListJob;
import app.jobs.RemoveCartItemJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marketplace: a seller opens a shop; a buyer browses, fills a cart and checks out. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = AppStart.backend();
        if (backend.pharmacy.cities.isEmpty() || !backend.pharmacy.cities.get(0).has("marketplace")) {
            backend.pharmacy.cities.add(0, new JSONObject().put("id", 31).put("name", "Kurunegala").put("marketplace", true));
        }
    }

    private static void type(Activity screen, int layout, String text) {
        EditText field = ((TextInputLayout) screen.findViewById(layout)).getEditText();
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void pick(Activity screen) {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The add-shop form filled as a seller would, the city picked from the suggestions. */
    private static void fillShopForm(Activity form, String name, String mobile) {
        type(form, R.id.tilEtCampaignTitle, name);
        type(form, R.id.tilEtDescription, "Fresh vegetables daily");
        type(form, R.id.tilEtCondition, "12 Main Street, Kurunegala");
        type(form, R.id.tilEtMobileNumber, mobile);
        type(form, R.id.tilEtEmail, "shop@example.com");
        type(form, R.id.tilEtNIC, "199012345678");
        type(form, R.id.tilEtAmount, "250");
        AutoCompleteTextView city = (AutoCompleteTextView) ((TextInputLayout) form.findViewById(R.id.tilEtBank)).getEditText();
        city.requestFocus();
        city.setText("Kuru");
        AppStart.settle(form);
        ListView suggestions = new ListView(form);
        suggestions.setAdapter(city.getAdapter());
        city.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        ((CheckBox) form.findViewById(R.id.feeCheckBox)).setChecked(true);
        form.findViewById(R.id.rlUploadSelfie).performClick();
        AppStart.settle(form);
        DialogFragment guide = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("loanImageGuideDialogFragment");
        guide.getDialog().findViewById(R.id.proceedBtn).performClick();
        pick(form);
        form.findViewById(R.id.rlUploadShopImage).performClick();
        pick(form);
        type(form, R.id.tilEtAmount, "250");
    }

    @Test
    public void aSellerOpensAShopFromTheLandingScreen() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240001");
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, MarketplaceLandingScreenActivity.class)));
        landing.findViewById(R.id.water_view).performClick();
        Activity shop = AppStart.settle(landing);
        assertTrue(shop instanceof MarketplaceSellerShopAndProductsActivity);
        assertTrue(shop.findViewById(R.id.btnAddShop).isShown());
        assertFalse(shop.findViewById(R.id.btnProducts).isShown());

        shop.findViewById(R.id.btnAddShop).performClick();
        Activity form = AppStart.settle(shop);
        assertTrue(form instanceof MarketplaceAddNewShopActivity);
        fillShopForm(form, "Green Grocers", "0771240001");
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        form.findViewById(R.id.btnNext).performClick();
        Activity result = AppStart.settle(form);

        assertTrue(result instanceof PaymentResultActivity);
        assertTrue(AppStart.visibleTexts(result).contains(app.getString(R.string.shop_details_submitted_successfully)));
        JSONObject stored = backend.marketplace.shops.get(seller.id);
        assertEquals("Green Grocers", stored.getString("name"));
        assertEquals("0771240001", stored.getString("phoneNumber"));
        assertEquals(31, stored.getInt("cityId"));
        assertEquals("09:00 AM - 09:00 PM", stored.getString("openingHours"));
        assertTrue(backend.pharmacy.images.containsKey(stored.getString("imageName")));
        assertTrue(backend.marketplace.registrationRequests.contains(seller.id));

        Activity again = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        assertTrue(AppStart.visibleTexts(again).contains("Green Grocers"));
        assertFalse(again.findViewById(R.id.btnAddShop).isShown());
        assertTrue(again.findViewById(R.id.btnProducts).isShown());
    }

    /** A shop of the seller's own, opened earlier, and a catalogue product to offer in it. */
    private JSONObject shopOf(BackendStub.User seller, String name) throws Exception {
        JSONObject shop = new JSONObject().put("id", seller.id * 10).put("name", name).put("description", "Daily")
                .put("address", "1 Lake Road").put("phoneNumber", seller.mobile).put("openingHours", "09:00 AM - 09:00 PM")
                .put("cityId", 31).put("recordStatus", 1);
        backend.marketplace.shops.put(seller.id, shop);
        if (backend.marketplace.catalogue.isEmpty()) {
            backend.marketplace.categories.add(new JSONObject().put("id", 61).put("nameEn", "Groceries").put("recordStatus", 1)
                    .put("subCategories", new JSONArray().put(new JSONObject().put("id", 62).put("nameEn", "Rice").put("recordStatus", 1))));
            backend.marketplace.catalogue.add(new JSONObject().put("id", 501).put("nameEn", "Red Rice 5kg").put("nameSi", "Red Rice 5kg")
                    .put("nameTa", "Red Rice 5kg").put("descriptionEn", "Country red rice").put("categoryEn", "Groceries")
                    .put("subCategoryId", 62).put("recordStatus", 1));
        }
        return shop;
    }

    private static RecyclerView.ViewHolder row(Activity screen, int list, int position) {
        RecyclerView rows = screen.findViewById(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aSellerAddsAProductToTheShopFromTheCatalogue() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240003");
        JSONObject shop = shopOf(seller, "Corner Store");
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        shopScreen.findViewById(R.id.btnProducts).performClick();
        Activity products = AppStart.settle(shopScreen);
        assertTrue(products instanceof MarketplaceSellerAddedProductsActivity);
        products.findViewById(R.id.btnProducts).performClick();
        Activity form = AppStart.settle(products);
        assertTrue(form instanceof MarketplaceAddNewProductActivity);

        form.findViewById(R.id.llBackground).performClick();
        Activity catalogue = AppStart.settle(form);
        row(catalogue, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        AppStart.back(form, catalogue);
        assertTrue(AppStart.visibleTexts(form).contains("Red Rice 5kg"));
        type(form, R.id.tilEtQty, "20");
        type(form, R.id.tilEtAmount, "450");
        ((CheckBox) form.findViewById(R.id.feeCheckBox)).setChecked(true);
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        form.findViewById(R.id.btnNext).performClick();
        Activity result = AppStart.settle(form);

        assertTrue(result instanceof PaymentResultActivity);
        JSONObject offered = backend.marketplace.products.get(backend.marketplace.products.size() - 1);
        assertEquals(shop.getLong("id"), offered.getJSONObject("marketplaceShop").getLong("id"));
        assertEquals(501, offered.getJSONObject("product").getLong("id"));
        assertEquals(20, offered.getInt("qty"));
        assertEquals(450, offered.getDouble("price"), 0.001);
        Activity listed = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerAddedProductsActivity.class).putExtra("DATA",
                new app.cart.MarketplaceShop().fromJson(shop))));
        assertTrue(AppStart.visibleTexts(listed).contains("Red Rice 5kg"));
    }

    @Test
    public void aSellerAddsAProductAtADecimalPrice() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240040");
        JSONObject shop = shopOf(seller, "Decimal Store");
        Activity form = AppStart.settle(AppStart.start(new Intent(app, MarketplaceAddNewProductActivity.class).putExtra("DATA",
                new app.cart.MarketplaceShop().fromJson(shop))));
        form.findViewById(R.id.llBackground).performClick();
        Activity catalogue = AppStart.settle(form);
        row(catalogue, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        AppStart.back(form, catalogue);
        type(form, R.id.tilEtQty, "5");
        type(form, R.id.tilEtAmount, "450.50");
        ((CheckBox) form.findViewById(R.id.feeCheckBox)).setChecked(true);
        form.findViewById(R.id.btnNext).performClick();

        assertTrue(AppStart.settle(form) instanceof PaymentResultActivity);
        JSONObject offered = backend.marketplace.products.get(backend.marketplace.products.size() - 1);
        assertEquals(shop.getLong("id"), offered.getJSONObject("marketplaceShop").getLong("id"));
        assertEquals(450.5, offered.getDouble("price"), 0.001);
    }

    /** A product the shop offers: qty available at price, delivered within hours. */
    private JSONObject offer(JSONObject shop, int qty, double price) throws Exception {
        JSONObject offered = new JSONObject().put("id", shop.getLong("id") + 1).put("uniqueId", "MP" + shop.getLong("id"))
                .put("product", backend.marketplace.catalogue.get(0)).put("marketplaceShop", shop).put("qty", qty)
                .put("price", price).put("estimatedDeliveryTimeInHours", 1).put("recordStatus", 1);
        backend.marketplace.products.add(offered);
        return offered;
    }

    @Test
    public void aBuyerBrowsesTheCategoriesAndASubcategorysProducts() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240011"), "Valley Foods");
        backend.marketplace.categories.get(0).getJSONArray("subCategories").put(new JSONObject().put("id", 63).put("nameEn", "Sweets"));
        JSONObject jaggery = new JSONObject().put("id", 502).put("nameEn", "Kithul Jaggery").put("subCategoryId", 63).put("recordStatus", 1);
        offer(shop, 7, 520).put("product", jaggery);
        backend.signIn(app, "0771240012");
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, MarketplaceLandingScreenActivity.class)));
        landing.findViewById(R.id.elect_view).performClick();
        Activity categories = AppStart.settle(landing);
        assertTrue(categories instanceof MarketPlaceActivity);
        assertTrue(AppStart.visibleTexts(categories).contains("Groceries"));
        assertFalse(categories.findViewById(R.id.llCharitiesBackground).isShown() || categories.findViewById(R.id.actvSearch).isShown());
        row(categories, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity subCategories = AppStart.settle(categories);
        assertTrue(subCategories instanceof MarketplaceSubCategoriesActivity);
        row(subCategories, R.id.rvPrivateCampaigns, 1);
        assertTrue(AppStart.visibleTexts(subCategories).containsAll(java.util.Arrays.asList("Rice", "Sweets")));

        Activity products = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerProductsForCategoryActivity.class)
                .putExtra("TYPE", 4).putExtra("SUB_CAT", new app.cart.CountrySection().fromJson(new JSONObject().put("id", 63).put("nameEn", "Sweets")))));
        // The app's default language, English, names the product.
        assertEquals("Kithul Jaggery", ((android.widget.TextView) row(products, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.tvTitle)).getText().toString());
        row(products, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(products);
        assertTrue(details instanceof MarketplaceConsumerProductDetailsActivity);
        assertTrue(AppStart.visibleTexts(details).contains("Valley Foods"));
        assertTrue(AppStart.visibleTexts(details).contains(app.getString(R.string.lkr) + " 520.00"));
    }

    @Test
    public void aBuyerPutsAShopsProductInTheCart() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240004"), "Hill Market").put("deliveryFee", 150);
        offer(shop, 5, 450);
        BackendStub.User buyer = backend.signIn(app, "0771240005");
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerShopAndProductsActivity.class)
                .putExtra("DATA3", new app.cart.MarketplaceShop().fromJson(shop))));
        row(shopScreen, R.id.rvPrivateCampaigns, 0);
        row(shopScreen, R.id.rvProduct, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(shopScreen);
        assertTrue(details instanceof MarketplaceConsumerProductDetailsActivity);
        details.findViewById(R.id.llAdd).performClick();
        details.findViewById(R.id.llAdd).performClick();
        details.findViewById(R.id.btnAddToCart).performClick();
        AppStart.settle(details);
        assertTrue(details.isFinishing());
        assertEquals(3, backend.marketplace.carts.get(buyer.id).getJSONArray("items").getJSONObject(0).getInt("qty"));

        AppStart.back(shopScreen, details);
        shopScreen.findViewById(R.id.rlCart).performClick();
        Activity cart = AppStart.settle(shopScreen);
        assertTrue(cart instanceof MarketplaceConsumerCartActivity);
        assertTrue(AppStart.visibleTexts(cart).contains("Red Rice 5kg"));
        assertTrue(AppStart.visibleTexts(cart).contains(app.getString(R.string.lkr) + " 1350.00"));
        assertTrue(AppStart.visibleTexts(cart).contains(app.getString(R.string.lkr) + " 150.00"));
        assertFalse(cart.findViewById(R.id.btnAccountAlertConfirm).isShown());

        row(cart, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llRemoveFromCart).performClick();
        assertTrue(AppStart.visibleTexts(cart).containsAll(java.util.Arrays.asList(app.getString(R.string.remove), app.getString(R.string.cancel))));
        cart.findViewById(R.id.btnAccountAlertConfirm).performClick();
        AppStart.settle(cart);
        assertEquals(0, backend.marketplace.carts.get(buyer.id).getJSONArray("items").length());
        assertFalse(cart.findViewById(R.id.btnAccountAlertConfirm).isShown());
        assertFalse(cart.findViewById(R.id.tvFee).isShown());
    }

    @Test
    public void twoItemsTakenOutOfTheCartBeforeEitherRemovalRunsAreBothRemoved() throws Exception {
        JSONObject offered = offer(shopOf(backend.addUser("0771240016"), "Twin Shop"), 5, 100);
        BackendStub.User buyer = backend.signIn(app, "0771240017");
        backend.marketplace.carts.put(buyer.id, new JSONObject().put("id", 9501).put("items", new JSONArray()
                .put(new JSONObject().put("id", 9502).put("shopProductId", offered.getLong("id")).put("qty", 1))
                .put(new JSONObject().put("id", 9503).put("shopProductId", offered.getLong("id")).put("qty", 2))));
        Activity cart = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerCartActivity.class)));
        // Both removals are queued before either runs, as when the buyer is offline.
        RemoveCartItemJob first = new RemoveCartItemJob(9502), second = new RemoveCartItemJob(9503);
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(first);
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(second);
        AppStart.settle(cart);

        assertEquals(0, backend.marketplace.carts.get(buyer.id).getJSONArray("items").length());
    }

    @Test
    public void theChosenQuantityStopsAtTheShopsStock() throws Exception {
        JSONObject offered = offer(shopOf(backend.addUser("0771240025"), "Stock Shop"), 2, 300);
        BackendStub.User buyer = backend.signIn(app, "0771240026");
        Activity details = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerProductDetailsActivity.class)
                .putExtra("DATA", new app.cart.MarketplaceProduct().fromJson(offered))));
        for (int i = 0; i < 3; i++) {
            details.findViewById(R.id.llAdd).performClick();
        }
        assertEquals("2", ((android.widget.TextView) details.findViewById(R.id.tvSelectedQty)).getText().toString());
        details.findViewById(R.id.btnAddToCart).performClick();
        AppStart.settle(details);
        assertEquals(2, backend.marketplace.carts.get(buyer.id).getJSONArray("items").getJSONObject(0).getInt("qty"));
    }

    @Test
    public void anotherShopsProductReplacesTheCartOnlyOnceTheBuyerClearsIt() throws Exception {
        JSONObject first = shopOf(backend.addUser("0771240013"), "First Shop"), second = shopOf(backend.addUser("0771240014"), "Second Shop");
        JSONObject held = offer(first, 5, 100), wanted = offer(second, 5, 200);
        BackendStub.User buyer = backend.signIn(app, "0771240015");
        backend.marketplace.carts.put(buyer.id, new JSONObject().put("id", 9301).put("items", new JSONArray()
                .put(new JSONObject().put("id", 9302).put("shopProductId", held.getLong("id")).put("qty", 1))));
        Activity details = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerProductDetailsActivity.class)
                .putExtra("DATA", new app.cart.MarketplaceProduct().fromJson(wanted))));
        details.findViewById(R.id.btnAddToCart).performClick();
        AppStart.settle(details);
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your cart holds another shop's products."));
        assertFalse(details.isFinishing());
        assertEquals(held.getLong("id"), backend.marketplace.carts.get(buyer.id).getJSONArray("items").getJSONObject(0).getLong("shopProductId"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(details);
        assertTrue(details.isFinishing());
        JSONArray items = backend.marketplace.carts.get(buyer.id).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(wanted.getLong("id"), items.getJSONObject(0).getLong("shopProductId"));
    }

    @Test
    public void aBuyerChecksOutTheCartByCardToANewAddress() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240006"), "Lake Stores").put("deliveryFee", 150);
        JSONObject offered = offer(shop, 5, 450);
        BackendStub.User buyer = backend.signIn(app, "0771240007");
        AppStart.usePassword(buyer, "1234");
        buyer.cards.add(new JSONObject().put("id", "88").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        backend.marketplace.carts.put(buyer.id, new JSONObject().put("id", 9007).put("items", new JSONArray()
                .put(new JSONObject().put("id", 9008).put("shopProductId", offered.getLong("id")).put("qty", 2))));
        Activity cart = AppStart.start(new Intent(app, MarketplaceConsumerCartActivity.class));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        AppStart.settle(cart);
        cart = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerCartActivity.class)));

        cart.findViewById(R.id.rlAddNewAddress).performClick();
        Activity shipping = AppStart.settle(cart);
        assertEquals("Name", String.valueOf(((TextInputLayout) shipping.findViewById(R.id.tilEtCampaignTitle)).getHint()));
        assertEquals("Address", String.valueOf(((TextInputLayout) shipping.findViewById(R.id.tilEtCondition)).getHint()));
        type(shipping, R.id.tilEtCampaignTitle, "Nimal Perera");
        type(shipping, R.id.tilEtCondition, "45 Temple Road, Kandy");
        type(shipping, R.id.tilEtMobileNumber, "0771240007");
        ((CheckBox) shipping.findViewById(R.id.feeCheckBox)).setChecked(true);
        shipping.findViewById(R.id.btnNext).performClick();
        AppStart.settle(shipping);
        assertTrue(shipping.isFinishing());
        AppStart.back(cart, shipping);
        assertTrue(AppStart.visibleTexts(cart).contains("45 Temple Road, Kandy"));

        assertEquals(app.getString(R.string.pay), ((android.widget.TextView) cart.findViewById(R.id.btnAddShop)).getText().toString());
        cart.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(cart);
        DialogFragment password = (DialogFragment) ((FragmentActivity) cart).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity threeDs = AppStart.settle(cart);
        assertTrue(threeDs instanceof ThreeDSWebViewActivity);
        WebView web = threeDs.findViewById(R.id.webView);
        String page = ManagePaymentMethodsActivityTest.http(shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(page, page.contains("Pay LKR 1050.00"));
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page), session = Pattern.compile("name=\"sessionId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find() && session.find());
        Matcher done = Pattern.compile("url=([^\"]+)\"").matcher(ManagePaymentMethodsActivityTest.http(action.group(1), "sessionId=" + session.group(1) + "&otp=123456"));
        assertTrue(done.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done.group(1));
        AppStart.settle(threeDs);
        Activity result = AppStart.back(cart, threeDs);

        assertTrue(result instanceof PaymentResultActivity);
        JSONObject order = backend.marketplace.orders.get(0);
        assertEquals(buyer.id, order.getLong("buyerId"));
        assertEquals(shop.getLong("id"), order.getLong("shopId"));
        assertEquals("45 Temple Road, Kandy", order.getJSONObject("cart").getJSONObject("deliveryAddress").getString("address"));
        assertEquals(3, offered.getInt("qty"));
        assertEquals(90000, buyer.transactions.get(0).getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(15000, buyer.transactions.get(0).getDouble("convenienceFeeAmountInPoints"), 0.001);
        assertFalse(backend.marketplace.carts.containsKey(buyer.id));
    }

    /** An order of two of the offered product, paid, as the checkout leaves it; items at the shop's status. */
    private JSONObject placeOrder(JSONObject shop, JSONObject offered, long buyerId, long cartId, int itemStatus) throws Exception {
        JSONObject order = new JSONObject().put("shopId", shop.getLong("id")).put("buyerId", buyerId).put("shopDetails", shop)
                .put("orderCancelRemainingTime", 0)
                .put("cart", new JSONObject().put("id", cartId).put("orderId", "PM" + cartId).put("totalAmount", 600).put("deliveryFee", 0)
                        .put("deliveryTimeInHours", 1).put("recordStatus", itemStatus == 2 ? 3 : 2).put("shopStatus", itemStatus).put("buyerStatus", 2))
                .put("items", new JSONArray().put(new JSONObject().put("id", cartId + 1).put("qty", 2).put("shopProduct", offered)
                        .put("unitPrice", 300).put("totalPrice", 600).put("deliverInHours", 1).put("checkedOut", true)
                        .put("shopRecordStatus", itemStatus).put("buyerRecordStatus", 0).put("cart", new JSONObject().put("id", cartId))));
        backend.marketplace.orders.add(0, order);
        return order;
    }

    @Test
    public void aBuyerConfirmsADispatchedOrderDelivered() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240009"), "River Shop");
        BackendStub.User buyer = backend.signIn(app, "0771240010");
        JSONObject order = placeOrder(shop, offer(shop, 4, 300), buyer.id, 9201, 2);
        order.getJSONObject("cart").put("deliveryTimeInHours", 24);
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        row(orders, R.id.rvOngoing, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity ongoing = AppStart.settle(orders);
        assertTrue(ongoing instanceof MarketplaceConsumerOngoingOrderActivity);
        assertTrue(AppStart.visibleTexts(ongoing).contains(app.getString(R.string.order_dispatched)));
        assertTrue(AppStart.visibleTexts(ongoing).contains(CryptoUtils.formatDeliveryTime(24)));
        assertTrue(ongoing.findViewById(R.id.btnDelivered).isShown());
        assertFalse(ongoing.findViewById(R.id.btnContinue).isShown() || ongoing.findViewById(R.id.btnCancel).isShown()
                || ongoing.findViewById(R.id.btnAddMoreItems).isShown());
        assertFalse(row(ongoing, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivAccept).isShown());

        ((CheckBox) ongoing.findViewById(R.id.checkBox)).setChecked(true);
        ongoing.findViewById(R.id.btnDelivered).performClick();
        Activity result = AppStart.settle(ongoing);

        assertTrue(result instanceof PaymentResultActivity);
        assertEquals(4, order.getJSONObject("cart").getInt("recordStatus"));
        assertEquals(3, order.getJSONArray("items").getJSONObject(0).getInt("buyerRecordStatus"));

        backend.signIn(app, "0771240009");
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        assertFalse(AppStart.visibleTexts(shopScreen).contains("Order Id: #PM9201"));
        shopScreen.findViewById(R.id.btnPastOrders).performClick();
        Activity past = AppStart.settle(shopScreen);
        assertTrue(past instanceof MarketplaceSellerPastOrdersActivity);
        assertTrue(AppStart.visibleTexts(past).contains("Order Id: #PM9201"));
    }

    @Test
    public void aBuyerFavouritesAnOrderedProductFindsItAmongTheFavouritesAndUnmarksIt() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240016"), "Palm Stores");
        JSONObject offered = offer(shop, 4, 300);
        BackendStub.User buyer = backend.signIn(app, "0771240017");
        placeOrder(shop, offered, buyer.id, 9401, 0);
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        row(orders, R.id.rvOngoing, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity ongoing = AppStart.settle(orders);
        row(ongoing, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llUpdateFavourite).performClick();
        AppStart.settle(ongoing);
        assertEquals(java.util.Arrays.asList(offered.getLong("id")), backend.marketplace.favourites.get(buyer.id));
        android.widget.ImageView heart = row(ongoing, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivHeart);
        assertEquals(R.drawable.heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());

        Activity favourites = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerProductsForCategoryActivity.class)
                .putExtra("TYPE", 3).putExtra("SUB_CAT", new app.cart.CountrySection().fromJson(new JSONObject().put("id", 62)))));
        row(favourites, R.id.rvPrivateCampaigns, 0);
        assertTrue(AppStart.visibleTexts(favourites).contains("Palm Stores"));

        row(ongoing, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llUpdateFavourite).performClick();
        AppStart.settle(ongoing);
        assertTrue(backend.marketplace.favourites.get(buyer.id).isEmpty());
        heart = row(ongoing, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivHeart);
        assertEquals(R.drawable.heart_no_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSellerAcceptsAndDispatchesAnOrder() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240008");
        JSONObject shop = shopOf(seller, "Town Mart");
        JSONObject offered = offer(shop, 4, 300);
        placeOrder(shop, offered, backend.addUser("0771240024").id, 9101, 0);
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        row(shopScreen, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity order = AppStart.settle(shopScreen);
        assertTrue(order instanceof MarketplaceSellerOngoingOrderActivity);
        assertTrue(AppStart.visibleTexts(order).contains(app.getString(R.string.pending)));
        assertTrue(row(order, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivAccept).isShown());

        row(order, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivAccept).performClick();
        AppStart.settle(order);
        assertTrue(AppStart.visibleTexts(order).contains(app.getString(R.string.ready)));
        assertFalse(row(order, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivReject).isShown());
        assertFalse(row(order, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.checkBox).isShown());
        assertTrue(order.findViewById(R.id.btnDeliver).isShown());

        // the buyer reads the accepted order as awaiting dispatch, in the list and on the order's screen
        backend.signIn(app, "0771240024");
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        assertTrue(AppStart.visibleTexts(orders).contains(app.getString(R.string.awaiting_dispatch)));
        row(orders, R.id.rvOngoing, 0).itemView.findViewById(R.id.llBackground).performClick();
        assertTrue(AppStart.visibleTexts(AppStart.settle(orders)).contains(app.getString(R.string.awaiting_dispatch)));
        backend.signIn(app, "0771240008");
        shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        row(shopScreen, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        order = AppStart.settle(shopScreen);
        assertTrue(order.findViewById(R.id.btnDeliver).isShown());
        order.findViewById(R.id.btnDeliver).performClick();
        AppStart.settle(order);

        JSONObject stored = backend.marketplace.orders.get(0);
        assertEquals(2, stored.getJSONArray("items").getJSONObject(0).getInt("shopRecordStatus"));
        assertTrue(AppStart.visibleTexts(order).contains(app.getString(R.string.order_dispatched)));
    }

    @Test
    public void aSellerChangesAnOrdersDeliveryTime() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240018");
        JSONObject shop = shopOf(seller, "Bay Traders");
        JSONObject stored = placeOrder(shop, offer(shop, 4, 300), 1, 9501, 0);
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        row(shopScreen, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity order = AppStart.settle(shopScreen);
        order.findViewById(R.id.llUpdateTime).performClick();
        Activity details = AppStart.settle(order);
        assertTrue(details instanceof MarketplaceSellerOrderProductDetailsActivity);
        assertFalse(details.findViewById(R.id.llAdd).isShown());
        ((android.widget.Spinner) details.findViewById(R.id.spinnerDeliveringTime)).setSelection(2);
        AppStart.settle(details);
        details.findViewById(R.id.btnAddToCart).performClick();
        AppStart.settle(details);
        assertTrue(details.isFinishing());
        AppStart.back(order, details);

        int hours = CryptoUtils.getDeliveringTimes().get(2).getInt("hours");
        assertEquals(hours, stored.getJSONObject("cart").getInt("deliveryTimeInHours"));
        assertTrue(AppStart.visibleTexts(order).contains(app.getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(hours)));
    }

    /** The seller's screen of the order, where the first item is rejected as out of stock. */
    private void rejectFirstItem() {
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        row(shopScreen, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity order = AppStart.settle(shopScreen);
        row(order, R.id.rvPrivateCampaigns, 0).itemView.findViewById(R.id.ivReject).performClick();
        AppStart.settle(order);
        assertTrue(AppStart.visibleTexts(order).contains(app.getString(R.string.no_stock)));
    }

    /** The buyer's ongoing order opened from My Orders, updated by the shop, with its countdown and answers. */
    private Activity openUpdatedOrder() {
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        assertTrue(AppStart.visibleTexts(orders).contains(app.getString(R.string.item_status_updated)));
        row(orders, R.id.rvOngoing, 0).itemView.findViewById(R.id.llBackground).performClick();
        Activity ongoing = AppStart.settle(orders);
        assertTrue(AppStart.visibleTexts(ongoing).contains(app.getString(R.string.item_status_updated)));
        String countdown = String.format(app.getString(R.string.order_will_be_cancelled_in_text), "");
        assertTrue(AppStart.visibleTexts(ongoing).stream().anyMatch(t -> t.matches(Pattern.quote(countdown) + "(09:5\\d|10:00)")));
        assertTrue(ongoing.findViewById(R.id.btnContinue).isShown() && ongoing.findViewById(R.id.btnCancel).isShown());
        assertFalse(ongoing.findViewById(R.id.btnDelivered).isShown());
        return ongoing;
    }

    @Test
    public void aSellersOutOfStockAnswerReachesTheBuyerWhoContinuesWithTheRest() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240020");
        JSONObject shop = shopOf(seller, "Hill Grocers");
        BackendStub.User buyer = backend.addUser("0771240021");
        JSONObject stored = placeOrder(shop, offer(shop, 4, 300), buyer.id, 9601, 0);
        stored.getJSONArray("items").put(new JSONObject(stored.getJSONArray("items").getJSONObject(0).toString())
                .put("id", 9603).put("qty", 1).put("totalPrice", 300).put("shopRecordStatus", 3));
        stored.getJSONObject("cart").put("totalAmount", 900);
        rejectFirstItem();
        assertEquals(6, stored.getJSONObject("cart").getInt("shopStatus"));

        backend.signIn(app, "0771240021");
        Activity ongoing = openUpdatedOrder();
        ongoing.findViewById(R.id.btnContinue).performClick();
        AppStart.settle(ongoing);

        assertTrue(ongoing.isFinishing());
        assertEquals(1, stored.getJSONArray("items").length());
        assertEquals(9603, stored.getJSONArray("items").getJSONObject(0).getLong("id"));
        assertEquals(300, stored.getJSONObject("cart").getDouble("totalAmount"), 0.001);
        assertEquals(3, stored.getJSONObject("cart").getInt("shopStatus"));
        assertEquals(60000, buyer.refundedMoney, 0.001);
    }

    @Test
    public void aBuyerCancelsAnOrderTheShopUpdatedAndIsRefunded() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240022");
        JSONObject shop = shopOf(seller, "Sea Stores");
        JSONObject offered = offer(shop, 4, 300);
        BackendStub.User buyer = backend.addUser("0771240023");
        JSONObject stored = placeOrder(shop, offered, buyer.id, 9701, 0);
        JSONObject paid = new JSONObject().put("id", 9700).put("reference", "PM9701").put("amountInPoints", 60000).put("recordStatus", 2);
        buyer.transactions.add(0, paid);
        rejectFirstItem();

        backend.signIn(app, "0771240023");
        Activity ongoing = openUpdatedOrder();
        ongoing.findViewById(R.id.btnCancel).performClick();
        AppStart.settle(ongoing);

        assertTrue(ongoing.isFinishing());
        assertEquals(6, stored.getJSONObject("cart").getInt("recordStatus"));
        assertEquals(6, offered.getInt("qty"));
        assertEquals(3, paid.getInt("recordStatus"));
        assertEquals(60000, buyer.refundedMoney, 0.001);
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        row(orders, R.id.rvPastOrders, 0);
        assertTrue(AppStart.visibleTexts(orders).contains(app.getString(R.string.order_cancelled)));
    }

    @Test
    public void anOrderThatRanOutWhileTheBuyerAddedItemsShowsCancelledOnReturn() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240037");
        JSONObject shop = shopOf(seller, "Late Stores");
        JSONObject stored = placeOrder(shop, offer(shop, 4, 300), backend.addUser("0771240038").id, 9841, 0);
        rejectFirstItem();

        backend.signIn(app, "0771240038");
        Activity ongoing = openUpdatedOrder();
        ongoing.findViewById(R.id.btnAddMoreItems).performClick();
        Activity cart = AppStart.settle(ongoing);
        assertTrue(cart instanceof MarketplaceConsumerCartActivity);
        // The time to answer runs out while the buyer is in the cart.
        stored.put("answerBy", System.currentTimeMillis() - 1);
        cart.onBackPressed();
        AppStart.back(ongoing, cart);

        assertTrue(AppStart.visibleTexts(ongoing).contains(app.getString(R.string.order_cancelled)));
        assertFalse(ongoing.findViewById(R.id.btnContinue).isShown() || ongoing.findViewById(R.id.btnCancel).isShown());
    }

    @Test
    public void aShortShopNameShowsTheCodesMessageAndKeepsNextOff() throws Exception {
        backend.signIn(app, "0771240002");
        Activity form = AppStart.settle(AppStart.start(new Intent(app, MarketplaceAddNewShopActivity.class)));
        fillShopForm(form, "Shp", "0771240002");

        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
        assertTrue(AppStart.visibleTexts(form).contains(app.getString(R.string.invalid_campaign_title)));
    }

    @Test
    public void aShortMobileNumberOnTheShippingFormShowsTheCodesMessageAndKeepsNextOff() throws Exception {
        backend.signIn(app, "0771240019");
        Activity shipping = AppStart.settle(AppStart.start(new Intent(app, MarketplaceAddShippingDetailsActivity.class)));
        type(shipping, R.id.tilEtCampaignTitle, "Nimal Perera");
        type(shipping, R.id.tilEtCondition, "45 Temple Road, Kandy");
        type(shipping, R.id.tilEtMobileNumber, "07747");
        ((CheckBox) shipping.findViewById(R.id.feeCheckBox)).setChecked(true);

        assertFalse(shipping.findViewById(R.id.btnNext).isEnabled());
        assertTrue(AppStart.visibleTexts(shipping).contains(app.getString(R.string.invalid_mobile_number)));
    }

    @Test
    public void theCategoryListAsksForItsNextPageAtTheBottom() throws Exception {
        backend.signIn(app, "0771240027");
        java.util.List<JSONObject> added = new java.util.ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            added.add(new JSONObject().put("id", 7000 + i).put("nameEn", String.format("Paged %02d", i)).put("recordStatus", 1));
        }
        backend.marketplace.categories.addAll(added);
        try {
            Activity categories = AppStart.settle(AppStart.start(new Intent(app, MarketPlaceActivity.class)));
            categories.findViewById(R.id.llSearchIcon).performClick();
            AutoCompleteTextView search = categories.findViewById(R.id.actvSearch);
            search.setText("Paged");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppStart.settle(categories);
            RecyclerView rows = (RecyclerView) row(categories, R.id.rvPrivateCampaigns, 0).itemView.getParent();
            rows.scrollBy(0, 100000);
            AppStart.settle(categories);

            assertEquals(11, rows.getAdapter().getItemCount());
        } finally {
            backend.marketplace.categories.removeAll(added);
        }
    }

    @Test
    public void theSubcategoryListKeepsItsFirstPageWhenTheNextOneArrives() throws Exception {
        backend.signIn(app, "0771240035");
        JSONArray subs = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            subs.put(new JSONObject().put("id", 7200 + i).put("nameEn", String.format("Sub %02d", i)).put("recordStatus", 1));
        }
        JSONObject category = new JSONObject().put("id", 7200).put("nameEn", "Paged Subs").put("recordStatus", 1).put("subCategories", subs);
        backend.marketplace.categories.add(category);
        try {
            Activity subCategories = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSubCategoriesActivity.class)
                    .putExtra("DATA", new app.cart.IndexItem().fromJson(category))));
            RecyclerView rows = subCategories.findViewById(R.id.rvPrivateCampaigns);
            row(subCategories, R.id.rvPrivateCampaigns, 0);
            rows.scrollBy(0, 100000);
            AppStart.settle(subCategories);

            assertEquals(12, rows.getAdapter().getItemCount());
        } finally {
            backend.marketplace.categories.remove(category);
        }
    }

    @Test
    public void aBuyerWithNoSavedCardCannotPressPay() throws Exception {
        JSONObject offered = offer(shopOf(backend.addUser("0771240028"), "Card Shop"), 5, 100);
        BackendStub.User buyer = backend.signIn(app, "0771240029");
        backend.marketplace.carts.put(buyer.id, new JSONObject().put("id", 9901).put("items", new JSONArray()
                .put(new JSONObject().put("id", 9902).put("shopProductId", offered.getLong("id")).put("qty", 1))));
        Activity cart = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerCartActivity.class)));

        assertTrue(AppStart.visibleTexts(cart).contains("Red Rice 5kg"));
        assertFalse(cart.findViewById(R.id.btnAddShop).isEnabled());
    }

    @Test
    public void aBuyerSearchesTheOngoingOrders() throws Exception {
        JSONObject first = shopOf(backend.addUser("0771240030"), "North Stores"), second = shopOf(backend.addUser("0771240031"), "South Stores");
        BackendStub.User buyer = backend.signIn(app, "0771240032");
        placeOrder(first, offer(first, 4, 300), buyer.id, 9801, 0);
        placeOrder(second, offer(second, 4, 300), buyer.id, 9811, 0);
        Activity orders = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerMyOrdersActivity.class)));
        orders.findViewById(R.id.llSearchIcon).performClick();
        AutoCompleteTextView search = orders.findViewById(R.id.actvSearch);
        search.setText("South");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle(orders);
        row(orders, R.id.rvOngoing, 0);

        String id = app.getString(R.string.order_id_colon) + " #PM";
        assertTrue(AppStart.visibleTexts(orders).contains(id + "9811"));
        assertFalse(AppStart.visibleTexts(orders).contains(id + "9801"));
    }

    @Test
    public void aSellerSearchesTheShopsOrders() throws Exception {
        BackendStub.User seller = backend.signIn(app, "0771240036");
        JSONObject shop = shopOf(seller, "Search Mart");
        JSONObject offered = offer(shop, 8, 300);
        placeOrder(shop, offered, 1, 9821, 0);
        placeOrder(shop, offered, 1, 9831, 0);
        Activity shopScreen = AppStart.settle(AppStart.start(new Intent(app, MarketplaceSellerShopAndProductsActivity.class)));
        shopScreen.findViewById(R.id.llSearchIcon).performClick();
        AutoCompleteTextView search = shopScreen.findViewById(R.id.actvSearch);
        search.setText("9831");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle(shopScreen);
        row(shopScreen, R.id.rvPrivateCampaigns, 0);

        assertTrue(AppStart.visibleTexts(shopScreen).contains("Order Id: #PM9831"));
        assertFalse(AppStart.visibleTexts(shopScreen).contains("Order Id: #PM9821"));
    }

    @Test
    public void aBuyerSharesAProductWithItsShopsLink() throws Exception {
        JSONObject shop = shopOf(backend.addUser("0771240033"), "Share Shop");
        JSONObject offered = offer(shop, 3, 250);
        backend.signIn(app, "0771240034");
        Activity details = AppStart.settle(AppStart.start(new Intent(app, MarketplaceConsumerProductDetailsActivity.class)
                .putExtra("DATA", new app.cart.MarketplaceProduct().fromJson(offered))));
        details.findViewById(R.id.btnShare).performClick();

        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConstants.BRANCH_MARKETPLACE_BASE_URL
                + shop.getLong("id") + "?q=" + offered.getString("uniqueId")));
    }
}

package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendStub;

import static com.zenvinix.mobile.activity.ManagePaymentMethodsActivityTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-card form opened from the drawer's manage-cards screen, verified on the 3-D Secure page. */
@RunWith(RobolectricTestRunner.class)
public class AddCargillsCardActivityTest {

    static void type(Activity form, int layoutId, String text) {
        EditText edit = ((TextInputLayout) form.findViewById(layoutId)).getEditText();
        edit.requestFocus();
        edit.setText(text);
    }

    /** Opens the form from the manage-cards screen and fills it. */
    static Activity fill(Application app, String name, String number) {
        return fill(AppStart.settle(AppStart.start(new Intent(app, ManageCardsActivity.class))), R.id.add_card_view, name, number);
    }

    /** Opens the form with the screen's add button and fills it field by field as a user does; the card check answers meanwhile. */
    static Activity fill(Activity opener, int addButton, String name, String number) {
        opener.findViewById(addButton).performClick();
        Activity form = AppStart.settle(opener);
        assertTrue(form instanceof AddCargillsCardActivity);
        type(form, R.id.tilEtName, name);
        type(form, R.id.tilEtCardNumber, number);
        type(form, R.id.tilEtExp, YearMonth.now().plusYears(3).format(DateTimeFormatter.ofPattern("MM/yy")));
        type(form, R.id.tilEtCVV, "123");
        AppStart.settle(form);
        form.findViewById(R.id.checkbox4).performClick();
        return form;
    }

    /** Submits the form and plays the web view's browser on the 3-D Secure page; back on the form. */
    static Activity submitAndVerify(Activity form) throws Exception {
        form.findViewById(R.id.submitButton).performClick();
        Activity threeDs = AppStart.settle(form);
        assertTrue(threeDs instanceof ThreeDSWebViewActivity);
        WebView web = threeDs.findViewById(R.id.webView);
        String page = http(shadowOf(web).getLastLoadedUrl(), null);
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher session = Pattern.compile("name=\"sessionId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && session.find());
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(http(action.group(1), "sessionId=" + session.group(1)));
        assertTrue(next.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
        return AppStart.back(form, threeDs);
    }

    @Test
    public void aCardIsAddedThroughItsThreeDSecurePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771231302");
        Activity cards = AppStart.settle(AppStart.start(new Intent(app, ManageCardsActivity.class)));
        Activity form = fill(cards, R.id.add_card_view, "Nimal Perera", "4111111111111111");
        assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        Activity shown = submitAndVerify(form);
        assertTrue(shown instanceof PaymentResultActivity);
        assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.your_card_is_validated)));
        assertEquals(1, user.cards.size());
        assertEquals("411111xxxxxx1111", user.cards.get(0).getString("cardNumber"));
        assertEquals(1, user.cards.get(0).getInt("defaultStatus"));

        shown.findViewById(R.id.continueBtn).performClick();
        AppStart.back(form, shown);
        assertTrue(form.isFinishing());
        assertTrue(AppStart.visibleTexts(AppStart.back(cards, form)).contains("411111xxxxxx1111"));
    }

    @Test
    public void anInternationalCardIsAddedFromThePaymentMethodsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771231305");
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        Activity methods = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        Activity shown = submitAndVerify(fill(methods, R.id.llAddNewIntCardMain, "Nimal Perera", "5555555555554444"));
        assertTrue(shown instanceof PaymentResultActivity);
        assertTrue(user.cards.isEmpty());
        assertEquals("555555xxxxxx4444", user.foreignCards.get(0).getString("cardNumber"));
    }

    @Test
    public void aCardThePageCannotVerifyIsNotAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771231303");
        Activity shown = submitAndVerify(fill(app, "Nimal Perera", "4111111111111112"));
        assertTrue(shown instanceof AddCargillsCardActivity);
        assertTrue(user.cards.isEmpty());
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Your card could not be verified with 3-D Secure, so it was not added. Please try again."));
    }

    @Test
    public void aShortNameAndAnUnknownCardShowTheFormsMessagesAndItsGuidesOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0771231304");
        Activity form = fill(app, "Ann", "9111111111111111");
        List<String> texts = AppStart.visibleTexts(form);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.invalid_name)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.invalid_creadit_card_number)));
        assertFalse(form.findViewById(R.id.submitButton).isEnabled());

        form.findViewById(R.id.iv_card_number_guide).performClick();
        AppStart.settle(form);
        assertTrue(form.getFragmentManager().findFragmentByTag("card_number_guide_fragment").isVisible());
        form.findViewById(R.id.tvCheckBox3).performClick();
        assertTrue(AppStart.settle(form) instanceof TokenizationInfoActivity);
    }
}

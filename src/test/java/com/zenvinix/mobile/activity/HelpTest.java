package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.AppConstants;
import app.jobs.SettingsFetchJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help: the FAQ categories, their questions and answers from the stand-in, and the contact rows. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static JSONObject category(String title, String question, String answer) throws Exception {
        return new JSONObject().put("faqCategory", new JSONObject().put("title_en", title))
                .put("contentList", new JSONArray().put(new JSONObject()
                        .put("question", new JSONObject().put("question_en", question))
                        .put("answers", new JSONArray().put(new JSONObject().put("answer_en", answer)))));
    }

    private static android.view.View firstRow(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getChildAt(0);
    }

    @Test
    public void aSearchedQuestionOpensItsCategoryAndAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771234567");
        backend.faqCategories.clear();
        backend.faqCategories.add(category("Bills", "How do I pay my electricity bill?", "Open Utility payments and pick the provider."));
        backend.faqCategories.add(category("Security", "How do I change my account password?", "Open your profile and tap Change password."));

        Activity faq = AppStart.settle(AppStart.start(new Intent(app, FAQActivity.class)));
        List<String> texts = AppStart.visibleTexts(faq);
        assertTrue(texts.toString(), texts.contains("Bills") && texts.contains("Security"));

        ((EditText) faq.findViewById(R.id.search)).setText("password");
        AppStart.settle(faq);
        texts = AppStart.visibleTexts(faq);
        assertTrue(texts.toString(), texts.contains("Security") && !texts.contains("Bills"));

        firstRow(faq, R.id.earningsRv).findViewById(R.id.llBackground).performClick();
        Activity category = AppStart.settle(faq);
        assertEquals(FAQCategoryActivity.class, category.getClass());
        assertTrue(AppStart.visibleTexts(category).contains("How do I change my account password?"));

        firstRow(category, R.id.rvQuestions).performClick();
        Activity answer = AppStart.settle(category);
        assertEquals(FAQAnswerActivity.class, answer.getClass());
        assertTrue(AppStart.visibleTexts(answer).toString(),
                AppStart.visibleTexts(answer).contains("Open your profile and tap Change password."));
    }

    @Test
    public void theContactRowsShowTheSupportNumberAndOpenWhatsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771234567");
        // the splash screen's settings fetch stores the number and address the stand-in serves by default
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new SettingsFetchJob("0771234567", "push-1", "429"));
        for (int i = 0; i < 200 && !AppStart.prefs().contains(AppConstants.contact_us_email); i++) Thread.sleep(50);
        String number = String.valueOf(backend.settings.get("add_card_contact_number"));
        String email = String.valueOf(backend.settings.get(AppConstants.contact_us_email));

        Activity contact = AppStart.settle(AppStart.start(new Intent(app, ContactUsActivity.class)));
        List<String> texts = AppStart.visibleTexts(contact);
        assertTrue(texts.toString(), texts.contains(number) && texts.contains(email));

        contact.findViewById(R.id.ll_contact_whatsapp).performClick();
        assertEquals("https://wa.me/" + number, shadowOf(contact).getNextStartedActivity().getDataString());
    }
}

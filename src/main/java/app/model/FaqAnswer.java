/*
 * Holds one FAQ answer parsed from JSON: an id, the question it belongs to, answer text in three
 * language variants keyed answer_en, answer_si and answer_ta, a priority and a record status.
 * parse calls FaqQuestion.parse for faqCategoryContent, which in turn calls FaqCategory.parse, so
 * a single call builds the whole answer, question and category chain.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqAnswer implements Serializable {

    private int id = 0;
    /**
     * Stays null when faqCategoryContent is missing or JSON null; no getter exposes it.
     */
    private FaqQuestion faqCategoryContent = null;
    private String answerEn = "";
    private String answerSi = "";
    private String answerTa = "";
    private int priority = 0;
    private int recordStatus = 0;

    public String getAnswerEn() {
        return answerEn;
    }

    public String getAnswerSi() {
        return answerSi;
    }

    public String getAnswerTa() {
        return answerTa;
    }

    /**
     * Fields are filled in key order, and the catch swallows the first failure. For example, an id
     * of "abc" makes getInt throw, so all three answers stay empty strings even if their keys are
     * present.
     */
    public FaqAnswer parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("faqCategoryContent") && !jsonObject.isNull("faqCategoryContent")) {
                this.faqCategoryContent = new FaqQuestion().parse(jsonObject.getJSONObject("faqCategoryContent"));
            }
            if (jsonObject.has("answer_en") && !jsonObject.isNull("answer_en")) {
                this.answerEn = jsonObject.getString("answer_en");
            }
            if (jsonObject.has("answer_si") && !jsonObject.isNull("answer_si")) {
                this.answerSi = jsonObject.getString("answer_si");
            }
            if (jsonObject.has("answer_ta") && !jsonObject.isNull("answer_ta")) {
                this.answerTa = jsonObject.getString("answer_ta");
            }
            if (jsonObject.has("priority") && !jsonObject.isNull("priority")) {
                this.priority = jsonObject.getInt("priority");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }

        } catch (Exception ignored) {

        }
        return this;
    }
}

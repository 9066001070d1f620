/*
 * Holds one FAQ question parsed from JSON: its id, parent FaqCategory, question text in three
 * language variants, priority and record status. FaqAnswer.parse builds it for the
 * faqCategoryContent key. It has no getters, so its values are held but cannot be read back
 * through this class.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqQuestion implements Serializable {

    private int id = 1;
    private FaqCategory faqCategory = null;
    private String questionEn = "";
    private String questionSi = "";
    private String questionTa = "";
    private int priority = 0;
    private int recordStatus = 0;

    public FaqQuestion() {

    }

    /**
     * A missing or JSON null faqCategory leaves the field null. Errors inside FaqCategory.parse
     * are caught there, so the question texts still get read. A faqCategory that is not an object
     * makes getJSONObject throw here, which skips the texts and the fields after them.
     */
    public FaqQuestion parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("faqCategory") && !jsonObject.isNull("faqCategory")) {
                this.faqCategory = new FaqCategory().parse(jsonObject.getJSONObject("faqCategory"));
            }
            if (jsonObject.has("question_en") && !jsonObject.isNull("question_en")) {
                this.questionEn = jsonObject.getString("question_en");
            }
            if (jsonObject.has("question_si") && !jsonObject.isNull("question_si")) {
                this.questionSi = jsonObject.getString("question_si");
            }
            if (jsonObject.has("question_ta") && !jsonObject.isNull("question_ta")) {
                this.questionTa = jsonObject.getString("question_ta");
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

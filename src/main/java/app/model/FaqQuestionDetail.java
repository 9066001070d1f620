/*
 * Parses the same JSON shape as FaqQuestion (id, faqCategory, question_en, question_si,
 * question_ta, priority, recordStatus). It also has getters for the three question texts, so these
 * can be read back. The texts default to empty strings and the id to 1 when their keys are
 * missing.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqQuestionDetail implements Serializable {

    private int id = 1;
    private FaqCategory faqCategory = null;
    private String questionEn = "";
    private String questionSi = "";
    private String questionTa = "";
    private int priority = 0;
    private int recordStatus = 0;

    public FaqQuestionDetail() {

    }

    public String getQuestionEn() {
        return questionEn;
    }

    public String getQuestionSi() {
        return questionSi;
    }

    public String getQuestionTa() {
        return questionTa;
    }

    /**
     * The order of the keys decides what a failure skips. The id is read first, so a non-integer
     * id throws, the catch swallows it, and all three texts stay empty. A bad priority is read
     * after the texts, so they stay filled.
     */
    public FaqQuestionDetail parse(JSONObject jsonObject) {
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

package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One FAQ entry of a category: the question in each language and its answers, filled from JSON
 * by fromJson.
 */
public class FaqItem implements Serializable {
    private FaqQuestionDetail question = new FaqQuestionDetail();
    private ArrayList<FaqAnswer> answers = new ArrayList<>();

    public FaqQuestionDetail getQuestion() {
        return question;
    }

    public ArrayList<FaqAnswer> getAnswers() {
        return answers;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public FaqItem fromJson(JSONObject json) {
        try {
            if (json.has("question") && !json.isNull("question"))
                this.question = new FaqQuestionDetail().parse(json.getJSONObject("question"));
            if (json.has("answers") && !json.isNull("answers")) {
                JSONArray array = json.getJSONArray("answers");
                for (int i = 0; i < array.length(); i++) {
                    answers.add(new FaqAnswer().parse(array.getJSONObject(i)));
                }
            }
        } catch (Exception ignored) {

        }
        return this;
    }
}

/*
 * Pairs a JSONObject with a text string; both are package-visible and also readable through
 * getters.
 */
package app.events;

import org.json.JSONObject;

public class JsonText {
    JSONObject json;
    String text;

    public JsonText(JSONObject json, String text) {
        this.json = json;
        this.text = text;
    }


    public JSONObject getJson() {
        return json;
    }

    public String getText() {
        return text;
    }


}

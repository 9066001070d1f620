/*
 * Holds a JSONObject and a text string in package-visible fields, without getters.
 */
package app.events;

import org.json.JSONObject;

public class JsonMessage {
    JSONObject json;
    String text;
    public JsonMessage(JSONObject json, String text) {
        this.json = json;
        this.text=text;
    }
}

/*
 * Pairs a string key with a JSONObject body, both stored by reference and returned by getters.
 */
package app.events;

import org.json.JSONObject;

public class KeyJsonPair {
    String key;
    JSONObject body;
    public KeyJsonPair(String k, JSONObject jo){
        key = k;
        body = jo;
    }

    public JSONObject getBody() {
        return body;
    }

    public String getKey() {
        return key;
    }
}

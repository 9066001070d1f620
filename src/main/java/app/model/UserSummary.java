/*
 * Builds a user id and username from a JSON object in the constructor and exposes them through
 * getters.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserSummary implements Serializable {

    private long id;
    private String username;

    /**
     * A missing or null key leaves id at 0 or username null. Any exception, including the
     * NullPointerException from a null argument, is swallowed, and the object keeps whatever was
     * read before it.
     */
    public UserSummary(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getLong("id");
            }

            if (jsonObject.has("username") && !jsonObject.isNull("username")) {
                username = jsonObject.getString("username");
            }

        } catch (Exception e) {

        }
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}

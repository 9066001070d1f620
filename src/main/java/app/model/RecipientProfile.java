/*
 * Holds one recipient's profile, with an id, display and user names, an amount, a highlight flag
 * and a profile image name. fromJson fills the fields from JSON and returns the same instance.
 * Strings stay null and numbers stay zero or false for missing keys.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RecipientProfile implements Serializable {
    /**
     * Read with getLong from "id", so ids beyond the int range fit.
     */
    private long userId;
    private String displayName;
    private String username;
    /**
     * Read with getDouble, which also accepts numeric strings; a value it cannot parse throws, and
     * the keys after it go unread.
     */
    private double amountInLkr;
    /**
     * false unless the JSON carries a non-null "highlight" that getBoolean accepts.
     */
    private boolean highlight;
    private String profileImageName;

    public double getAmountInLkr() {
        return amountInLkr;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileImageName() {
        return profileImageName;
    }

    public String getUsername() {
        return username;
    }

    public RecipientProfile fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.userId = json.getLong("id");
            if (json.has("displayName") && !json.isNull("displayName"))
                this.displayName = json.getString("displayName");
            if (json.has("username") && !json.isNull("username"))
                this.username = json.getString("username");
            if (json.has("amountInLkr") && !json.isNull("amountInLkr"))
                this.amountInLkr = json.getDouble("amountInLkr");
            if (json.has("highlight") && !json.isNull("highlight"))
                this.highlight = json.getBoolean("highlight");
            if (json.has("profileImageName") && !json.isNull("profileImageName"))
                this.profileImageName = json.getString("profileImageName");
        } catch (Exception ignored) {

        }
        return this;
    }

    public boolean isHighlight() {
        return highlight;
    }
}

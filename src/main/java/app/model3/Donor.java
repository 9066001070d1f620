/*
 * Decodes one donor's username, display name and amount from a JSON object; Fundraiser.parseJson
 * builds one Donor per entry of its top3Donors array.
 */
package app.model3;

import java.io.Serializable;

import org.json.JSONObject;

public class Donor implements Serializable {
    private String username;
    private double amount;
    private String displayName;

    public Donor() {
        username = "";
        amount = 0;
        displayName = "";
    }

    public double getAmount() {
        return amount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Absent or null keys leave the empty-string and zero defaults; any exception ends the method
     * with the fields read so far kept, so a failure on displayName leaves amount at 0.
     */
    public Donor parseJson(JSONObject json) {
        try {
            if (json.has("username") && !json.isNull("username")) {
                username = json.getString("username");
            }
            if (json.has("displayName") && !json.isNull("displayName")) {
                displayName = json.getString("displayName");
            }
            if (json.has("amount") && !json.isNull("amount")) {
                amount = json.getDouble("amount");
            }
        } catch (Exception ignored) {
        }
        return this;
    }
}

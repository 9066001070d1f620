package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One send-money history entry, filled from JSON by fromJson.
 */
public class MoneyTransaction implements Serializable {
    private String accountNumber = "";
    private double amount;
    private String displayName = "";
    private String description = "";
    private String reference = "";
    private long dateTime;

    public String getAccountNumber() {
        return accountNumber;
    }

    public double getAmount() {
        return amount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getReference() {
        return reference;
    }

    public long getDateTime() {
        return dateTime;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public MoneyTransaction fromJson(JSONObject json) {
        try {
            if (json.has("accountNumber") && !json.isNull("accountNumber"))
                this.accountNumber = json.getString("accountNumber");
            if (json.has("amount") && !json.isNull("amount"))
                this.amount = json.getDouble("amount");
            if (json.has("displayName") && !json.isNull("displayName"))
                this.displayName = json.getString("displayName");
            if (json.has("description") && !json.isNull("description"))
                this.description = json.getString("description");
            if (json.has("reference") && !json.isNull("reference"))
                this.reference = json.getString("reference");
            if (json.has("dateTime") && !json.isNull("dateTime"))
                this.dateTime = json.getLong("dateTime");
        } catch (Exception ignored) {

        }
        return this;
    }
}

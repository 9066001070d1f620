package app.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One earned wage access withdrawal: amount, fee, date paid and status.
 */
public class EwaHistoryItem implements Serializable {
    private double amount;
    private double fee;
    private long date;
    private String status = "";

    public double getAmount() {
        return amount;
    }

    public double getFee() {
        return fee;
    }

    public long getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public EwaHistoryItem fromJson(JSONObject json) {
        try {
            if (json.has("amount") && !json.isNull("amount"))
                this.amount = json.getDouble("amount");
            if (json.has("fee") && !json.isNull("fee"))
                this.fee = json.getDouble("fee");
            if (json.has("createdDate") && !json.isNull("createdDate"))
                this.date = json.getLong("createdDate");
            if (json.has("status") && !json.isNull("status"))
                this.status = json.getString("status");
        } catch (Exception ignored) {

        }
        return this;
    }
}

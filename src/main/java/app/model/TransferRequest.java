/*
 * Holds one transfer request parsed from JSON: an id, a creation timestamp, an amount, a source
 * account, a description, a reference, two integer flags and a mobile number. parse fills the
 * fields in place and returns this, and setId lets a caller set the id afterwards. fromAccount and
 * reference are stored but have no getters.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TransferRequest implements Serializable {

    /**
     * The id and createdDateTimestamp are longs read with getLong, so values beyond the int range
     * are kept. A missing key leaves either one at 0.
     */
    private long id, createdDateTimestamp = 0;
    private double amount = 0.00D;
    private String fromAccount = "", description = "", reference = "";
    /**
     * These two flags are stored as the integers received; nothing here gives their values a
     * meaning.
     */
    private int notifiedSender = 0, reminderSent = 0;
    private String mobileNumber = "";

    public double getAmount() {
        return amount;
    }

    public long getCreatedDateTimestamp() {
        return createdDateTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public int getNotifiedSender() {
        return notifiedSender;
    }

    public int getReminderSent() {
        return reminderSent;
    }

    /**
     * Keys are read in field order, and the first failure ends parsing. For example, {id: 7,
     * amount: "x", description: "d"} sets id to 7, then getDouble throws on "x". The description
     * then stays "", and fromAccount, reference and mobileNumber keep their defaults.
     */
    public TransferRequest parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }
            if (jsonObject.has("createdDateTimestamp") && !jsonObject.isNull("createdDateTimestamp")) {
                this.createdDateTimestamp = jsonObject.getLong("createdDateTimestamp");
            }

            if (jsonObject.has("amount") && !jsonObject.isNull("amount")) {
                this.amount = jsonObject.getDouble("amount");
            }
            if (jsonObject.has("fromAccount") && !jsonObject.isNull("fromAccount")) {
                this.fromAccount = jsonObject.getString("fromAccount");
            }
            if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                this.description = jsonObject.getString("description");
            }
            if (jsonObject.has("reference") && !jsonObject.isNull("reference")) {
                this.reference = jsonObject.getString("reference");
            }
            if (jsonObject.has("notifiedSender") && !jsonObject.isNull("notifiedSender")) {
                this.notifiedSender = jsonObject.getInt("notifiedSender");
            }
            if (jsonObject.has("reminderSent") && !jsonObject.isNull("reminderSent")) {
                this.reminderSent = jsonObject.getInt("reminderSent");
            }
            if (jsonObject.has("mobileNumber") && !jsonObject.isNull("mobileNumber")) {
                this.mobileNumber = jsonObject.getString("mobileNumber");
            }

        } catch (Exception ignored) {

        }
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }
}

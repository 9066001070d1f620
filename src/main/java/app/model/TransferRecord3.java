package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One money request the user received, filled from JSON by parse. An id of -99 marks the list's
 * trailing "more" row.
 */
public class TransferRecord3 implements Serializable {
    private long id;
    private long userId;
    private String mobileNumber = "";
    private double amount;
    private String description = "";
    private long createdDateTimestamp;
    private int notifiedSender;
    private int reminderSent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public long getCreatedDateTimestamp() {
        return createdDateTimestamp;
    }

    public int getNotifiedSender() {
        return notifiedSender;
    }

    public int getReminderSent() {
        return reminderSent;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public TransferRecord3 parse(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.id = json.getLong("id");
            if (json.has("userId") && !json.isNull("userId"))
                this.userId = json.getLong("userId");
            if (json.has("mobileNumber") && !json.isNull("mobileNumber"))
                this.mobileNumber = json.getString("mobileNumber");
            if (json.has("amount") && !json.isNull("amount"))
                this.amount = json.getDouble("amount");
            if (json.has("description") && !json.isNull("description"))
                this.description = json.getString("description");
            if (json.has("createdDate") && !json.isNull("createdDate"))
                this.createdDateTimestamp = json.getLong("createdDate");
            if (json.has("notifiedSender") && !json.isNull("notifiedSender"))
                this.notifiedSender = json.getInt("notifiedSender");
            if (json.has("reminderSent") && !json.isNull("reminderSent"))
                this.reminderSent = json.getInt("reminderSent");
        } catch (Exception ignored) {

        }
        return this;
    }
}

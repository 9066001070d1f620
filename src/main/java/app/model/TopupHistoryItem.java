package app.model;

import java.io.Serializable;

/**
 * One top-up history row as the history job builds it: expense type 1 (reload bought, with its
 * status, number and telco) or 2 (points deposited, with points, description and reference).
 * Fields a type does not carry are "".
 */
public class TopupHistoryItem implements Serializable {
    private int type;
    private String status;
    private String mobileNumber;
    private String amount;
    private String telco;
    private long timestamp;
    private String points;
    private String description;
    private String reference;

    public TopupHistoryItem(int type, String status, String mobileNumber, String amount, String telco,
                            long timestamp, String points, String description, String reference) {
        this.type = type;
        this.status = status;
        this.mobileNumber = mobileNumber;
        this.amount = amount;
        this.telco = telco;
        this.timestamp = timestamp;
        this.points = points;
        this.description = description;
        this.reference = reference;
    }

    public int getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getAmount() {
        return amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getReference() {
        return reference;
    }
}

/*
 * Holds one transfer between two account numbers, with an amount, a date string, type codes, a
 * payee name and two references. fromJson fills it from JSON and returns the same instance. Fields
 * without an initializer start as null or zero.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TransferRecord2 implements Serializable {
    private String toAccountNumber;
    private String fromAccountNumber;
    /**
     * Filled from the JSON key "name", not "payeeName".
     */
    private String payeeName;
    private int recordStatus;
    private double amount;
    /**
     * Kept as the raw string from the JSON; no date parsing is done here.
     */
    private String date;
    private int toType;
    private int fromType;
    /**
     * reference and userReference start as "-" rather than null, so their getters return "-" when
     * the JSON lacks the key or holds null there.
     */
    private String reference = "-";
    private String userReference = "-";


    public double getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getFromAccountNumber() {
        return fromAccountNumber;
    }

    public int getFromType() {
        return fromType;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public String getReference() {
        return reference;
    }

    public String getToAccountNumber() {
        return toAccountNumber;
    }

    public int getToType() {
        return toType;
    }

    public String getUserReference() {
        return userReference;
    }

    /**
     * Each key is read only when present and non-null. A null json or a value a getter cannot
     * convert throws, the exception is swallowed, and the remaining keys keep their defaults, so
     * "-" still shows for unread references.
     */
    public TransferRecord2 fromJson(JSONObject json) {
        try {
            if (json.has("toAccountNumber") && !json.isNull("toAccountNumber"))
                this.toAccountNumber = json.getString("toAccountNumber");
            if (json.has("fromAccountNumber") && !json.isNull("fromAccountNumber"))
                this.fromAccountNumber = json.getString("fromAccountNumber");
            if (json.has("name") && !json.isNull("name"))
                this.payeeName = json.getString("name");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
            if (json.has("amount") && !json.isNull("amount"))
                this.amount = json.getDouble("amount");
            if (json.has("date") && !json.isNull("date"))
                this.date = json.getString("date");
            if (json.has("toType") && !json.isNull("toType"))
                this.toType = json.getInt("toType");
            if (json.has("fromType") && !json.isNull("fromType"))
                this.fromType = json.getInt("fromType");
            if (json.has("reference") && !json.isNull("reference"))
                this.reference = json.getString("reference");
            if (json.has("userReference") && !json.isNull("userReference"))
                this.userReference = json.getString("userReference");


        } catch (Exception ignored) {

        }
        return this;
    }
}

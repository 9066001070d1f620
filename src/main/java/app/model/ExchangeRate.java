/*
 * Serializable exchange-rate record with an id, currency code and amount. It is filled either
 * through setters or by fromJson, which copies the present, non-null keys from a JSON object and
 * returns the same instance.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ExchangeRate implements Serializable {

    /**
     * Gives every field a non-null starting value, so getCurrencyCode returns an empty string
     * rather than null until a value is set or parsed.
     */
    public ExchangeRate() {
        id=0;
        currencyCode="";
        lkrAmount=0.0D;
        createdDate=0L;
        recordStatus="";
        appliedDate="";
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;
    private String currencyCode;
    private double lkrAmount;

    public double getLkrAmount() {
        return lkrAmount;
    }

    public void setLkrAmount(double lkrAmount) {
        this.lkrAmount = lkrAmount;
    }

    private long createdDate;
    private String recordStatus;
    private String appliedDate;

    /**
     * A key that is absent or null leaves its constructor default. A value of the wrong type stops
     * parsing at that key; the fields read so far are kept and the exception is swallowed.
     */
    public ExchangeRate fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                id=json.getInt("id");
            }
            if (json.has("currencyCode") && !json.isNull("currencyCode")) {
                currencyCode=json.getString("currencyCode");
            }
            if (json.has("lkrAmount") && !json.isNull("lkrAmount")) {
                lkrAmount=json.getDouble("lkrAmount");
            }
            if (json.has("createdDate") && !json.isNull("createdDate")) {
                createdDate=json.getLong("createdDate");
            }
            if (json.has("recordStatus") && !json.isNull("recordStatus")) {
                recordStatus=json.getString("recordStatus");
            }
            if (json.has("appliedDate") && !json.isNull("appliedDate")) {
                appliedDate=json.getString("appliedDate");
            }

        } catch (Exception e) {

        }
        return this;
    }
}

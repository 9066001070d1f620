/*
 * Holds one loan term option parsed from JSON: an id, a term count, an interest rate, a record
 * status, a display value and a number of days. The fields have no explicit initializers, so a
 * missing key leaves 0, 0.0, or null for displayValue.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanTerms implements Serializable {
    private int id, terms;
    private double interestRate;
    private int recordStatus;
    private String displayValue;
    private int numOfDays;

    public LoanTerms() {

    }

    public double getInterestRate() {
        return interestRate;
    }

    public int getNumOfDays() {
        return numOfDays;
    }

    /**
     * Keys are read in field order. If interestRate is a non-numeric string, getDouble throws and
     * the catch ends parsing, so recordStatus, displayValue and numOfDays keep their defaults and
     * getNumOfDays returns 0.
     */
    public LoanTerms parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("terms") && !jsonObject.isNull("terms")) {
                this.terms = jsonObject.getInt("terms");
            }
            if (jsonObject.has("interestRate") && !jsonObject.isNull("interestRate")) {
                this.interestRate = jsonObject.getDouble("interestRate");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }
            if (jsonObject.has("displayValue") && !jsonObject.isNull("displayValue")) {
                this.displayValue = jsonObject.getString("displayValue");
            }
            if (jsonObject.has("numOfDays") && !jsonObject.isNull("numOfDays")) {
                this.numOfDays = jsonObject.getInt("numOfDays");
            }
        } catch (Exception ignored) {

        }
        return this;
    }
}

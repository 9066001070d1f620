/*
 * Holds a loan plan's id, record status, installment count and nested inAppLoanRates terms, filled
 * by parseJson and read through getters. The selected flag is set only through setSelected and has
 * no getter here, and parseJson never touches it.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanPlan implements Serializable {

    private int id;
    private int recordStatus;
    private int numOfInstallments;
    private LoanTerms inAppLoanRates;
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public LoanTerms getInAppLoanRates() {
        return inAppLoanRates;
    }

    public int getNumOfInstallments() {
        return numOfInstallments;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    /**
     * Returns this. An exception from any step, including the nested LoanTerms parse if that
     * throws, ends parsing, and fields read before it keep their values.
     */
    public LoanPlan parseJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")
                    && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("recordStatus")
                    && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            if (jsonObject.has("numOfInstallments")
                    && !jsonObject.isNull("numOfInstallments")) {
                numOfInstallments = jsonObject.getInt("numOfInstallments");
            }

            if (jsonObject.has("inAppLoanRates")
                    && !jsonObject.isNull("inAppLoanRates")) {
                // A fresh LoanTerms parses the nested object. If the key is absent or null,
                // inAppLoanRates stays null, so callers of getInAppLoanRates must check for null.
                inAppLoanRates = new LoanTerms().parse(jsonObject.getJSONObject("inAppLoanRates"));
            }

        } catch (Exception e) {

        }
        return this;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

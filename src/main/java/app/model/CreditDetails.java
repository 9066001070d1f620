/*
 * Holds credit figures read from a JSON object: a credit amount, total, due date, utilized amount
 * and remaining amount, each a double that starts at 0.0. parse fills this instance in place and
 * returns it, so it can be chained after new, as HospitalListAdapter does for its details key.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CreditDetails implements Serializable {

    private static final String TAG = CreditDetails.class.getSimpleName();
    private double creditAmount = 0.0;
    private double totalAmount = 0.0;
    /**
     * The due date is kept as the raw JSON number in a double; nothing here turns it into a date
     * type.
     */
    private double dueDate = 0.0;
    private double totalUtilizedAmount = 0.0;

    public double getDueDate() {
        return dueDate;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    private double remainingAmount = 0.0;

    public double getTotalUtilizedAmount() {

        return totalUtilizedAmount;
    }

    /**
     * Each key is copied only when present and not JSON null. A value that getDouble cannot read
     * as a number throws, and the catch ends parsing, so every key after it keeps its current
     * value.
     */
    public CreditDetails parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("creditAmount") && !jsonObject.isNull("creditAmount")) {
                this.creditAmount = jsonObject.getDouble("creditAmount");
            }
            if (jsonObject.has("totalAmount") && !jsonObject.isNull("totalAmount")) {
                this.totalAmount = jsonObject.getDouble("totalAmount");
            }
            if (jsonObject.has("dueDate") && !jsonObject.isNull("dueDate")) {
                this.dueDate = jsonObject.getDouble("dueDate");
            }

            if (jsonObject.has("totalUtilizedAmount") && !jsonObject.isNull("totalUtilizedAmount")) {
                this.totalUtilizedAmount = jsonObject.getDouble("totalUtilizedAmount");
            }

            if (jsonObject.has("remainingAmount") && !jsonObject.isNull("remainingAmount")) {
                this.remainingAmount = jsonObject.getDouble("remainingAmount");
            }


        } catch (Exception ignored) {

        }

        return this;
    }
}

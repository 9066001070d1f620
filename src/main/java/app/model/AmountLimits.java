/*
 * Holds the amount bounds and fee for one limit record, filled from a JSON object by fromJson and
 * read through three getters. Every field starts at zero, so a key the JSON lacks leaves its
 * getter returning 0 rather than failing.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AmountLimits implements Serializable {
    private int limitId = 0;
    private double minAmount = 0;
    private double maxAmount = 0;
    private double convenienceFee = 0;
    private int recordStatus = 0;

    public AmountLimits() {
    }

    public double getConvenienceFee() {
        return convenienceFee;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public double getMinAmount() {
        return minAmount;
    }

    /**
     * Each key is read only when it is present and not JSON null, and the same instance is
     * returned for chaining. For example, {"minAmountInPoints":100,"maxAmountInPoints":null} gives
     * minAmount 100.0 and leaves maxAmount at 0. A null json throws inside the try, the exception
     * is swallowed, and the object comes back unchanged.
     */
    public AmountLimits fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.limitId = json.getInt("id");
            if (json.has("minAmountInPoints") && !json.isNull("minAmountInPoints"))
                this.minAmount = json.getDouble("minAmountInPoints");
            if (json.has("maxAmountInPoints") && !json.isNull("maxAmountInPoints"))
                this.maxAmount = json.getDouble("maxAmountInPoints");
            if (json.has("convenienceFeeInPoints") && !json.isNull("convenienceFeeInPoints"))
                this.convenienceFee = json.getDouble("convenienceFeeInPoints");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
        } catch (Exception ignored) {

        }
        return this;
    }

}

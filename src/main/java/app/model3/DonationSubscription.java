/*
 * Decodes a subscription's amount, day of month and two payment-source integers from a JSON
 * object, starting every field at 0 and overwriting only keys that are present and non-null.
 */
package app.model3;

import java.io.Serializable;

import org.json.JSONObject;

public class DonationSubscription implements Serializable {

    private double amount;
    private int    dayOfMonth;
    private int    paymentSourceId;
    private int    paymentSource;

    public DonationSubscription() {
        amount = 0;
        dayOfMonth = 0;
        paymentSourceId = 0;
        paymentSource = 0;
    }

    public double getAmount() {
        return amount;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getPaymentSource() {
        return paymentSource;
    }

    public int getPaymentSourceId() {
        return paymentSourceId;
    }

    /**
     * All reads share one try, so an unreadable amount, such as a non-numeric string, ends the
     * method with dayOfMonth and both payment fields at their prior values; it returns this
     * whether filled fully or partly.
     */
    public DonationSubscription parseJson(JSONObject json) {
        try {
            if (json.has("amount") && !json.isNull("amount")) {
                amount = json.getDouble("amount");
            }

            if (json.has("dayOfMonth") && !json.isNull("dayOfMonth")) {
                dayOfMonth = json.getInt("dayOfMonth");
            }

            if (json.has("paymentSourceId") && !json.isNull("paymentSourceId")) {
                paymentSourceId = json.getInt("paymentSourceId");
            }

            if (json.has("paymentSource") && !json.isNull("paymentSource")) {
                paymentSource = json.getInt("paymentSource");
            }

        } catch (Exception ignored) { }
        return this;
    }
}

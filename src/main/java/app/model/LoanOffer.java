/*
 * Serializable record in which amount, terms and interest rate each appear twice, as an initial
 * figure and an offered figure, plus an id, a status and two time values. fromJson copies each
 * present, non-null key from a JSON object and returns the same instance.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanOffer  implements Serializable {
        private static final String TAG = LoanOffer.class.getSimpleName();
        private int id;
        /**
         * createdDate and updatedDate are read with getDouble; a whole number is held exactly up
         * to 2^53.
         */
        private double createdDate;

        private double updatedDate;
        private double amountOffer;
        private double initialAmount;
        private int termsOffer;
        private int initialTerms;
        private double initialInterestRate;
        private double interestRateOffer;
        private int recordStatus;

        public LoanOffer fromJson(JSONObject json) {
            try {
                if (json.has("id") && !json.isNull("id")) {
                    id=json.getInt("id");
                }
                if (json.has("createdDate") && !json.isNull("createdDate")) {
                    createdDate=json.getDouble("createdDate");
                }
                if (json.has("updatedDate") && !json.isNull("updatedDate")) {
                    updatedDate=json.getDouble("updatedDate");
                }
                if (json.has("amountOffer") && !json.isNull("amountOffer")) {
                    amountOffer=json.getDouble("amountOffer");
                }
                if (json.has("initialAmount") && !json.isNull("initialAmount")) {
                    initialAmount=json.getDouble("initialAmount");
                }
                // getInt truncates a fractional JSON number, so 12.7 gives 12.
                if (json.has("termsOffer") && !json.isNull("termsOffer")) {
                    termsOffer=json.getInt("termsOffer");
                }
                if (json.has("initialTerms") && !json.isNull("initialTerms")) {
                    initialTerms=json.getInt("initialTerms");
                }
                if (json.has("initialInterestRate") && !json.isNull("initialInterestRate")) {
                    initialInterestRate=json.getDouble("initialInterestRate");
                }
                if (json.has("interestRateOffer") && !json.isNull("interestRateOffer")) {
                    interestRateOffer=json.getDouble("interestRateOffer");
                }

                // A value of the wrong type for any key throws, and the catch swallows it. The
                // keys after it keep their earlier values, so the returned object may be only
                // partly filled.
                if (json.has("recordStatus") && !json.isNull("recordStatus")) {
                    recordStatus=json.getInt("recordStatus");
                }


            } catch (Exception e) {

            }

            return this;
        }
}

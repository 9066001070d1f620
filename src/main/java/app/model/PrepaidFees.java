/*
 * Holds eight integer fees: a card fee and a jp fee for each of four operator suffixes. They are
 * read from flat JSON keys that start with prepaidPackagePayment. Unlike the other parsers here,
 * parse writes every field instead of skipping absent keys.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PrepaidFees implements Serializable {

    private int cardFeeDialog = 0,
            cardFeeMobitel = 0,
            cardFeeAirtel = 0,
            cardFeeHutch = 0,
            jpFeeDialog = 0,
            jpFeeMobitel = 0,
            jpFeeAirtel = 0,
            jpFeeHutch = 0;

    public PrepaidFees() {

    }

    public int getCardFeeAirtel() {
        return cardFeeAirtel;
    }

    public int getCardFeeDialog() {
        return cardFeeDialog;
    }

    public int getCardFeeHutch() {
        return cardFeeHutch;
    }

    public int getCardFeeMobitel() {
        return cardFeeMobitel;
    }

    public int getJpFeeAirtel() {
        return jpFeeAirtel;
    }

    public int getJpFeeDialog() {
        return jpFeeDialog;
    }

    public int getJpFeeHutch() {
        return jpFeeHutch;
    }

    public int getJpFeeMobitel() {
        return jpFeeMobitel;
    }

    public PrepaidFees parse(JSONObject jsonObject) {
        try {
            // org.json's isNull is true both for a JSON null and for a missing key, so either case
            // sets the fee to 0. An object holding only this key, with value 50, yields 50 here
            // and 0 for the other seven. A value getInt cannot convert, such as a word, throws.
            // The catch then leaves that fee and the ones after it at their previous values, which
            // are 0 on a fresh instance.
            this.cardFeeDialog = !jsonObject.isNull("prepaidPackagePaymentCardFeeDialog") ? jsonObject.getInt("prepaidPackagePaymentCardFeeDialog") : 0;
            this.cardFeeMobitel = !jsonObject.isNull("prepaidPackagePaymentCardFeeMobitel") ? jsonObject.getInt("prepaidPackagePaymentCardFeeMobitel") : 0;
            this.cardFeeAirtel = !jsonObject.isNull("prepaidPackagePaymentCardFeeAirtel") ? jsonObject.getInt("prepaidPackagePaymentCardFeeAirtel") : 0;
            this.cardFeeHutch = !jsonObject.isNull("prepaidPackagePaymentCardFeeHutch") ? jsonObject.getInt("prepaidPackagePaymentCardFeeHutch") : 0;
            this.jpFeeDialog = !jsonObject.isNull("prepaidPackagePaymentJpFeeDialog") ? jsonObject.getInt("prepaidPackagePaymentJpFeeDialog") : 0;
            this.jpFeeMobitel = !jsonObject.isNull("prepaidPackagePaymentJpFeeMobitel") ? jsonObject.getInt("prepaidPackagePaymentJpFeeMobitel") : 0;
            this.jpFeeAirtel = !jsonObject.isNull("prepaidPackagePaymentJpFeeAirtel") ? jsonObject.getInt("prepaidPackagePaymentJpFeeAirtel") : 0;
            this.jpFeeHutch = !jsonObject.isNull("prepaidPackagePaymentJpFeeHutch") ? jsonObject.getInt("prepaidPackagePaymentJpFeeHutch") : 0;
        } catch (Exception ignored) {

        }
        return this;
    }
}

/*
 * Summarises purchased, used and remaining in-app credit from JSON, and hands the latest credit
 * entry to HospitalListAdapter.parse. fromJson changes this instance and returns it.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class InAppCreditSummary implements Serializable {
    private double totalPurchased = 0;
    private double totalUtilized = 0;
    private double remainingAmount = 0;
    /**
     * Remains null when latestInAppCreditData is absent or JSON null, or when parsing fails before
     * reaching it, so callers of getLatestCredit must handle null.
     */
    private HospitalListAdapter latestCredit = null;

    public HospitalListAdapter getLatestCredit() {
        return latestCredit;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    public InAppCreditSummary(){
    }

    public InAppCreditSummary fromJson(JSONObject obj){
        try {
            if(obj.has("totalPurchased")&&!obj.isNull("totalPurchased"))
                this.totalPurchased = obj.getDouble("totalPurchased");

            if(obj.has("totalUtilized")&&!obj.isNull("totalUtilized"))
                this.totalUtilized = obj.getDouble("totalUtilized");

            if(obj.has("remainingAmount")&&!obj.isNull("remainingAmount"))
                this.remainingAmount = obj.getDouble("remainingAmount");

            // This entry is parsed last, so an exception here leaves the three amounts already
            // set.
            if(obj.has("latestInAppCreditData")&&!obj.isNull("latestInAppCreditData"))
                this.latestCredit = new HospitalListAdapter().parse(obj.getJSONObject("latestInAppCreditData"));

        }catch (Exception ignored){}
        return this;
    }
}

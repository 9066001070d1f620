/*
 * Parses a points summary from JSON: an amount in points, a whole-number cashback in points, and a
 * list of cashback or discount entries per payment source. The inner CashbackOrDiscount class
 * builds each list element with its own fromJson. The outer fromJson fills this instance and
 * returns it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsSummary implements Serializable {
    private double amountInPoints = 0;
    private int cashbackInPoints = 0;

    public double getAmountInPoints() {
        return amountInPoints;
    }

    public int getCashbackInPoints() {
        return cashbackInPoints;
    }

    /**
     * fromJson appends to this list without clearing it, so calling it twice on one instance adds
     * the entries twice.
     */
    private ArrayList<CashbackOrDiscount> cashbackOrDiscounts = new ArrayList<>();

    public PointsSummary(){}

    public PointsSummary fromJson(JSONObject obj){
        try {
            if(obj.has("amountInPoints")&&!obj.isNull("amountInPoints"))
                this.amountInPoints = obj.getDouble("amountInPoints");

            if(obj.has("cashbackInPoints")&&!obj.isNull("cashbackInPoints"))
                this.cashbackInPoints = obj.getInt("cashbackInPoints");

            if(obj.has("cashbackOrDiscountList")&&!obj.isNull("cashbackOrDiscountList")){
                JSONArray dList = obj.getJSONArray("cashbackOrDiscountList");
                // An element that is not a JSON object makes getJSONObject throw, which ends the
                // loop, and entries added before it stay in the list.
                for(int i =0;i<dList.length();i++){
                    cashbackOrDiscounts.add(new CashbackOrDiscount().fromJson(dList.getJSONObject(i)));
                }
            }

        }catch (Exception ignored){}
        return this;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing PointsSummary
     * and is serialized along with it.
     */
    public class CashbackOrDiscount implements Serializable{
        private int paymentSourceType = 0;
        private double cashbackOrDiscount = 0;

        public CashbackOrDiscount(){}

        public CashbackOrDiscount fromJson(JSONObject obj){
            try {
                if(obj.has("paymentSourceType")&&!obj.isNull("paymentSourceType"))
                    this.paymentSourceType = obj.getInt("paymentSourceType");
                if(obj.has("cashbackOrDiscount")&&!obj.isNull("cashbackOrDiscount"))
                    this.cashbackOrDiscount = obj.getDouble("cashbackOrDiscount");
            }catch (Exception ignored){}
            return this;
        }
    }
}

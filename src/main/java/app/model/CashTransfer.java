/*
 * Models a cash transfer record parsed from JSON. The top-level id and createdDate come first,
 * then the transfer details nested under a cashTransfer object, and bank data is handed to
 * Bank.parseJson. fromJson changes this instance and returns it, and the getters expose the parsed
 * values. Exceptions are logged with Android's Log and otherwise absorbed, which leaves a partly
 * filled object.
 */
package app.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CashTransfer implements Serializable {
    private long id = 0;
    private long createdDate = 0;
    private String recipientMobileNumber = "";

    public double getAmount() {
        return amount;
    }

    public Bank getBankInfo() {
        return bankInfo;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getFromFirstName() {
        return fromFirstName;
    }

    public long getId() {
        return id;
    }

    public String getPushAccountNumber() {
        return pushAccountNumber;
    }

    public String getRecipientMobileNumber() {
        return recipientMobileNumber;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public String getToAccountNumber() {
        return toAccountNumber;
    }

    public String getUserReference() {
        return userReference;
    }

    private String bankCode = "";
    private String toAccountNumber = "";
    private String fromAccountNumber = "";
    private String userReference = "";
    private String pushAccountNumber = "";
    private String fromFirstName = "";
    private double amount = 0;
    private double serviceFee = 0;
    /**
     * Stays null until fromJson reaches the bank step. From then on it holds either the result of
     * Bank.parseJson or a new Bank() when the key is absent or JSON null, so getBankInfo can
     * return null if parsing failed earlier.
     */
    private Bank bankInfo;

    public CashTransfer(){}
    public CashTransfer fromJson(JSONObject obj){
        try {
            this.id = !obj.isNull("id")?obj.getLong("id"):0;
            this.createdDate = !obj.isNull("createdDate")?obj.getLong("createdDate"):0;
            // When cashTransfer is missing or null, the whole block is skipped, and the nested
            // fields keep their current values instead of being reset.
            if(!obj.isNull("cashTransfer")) {
                JSONObject transferJson = obj.getJSONObject("cashTransfer");
                this.recipientMobileNumber = !transferJson.isNull("recipientMobileNumber") ? transferJson.getString("recipientMobileNumber") : "";
                this.bankCode = !transferJson.isNull("bankCode") ? transferJson.getString("bankCode") : "";
                this.toAccountNumber = !transferJson.isNull("toAccountNumber") ? transferJson.getString("toAccountNumber") : "";
                this.fromAccountNumber = !transferJson.isNull("fromAccountNumber") ? transferJson.getString("fromAccountNumber") : "";
                this.userReference = !transferJson.isNull("userReference") ? transferJson.getString("userReference") : "";
                this.pushAccountNumber = !transferJson.isNull("pushAccountNumber") ? transferJson.getString("pushAccountNumber") : "";
                // Amounts are doubles that default to 0.00 when absent. For example, {"amount":
                // 150.5} with no serviceFee gives an amount of 150.5 and a service fee of 0.0.
                this.amount = !transferJson.isNull("amount") ? transferJson.getDouble("amount") : 0.00;
                this.serviceFee = !transferJson.isNull("serviceFee") ? transferJson.getDouble("serviceFee") : 0.00;
                this.fromFirstName = !transferJson.isNull("fromFirstName") ? transferJson.getString("fromFirstName") : "";
            }
            this.bankInfo = !obj.isNull("bank")?new Bank().parseJson(obj.getJSONObject("bank")):new Bank();
            Log.d("CashTransfer: ", "checkJSON1:" + this.bankInfo.getBankName());
        }catch(Exception e){
            // An exception from a nested read or from Bank.parseJson stops parsing at that point.
            // Fields assigned before it keep their new values, and the rest keep their old ones.
            Log.d("CashTransfer: ", "checkJSON exception:" + e.getMessage());
        }
        return this;
    }
}

/*
 * Holds one foreign cash transfer: beneficiary account and bank, amounts in LKR and in a foreign
 * currency, the offered rate, fees, note, mobile number and status, all filled by parseJson from
 * camelCase keys. The service fee and total amount come from a nested foreignCashTransferPull
 * object, not from the top level. Getters expose most fields; recordStatus and createdDate are
 * read in but have no accessor in this class, and refundable is exposed through isRefundable.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ForeignCashTransfer implements Serializable {

    /**
     * String fields here have no initializer, so they stay null, not empty, when their key is
     * missing, and getters such as getNote then return null. Numeric fields start at 0 and
     * refundable starts at false.
     */
    private int id;
    private String beneficiaryAccountName;
    private String beneficiaryAccountNumber;
    private String beneficiaryBankCode;
    private String beneficiaryBankName;
    private double lkrAmount;
    private double amount;
    private String currencyCode;
    private double rateOffered;
    private String note;
    private String mobileNumber;
    private String recordStatus;
    private int parentId;
    private long createdDate;
    private boolean refundable;
    private double serviceFee;
    private double totalAmount;
    private double serviceFeeToRefund = 0;

    public double getAmount() {
        return amount;
    }

    public String getBeneficiaryAccountName() {
        return beneficiaryAccountName;
    }

    public String getBeneficiaryAccountNumber() {
        return beneficiaryAccountNumber;
    }

    public String getBeneficiaryBankCode() {
        return beneficiaryBankCode;
    }

    public String getBeneficiaryBankName() {
        return beneficiaryBankName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getId() {
        return id;
    }

    public double getLkrAmount() {
        return lkrAmount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNote() {
        return note;
    }

    public int getParentId() {
        return parentId;
    }

    public double getRateOffered() {
        return rateOffered;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getServiceFeeToRefund() {
        return serviceFeeToRefund;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Copies each present, non-null key and returns this. Keys are read in the written order
     * inside one try, so an exception skips every later key while keeping those already read. For
     * example, if foreignCashTransferPull is not an object, getJSONObject throws and note,
     * mobileNumber, recordStatus, parentId, createdDate and both refund fields keep their previous
     * values.
     */
    public ForeignCashTransfer parseJson(JSONObject jsonObject) {
        try {

            if (jsonObject.has("id")
                    && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("beneficiaryAccountName")
                    && !jsonObject.isNull("beneficiaryAccountName")) {
                beneficiaryAccountName = jsonObject.getString("beneficiaryAccountName");
            }

            if (jsonObject.has("beneficiaryAccountNumber")
                    && !jsonObject.isNull("beneficiaryAccountNumber")) {
                beneficiaryAccountNumber = jsonObject.getString("beneficiaryAccountNumber");
            }

            if (jsonObject.has("beneficiaryBankCode")
                    && !jsonObject.isNull("beneficiaryBankCode")) {
                beneficiaryBankCode = jsonObject.getString("beneficiaryBankCode");
            }

            if (jsonObject.has("beneficiaryBankName")
                    && !jsonObject.isNull("beneficiaryBankName")) {
                beneficiaryBankName = jsonObject.getString("beneficiaryBankName");
            }

            if (jsonObject.has("lkrAmount")
                    && !jsonObject.isNull("lkrAmount")) {
                lkrAmount = jsonObject.getDouble("lkrAmount");
            }

            if (jsonObject.has("amount")
                    && !jsonObject.isNull("amount")) {
                amount = jsonObject.getDouble("amount");
            }

            if (jsonObject.has("currencyCode")
                    && !jsonObject.isNull("currencyCode")) {
                currencyCode = jsonObject.getString("currencyCode");
            }

            // The key read is rateOfferred, which differs from the field name; the rate loads only
            // when the JSON uses this exact key.
            if (jsonObject.has("rateOfferred")
                    && !jsonObject.isNull("rateOfferred")) {
                rateOffered = jsonObject.getDouble("rateOfferred");
            }

            // The fee and total live in a nested object. If that object is absent or null, both
            // stay 0; if only one key inside it is missing, only that value stays 0.
            if (jsonObject.has("foreignCashTransferPull")
                    && !jsonObject.isNull("foreignCashTransferPull")) {
                JSONObject pullJson = jsonObject.getJSONObject("foreignCashTransferPull");
                if (pullJson.has("serviceFee")
                        && !pullJson.isNull("serviceFee")) {
                    serviceFee = pullJson.getDouble("serviceFee");
                }

                if (pullJson.has("totalAmount")
                        && !pullJson.isNull("totalAmount")) {
                    totalAmount = pullJson.getDouble("totalAmount");
                }
            }

            if (jsonObject.has("note")
                    && !jsonObject.isNull("note")) {
                note = jsonObject.getString("note");
            }

            if (jsonObject.has("mobileNumber")
                    && !jsonObject.isNull("mobileNumber")) {
                mobileNumber = jsonObject.getString("mobileNumber");
            }

            if (jsonObject.has("recordStatus")
                    && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getString("recordStatus");
            }

            if (jsonObject.has("parentId")
                    && !jsonObject.isNull("parentId")) {
                parentId = jsonObject.getInt("parentId");
            }

            if (jsonObject.has("createdDate")
                    && !jsonObject.isNull("createdDate")) {
                // Read with getLong because an int field could not hold values above 2147483647.
                createdDate = jsonObject.getLong("createdDate");
            }

            if (jsonObject.has("refundable")
                    && !jsonObject.isNull("refundable")) {
                refundable = jsonObject.getBoolean("refundable");
            }

            // Unlike serviceFee, this refund fee is read from the top level and not from
            // foreignCashTransferPull.
            if (jsonObject.has("serviceFeeToRefund")
                    && !jsonObject.isNull("serviceFeeToRefund")) {
                serviceFeeToRefund = jsonObject.getDouble("serviceFeeToRefund");
            }

        } catch (Exception e) {

        }
        return this;
    }

    public boolean isRefundable() {
        return refundable;
    }
}

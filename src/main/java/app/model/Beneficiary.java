/*
 * Holds a saved beneficiary's account name and number, bank code and name, favourite flag, record
 * status and a push id, read from snake_case JSON keys by parseJson. Defaults are empty strings,
 * false and 0. favourite is the only field with a setter, so it can change locally after parsing,
 * while the other fields change only through another parse.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Beneficiary implements Serializable {

    private String beneficiaryAccountName = "";
    private String beneficiaryAccountNumber = "";
    private String beneficiaryBankCode = "";
    private String beneficiaryBankName = "";
    private boolean favourite = false;
    private int foreignCashTransferPushId = 0;
    private String recordStatus = "";

    public String getBeneficiaryAccountName() {
        return beneficiaryAccountName;
    }

    public String getBeneficiaryAccountNumber() {
        return beneficiaryAccountNumber;
    }

    public String getBeneficiaryBankName() {
        return beneficiaryBankName;
    }

    public int getForeignCashTransferPushId() {
        return foreignCashTransferPushId;
    }

    public String getRecordStatus() {
        return recordStatus;
    }

    /**
     * Overwrites only the fields whose key is present and non-null, then returns this. An
     * exception, such as a null argument or a value of the wrong type, stops parsing at that key:
     * earlier assignments stay and later fields are left as they were.
     */
    public Beneficiary parseJson(JSONObject jsonObject) {
        try {

            if (jsonObject.has("beneficiary_account_name")
                    && !jsonObject.isNull("beneficiary_account_name")) {
                beneficiaryAccountName = jsonObject.getString("beneficiary_account_name");
            }

            if (jsonObject.has("beneficiary_account_number")
                    && !jsonObject.isNull("beneficiary_account_number")) {
                beneficiaryAccountNumber = jsonObject.getString("beneficiary_account_number");
            }

            if (jsonObject.has("beneficiary_bank_code")
                    && !jsonObject.isNull("beneficiary_bank_code")) {
                beneficiaryBankCode = jsonObject.getString("beneficiary_bank_code");
            }

            if (jsonObject.has("beneficiary_bank_name")
                    && !jsonObject.isNull("beneficiary_bank_name")) {
                beneficiaryBankName = jsonObject.getString("beneficiary_bank_name");
            }

            if (jsonObject.has("is_favourite")
                    && !jsonObject.isNull("is_favourite")) {
                favourite = jsonObject.getBoolean("is_favourite");
            }

            if (jsonObject.has("record_status")
                    && !jsonObject.isNull("record_status")) {
                recordStatus = jsonObject.getString("record_status");
            }

            // This id is read last, so a failure at any earlier key leaves it at its default of 0.
            if (jsonObject.has("foreign_cash_transfer_push_id")
                    && !jsonObject.isNull("foreign_cash_transfer_push_id")) {
                foreignCashTransferPushId = jsonObject.getInt("foreign_cash_transfer_push_id");
            }

        } catch (Exception e) {

        }
        return this;
    }

    public boolean isFavourite() {
        return favourite;
    }

    /**
     * Changes only this object's copy of the flag; nothing in this class writes it back to JSON.
     */
    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}

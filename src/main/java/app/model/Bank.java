/*
 * Holds one bank's id, codes, name, record status and cash transfer fee, fills them from a JSON
 * object in parseJson, and reads three of them back through getters. Strings start empty and
 * numbers at zero, so a field whose key is absent or JSON null keeps that default.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Bank implements Serializable {

    private String bankCode = "";
    private String bankName = "";

    private int id = 0;
    private String ceftCode = "";
    private int recordStatus = 0;
    private double cashTransferFee = 0;

    public String getBankCode() {
        return bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public int getId() {
        return id;
    }

    /**
     * Mutates and returns this, so new Bank().parseJson(json) can be chained. Any exception,
     * including one from a null argument or a value of the wrong type, ends parsing without a
     * trace: fields read before it keep their new values and later ones keep their defaults.
     */
    public Bank parseJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("id")
                    && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("recordStatus")
                    && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            if (jsonObject.has("bankCode")
                    && !jsonObject.isNull("bankCode")) {
                bankCode = jsonObject.getString("bankCode");
            }

            if (jsonObject.has("ceftCode")
                    && !jsonObject.isNull("ceftCode")) {
                ceftCode = jsonObject.getString("ceftCode");
            }

            if (jsonObject.has("bankName")
                    && !jsonObject.isNull("bankName")) {
                bankName = jsonObject.getString("bankName");
            }

            if (jsonObject.has("cashTransferFee")
                    && !jsonObject.isNull("cashTransferFee")) {
                cashTransferFee = jsonObject.getDouble("cashTransferFee");
            }

        } catch (Exception e) {

        }
        return this;

    }

}

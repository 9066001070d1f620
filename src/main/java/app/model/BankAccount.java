/*
 * Serializable bank-account record that fromJson fills from a JSON object and getters then read.
 * fromJson copies each key it finds into the matching field and returns the same instance, so it
 * can be chained after the constructor. There are no setters, so within this class fields change
 * only through parsing.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BankAccount  implements Serializable {
    private long id;
    private String accountNumber;
    private String bankName;
    private String bankCode;
    private boolean defaultStatus;
    private int recordStatus;
    private String jpUserId;
    private String jpUserAccountId;
    private String receiveMoneyDisplayName;
    private boolean receiveMoneyEnabled;
    private int nicVerificationStatus;
    private String mandateId;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public String getReceiveMoneyDisplayName() {
        return receiveMoneyDisplayName;
    }

    public long getId() {
        return id;
    }

    public String getJpUserAccountId() {
        return jpUserAccountId;
    }

        public String getJpUserId() {
            return jpUserId;
        }

        public int getRecordStatus() {
            return recordStatus;
        }
    private int justPayType;

    /**
     * Each key is copied only when it is present and not JSON null. Otherwise the field keeps what
     * it held, so calling fromJson again on a used instance merges values rather than replacing
     * them; justPayType is the exception and is reset to 0. A value of the wrong type throws
     * inside the try: the exception is swallowed, the keys after it are skipped, and the partly
     * filled instance is still returned.
     */
    public BankAccount fromJson(JSONObject json) {
        try {
            // A missing or null value gives 0.
            justPayType = json.has("justPayType") && !json.isNull("justPayType") ? json.getInt("justPayType") : 0;
            if (json.has("id") && !json.isNull("id")) {
                id = json.getLong("id");
            }

            if (json.has("accountNumber") && !json.isNull("accountNumber")) {
                accountNumber = json.getString("accountNumber");
            }
            if (json.has("bankName") && !json.isNull("bankName")) {
                bankName = json.getString("bankName");
            }
            if (json.has("bankCode") && !json.isNull("bankCode")) {
                bankCode = json.getString("bankCode");
            }
            if (json.has("defaultStatus") && !json.isNull("defaultStatus")) {
                // Only the integer 1 counts as true; 0, 2 or any other number gives false.
                defaultStatus = (json.getInt("defaultStatus") == 1);
            }
            if (json.has("recordStatus") && !json.isNull("recordStatus")) {
                recordStatus = json.getInt("recordStatus");
            }
            if (json.has("jpUserId") && !json.isNull("jpUserId")) {
                jpUserId = json.getString("jpUserId");
            }
            if (json.has("jpUserAccountId") && !json.isNull("jpUserAccountId")) {
                jpUserAccountId = json.getString("jpUserAccountId");
            }
            if (json.has("receiveMoneyDisplayName") && !json.isNull("receiveMoneyDisplayName")) {
                receiveMoneyDisplayName = json.getString("receiveMoneyDisplayName");
            }
            // The JSON key read is nicVerifcationStatus, spelled exactly as written here, while
            // the field is nicVerificationStatus.
            if (json.has("nicVerifcationStatus") && !json.isNull("nicVerifcationStatus")) {
                nicVerificationStatus = json.getInt("nicVerifcationStatus");
            }
            if (json.has("receiveMoneyEnabled") && !json.isNull("receiveMoneyEnabled")) {
                receiveMoneyEnabled = json.getBoolean("receiveMoneyEnabled");
            }
        } catch (Exception e) {

        }
        return this;

    }

    public boolean isDefaultStatus() {
        return defaultStatus;
    }

    public int getNicVerificationStatus() {
        return nicVerificationStatus;
    }

    public boolean isReceiveMoneyEnabled() {
        return receiveMoneyEnabled;
    }

    public String getMandateId() {
        return mandateId;
    }

    public int getJustPayType() {
        return justPayType;
    }

    private String balance; public String getBalance() { return balance; }
}

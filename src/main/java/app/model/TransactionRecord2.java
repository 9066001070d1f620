/*
 * Holds one transaction as received in JSON, covering general payment fields, smh-prefixed fields,
 * charity names in En, Si and Ta, a nested Bank and a list of nested transactions of the same
 * type. fromJson reads each key that is present and non-null into its field and returns the same
 * instance, and the getters expose the stored values. Strings start as "" and numbers as 0, except
 * recordStatus, which starts at 2. fundTransferBank starts as null, and the nested list starts
 * empty. A swallowed exception stops parsing at the failing key, so a partly filled record can
 * still come back.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionRecord2 implements Serializable {

    @SuppressWarnings("unused")
    private static final String TAG = TransactionRecord2.class.getSimpleName();
    /**
     * Stays null unless fromJson finds a non-null "fundTransferBank" object. Code using
     * getFundTransferBank must handle null.
     */
    private Bank fundTransferBank;
    private int transactionId = 0;
    private double amountInPoints = 0;
    private int transactionType = 0;
    /**
     * The empty-string defaults mean that text getters return "" instead of null when the JSON
     * lacks the key or holds null there.
     */
    private String reference = "";
    private String description = "";
    @SuppressWarnings("unused")
    private String deviceId = "";
    private long createdDate = 0;
    private String telcoRef = "";
    private String utilRef = "";
    /**
     * Filled from the key "reloadOrUtilityPaymentAmountInPoints"; the key name differs from the
     * field name.
     */
    private double reloadOrUtilityPaymentAmount = 0;
    private String cardOrAccountNumber = "";
    private double discountAmountInPoints = 0;
    private double convenienceFeeAmountInPoints = 0;
    private String mobileOrAccountNumber = "";
    /**
     * paymentMethod, type, status, loanStatus and transactionType are each read from their own
     * key, so a record can carry different values in them.
     */
    private int paymentMethod = 0;
    private int type = 0;
    private double cashbackAmountInPoints = 0;
    private String billTitle = "";
    private String loanId = "";
    private int loanStatus = 0;
    private int status = 0;
    private int productId = 0;
    private int utilityType = 0;

    /**
     * Filled from the key spelled "moneyTranferToFirstName"; the key string must match the JSON
     * exactly, not the field name.
     */
    private String moneyTransferToFirstName = "";
    private String displayName = "";
    /**
     * Starts at 2, not 0, so a record whose JSON lacks "recordStatus" reports 2 from
     * getRecordStatus.
     */
    private int recordStatus = 2;


    /**
     * The smh fields are filled only from keys with the same smh-prefixed names, and they keep 0
     * or "" when those keys are absent.
     */
    private double smhAmount = 0;
    private double smhFee = 0;
    private double smhRateOffered = 0;
    private String smhNote = "";
    private String smhCurrencyCode = "";
    private String smhAccountNumber = "";
    private String smhAccountName = "";
    private String smhBankName = "";
    private String smhReference = "";
    private String smhBankCode = "";
    private String smhMobileNumber = "";

    /**
     * Starts empty and non-null, so the getter does not return null. fromJson only appends to it,
     * and nothing shown clears it.
     */
    private ArrayList<TransactionRecord2> foreignCashTransferPushList = new ArrayList<>();
    /**
     * Both totals are read straight from their own keys; nothing here sums them from the nested
     * list.
     */
    private double smhTotalAmount = 0;
    private double smhTotalServiceFee = 0;

    /**
     * Filled from charityNameEn, charityNameTa and charityNameSi in that order; each stays "" when
     * its key is missing.
     */
    private String charityNameEn = "";
    private String charityNameSi = "";
    private String charityNameTa = "";

    public String getSmhNote() {
        return smhNote;
    }

    public double getSmhRateOffered() {
        return smhRateOffered;
    }

    public String getSmhReference() {
        return smhReference;
    }

    public double getSmhTotalAmount() {
        return smhTotalAmount;
    }

    public double getSmhTotalServiceFee() {
        return smhTotalServiceFee;
    }

    public int getStatus() {
        return status;
    }

    public String getTelcoRef() {
        return telcoRef;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public String getUtilRef() {
        return utilRef;
    }

    /**
     * Every step guards with has and isNull, so absent and null keys leave defaults or earlier
     * values in place. All reads share one try block. A null json, a value a getter cannot
     * convert, or a failure in the nested parsing throws, and the exception is swallowed. Reading
     * stops at that key: fields before it hold their new values, and the rest keep what they had.
     * The same instance is always returned.
     */
    public TransactionRecord2 fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.transactionId = json.getInt("id");
            if (json.has("amountInPoints") && !json.isNull("amountInPoints"))
                this.amountInPoints = json.getDouble("amountInPoints");
            if (json.has("transactionType") && !json.isNull("transactionType"))
                this.transactionType = json.getInt("transactionType");
            if (json.has("reference") && !json.isNull("reference"))
                this.reference = json.getString("reference");
            if (json.has("description") && !json.isNull("description"))
                this.description = json.getString("description");
            if (json.has("deviceId") && !json.isNull("deviceId"))
                this.deviceId = json.getString("deviceId");
            // Read with getLong, so values beyond the int range fit; it is 0 when absent.
            if (json.has("createdDate") && !json.isNull("createdDate"))
                this.createdDate = json.getLong("createdDate");
            if (json.has("telcoRef") && !json.isNull("telcoRef"))
                this.telcoRef = json.getString("telcoRef");
            if (json.has("utilRef") && !json.isNull("utilRef"))
                this.utilRef = json.getString("utilRef");
            if (json.has("reloadOrUtilityPaymentAmountInPoints") && !json.isNull("reloadOrUtilityPaymentAmountInPoints"))
                this.reloadOrUtilityPaymentAmount = json.getDouble("reloadOrUtilityPaymentAmountInPoints");
            if (json.has("cardOrAccountNumber") && !json.isNull("cardOrAccountNumber"))
                this.cardOrAccountNumber = json.getString("cardOrAccountNumber");
            if (json.has("discountAmountInPoints") && !json.isNull("discountAmountInPoints"))
                this.discountAmountInPoints = json.getDouble("discountAmountInPoints");
            if (json.has("convenienceFeeAmountInPoints") && !json.isNull("convenienceFeeAmountInPoints"))
                this.convenienceFeeAmountInPoints = json.getDouble("convenienceFeeAmountInPoints");
            if (json.has("cashbackAmountInPoints") && !json.isNull("cashbackAmountInPoints"))
                this.cashbackAmountInPoints = json.getDouble("cashbackAmountInPoints");
            if (json.has("mobileOrAccountNumber") && !json.isNull("mobileOrAccountNumber"))
                this.mobileOrAccountNumber = json.getString("mobileOrAccountNumber");
            if (json.has("paymentMethod") && !json.isNull("paymentMethod"))
                this.paymentMethod = json.getInt("paymentMethod");
            if (json.has("billTitle") && !json.isNull("billTitle"))
                this.billTitle = json.getString("billTitle");
            if (json.has("loanId") && !json.isNull("loanId"))
                this.loanId = json.getString("loanId");
            if (json.has("loanStatus") && !json.isNull("loanStatus"))
                this.loanStatus = json.getInt("loanStatus");
            if (json.has("status") && !json.isNull("status"))
                this.status = json.getInt("status");
            if (json.has("type") && !json.isNull("type"))
                this.type = json.getInt("type");
            if (json.has("productId") && !json.isNull("productId"))
                this.productId = json.getInt("productId");
            if (json.has("utilityType") && !json.isNull("utilityType"))
                this.utilityType = json.getInt("utilityType");
            // The nested object is handed to Bank.parseJson on a fresh Bank, and the result is
            // stored. If that call or getJSONObject throws, no key after this one is read.
            if (json.has("fundTransferBank") && !json.isNull("fundTransferBank"))
                this.fundTransferBank = new Bank().parseJson(json.getJSONObject("fundTransferBank"));
            if (json.has("moneyTranferToFirstName") && !json.isNull("moneyTranferToFirstName"))
                this.moneyTransferToFirstName = json.getString("moneyTranferToFirstName");
            if (json.has("displayName") && !json.isNull("displayName"))
                this.displayName = json.getString("displayName");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");

            if (json.has("smhAmount") && !json.isNull("smhAmount"))
                this.smhAmount = json.getDouble("smhAmount");
            if (json.has("smhFee") && !json.isNull("smhFee"))
                this.smhFee = json.getDouble("smhFee");
            if (json.has("smhRateOffered") && !json.isNull("smhRateOffered"))
                this.smhRateOffered = json.getDouble("smhRateOffered");
            if (json.has("smhNote") && !json.isNull("smhNote"))
                this.smhNote = json.getString("smhNote");
            if (json.has("smhCurrencyCode") && !json.isNull("smhCurrencyCode"))
                this.smhCurrencyCode = json.getString("smhCurrencyCode");
            if (json.has("smhAccountNumber") && !json.isNull("smhAccountNumber"))
                this.smhAccountNumber = json.getString("smhAccountNumber");
            if (json.has("smhAccountName") && !json.isNull("smhAccountName"))
                this.smhAccountName = json.getString("smhAccountName");
            if (json.has("smhBankName") && !json.isNull("smhBankName"))
                this.smhBankName = json.getString("smhBankName");
            if (json.has("smhReference") && !json.isNull("smhReference"))
                this.smhReference = json.getString("smhReference");
            if (json.has("smhBankCode") && !json.isNull("smhBankCode"))
                this.smhBankCode = json.getString("smhBankCode");
            if (json.has("smhMobileNumber") && !json.isNull("smhMobileNumber"))
                this.smhMobileNumber = json.getString("smhMobileNumber");
            if (json.has("smhTotalAmount") && !json.isNull("smhTotalAmount"))
                this.smhTotalAmount = json.getDouble("smhTotalAmount");
            if (json.has("smhTotalServiceFee") && !json.isNull("smhTotalServiceFee"))
                this.smhTotalServiceFee = json.getDouble("smhTotalServiceFee");

            if (json.has("charityNameEn") && !json.isNull("charityNameEn"))
                this.charityNameEn = json.getString("charityNameEn");
            if (json.has("charityNameTa") && !json.isNull("charityNameTa"))
                this.charityNameTa = json.getString("charityNameTa");
            if (json.has("charityNameSi") && !json.isNull("charityNameSi"))
                this.charityNameSi = json.getString("charityNameSi");

            // This key is read last, so a failure here leaves every scalar field already filled.
            // Each array element is parsed by a new TransactionRecord2, which recurses into that
            // element's own list, so nesting depth follows the JSON. Entries are appended to the
            // existing list: calling fromJson twice on one instance with a two-element array
            // leaves four entries. An element that is not an object makes getJSONObject throw,
            // which keeps the earlier entries and drops the rest.
            if(json.has("foreignCashTransferPushList") && !json.isNull("foreignCashTransferPushList")) {
                JSONArray array = json.getJSONArray("foreignCashTransferPushList");
                for(int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    this.foreignCashTransferPushList.add(new TransactionRecord2().fromJson(jsonObject));
                }
            }

        } catch (Exception ignored) {

        }
        // Returns this even after a swallowed failure, so callers get a possibly partial record
        // and no error.
        return this;
    }

    public double getAmountInPoints() {
        return amountInPoints;
    }

    public String getBillTitle() {
        return billTitle;
    }

    public String getCardOrAccountNumber() {
        return cardOrAccountNumber;
    }

    public double getCashbackAmountInPoints() {
        return cashbackAmountInPoints;
    }

    public String getCharityNameEn() {
        return charityNameEn;
    }

    public String getCharityNameSi() {
        return charityNameSi;
    }

    public String getCharityNameTa() {
        return charityNameTa;
    }

    public double getConvenienceFeeAmountInPoints() {
        return convenienceFeeAmountInPoints;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscountAmountInPoints() {
        return discountAmountInPoints;
    }

    /**
     * Returns the live list, so a caller's changes to it alter this record.
     */
    public ArrayList<TransactionRecord2> getForeignCashTransferPushList() {
        return foreignCashTransferPushList;
    }

    public Bank getFundTransferBank() {
        return fundTransferBank;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getLoanId() {
        return loanId;
    }

    public String getMobileOrAccountNumber() {
        return mobileOrAccountNumber;
    }

    public String getMoneyTransferToFirstName() {
        return moneyTransferToFirstName;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Returns 2 when the JSON had no usable "recordStatus", because of the field's default.
     */
    public int getRecordStatus() {
        return recordStatus;
    }

    public double getReloadOrUtilityPaymentAmount() {
        return reloadOrUtilityPaymentAmount;
    }

    public String getSmhAccountName() {
        return smhAccountName;
    }

    public String getSmhAccountNumber() {
        return smhAccountNumber;
    }

    public double getSmhAmount() {
        return smhAmount;
    }

    public String getSmhBankName() {
        return smhBankName;
    }

    public String getSmhCurrencyCode() {
        return smhCurrencyCode;
    }

    public double getSmhFee() {
        return smhFee;
    }

    private String payeeName; public String getPayeeName() { return payeeName; }
}

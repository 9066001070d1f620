/*
 * Holds one transaction as JSON delivers it: amounts in points, references, dates, loan and
 * utility details, a nested fundTransferBank object, a group of smh-prefixed transfer fields, and
 * child records in foreignCashTransferPushList. parseJson copies each present, non-null key into
 * its field and parses each child with a fresh TransactionRecord, so children may hold children of
 * their own. Because the JSONObject field is transient, writeObject and readObject carry it as
 * JSON text so the record survives Java serialization. Many parsed fields have no getter here.
 */
package app.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRecord implements Serializable {

    private static final String TAG = TransactionRecord.class.getSimpleName();

    /**
     * Strings start empty and numbers at 0, and a key that is absent or JSON null keeps that
     * default.
     */
    private int id = 0;
    private double amountInPoints = 0;
    private int transactionType = 0;
    private String reference = "";
    private String description = "";
    private String deviceId = "";
    private long createdDate = 0;
    private String telcoRef = "";
    private String utilRef = "";
    private double reloadOrUtilityPaymentAmountInPoints = 0;
    private String cardOrAccountNumber = "";
    private double discountAmountInPoints = 0;
    private double convenienceFeeAmountInPoints = 0;
    private String mobileOrAccountNumber = "";
    private int paymentMethod = 0;
    private int type = 0;
    private double cashbackAmountInPoints = 0;
    private String billTitle = "";
    private int userLoanId = 0;
    private int loanStatus = 0;
    private int status = 0;
    private int productId = 0;
    private int utilityType = 0;
    /**
     * Transient, so default serialization skips it and writeObject and readObject carry it
     * instead. It stays non-null: it starts as an empty object, and parseJson replaces it only
     * with a getJSONObject result, which is never null.
     */
    private transient JSONObject fundTransferBank = new JSONObject();
    private String moneyTransferToFirstName = "";
    private String displayName = "";
    /**
     * Defaults to 2 rather than 0, so a record without a recordStatus key holds 2.
     */
    private int recordStatus = 2;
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
     * parseJson appends to this list without clearing it, so parsing the same record twice gives
     * each child twice.
     */
    private ArrayList<TransactionRecord> foreignCashTransferPushList = new ArrayList<>();
    private double smhTotalAmount = 0;
    private double smhTotalServiceFee = 0;

    /**
     * parseJson calls this constructor for child records. Java deserialization does not run it or
     * the field initializers.
     */
    public TransactionRecord() {
    }

    public double getAmountInPoints() {
        return amountInPoints;
    }

    public String getBillTitle() {
        return billTitle;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the stored object itself, so a caller's changes show up in this record and in what
     * writeObject saves later.
     */
    public JSONObject getFundTransferBank() {
        return fundTransferBank;
    }

    public String getMobileOrAccountNumber() {
        return mobileOrAccountNumber;
    }

    public String getMoneyTransferToFirstName() {
        return moneyTransferToFirstName;
    }

    public int getProductId() {
        return productId;
    }

    public String getSmhAccountName() {
        return smhAccountName;
    }

    public String getSmhAccountNumber() {
        return smhAccountNumber;
    }

    public String getSmhBankCode() {
        return smhBankCode;
    }

    public String getSmhMobileNumber() {
        return smhMobileNumber;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getType() {
        return type;
    }

    public String getUtilRef() {
        return utilRef;
    }

    public int getUtilityType() {
        return utilityType;
    }

    /**
     * Writes the non-transient fields first and fundTransferBank as a string after them;
     * readObject must read them back in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // An empty object is written as {}, which readObject parses back into an empty object.
        out.writeObject(fundTransferBank.toString());
    }

    /**
     * Restores the default fields, then rebuilds fundTransferBank from the string written after
     * them. Initializers do not run during deserialization, so without this assignment the field
     * would be null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // The cast expects the next object to be the String that writeObject wrote; any other
            // type throws ClassCastException.
            fundTransferBank = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            // Wrapping keeps within the exceptions readObject may declare, so malformed JSON text
            // fails the whole read instead of leaving a half-built record.
            throw new IOException(e);
        }
    }

    /**
     * Returns this after copying keys in the written order inside one try. An exception, for
     * example from a key whose value cannot be converted, skips every later key, including the
     * child list read last, while earlier fields keep their new values.
     */
    public TransactionRecord parseJson(JSONObject jsonObject) {
        try {

            if (jsonObject.has("id")
                    && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("amountInPoints")
                    && !jsonObject.isNull("amountInPoints")) {
                amountInPoints = jsonObject.getDouble("amountInPoints");
            }

            if (jsonObject.has("transactionType")
                    && !jsonObject.isNull("transactionType")) {
                transactionType = jsonObject.getInt("transactionType");
            }

            if (jsonObject.has("reference")
                    && !jsonObject.isNull("reference")) {
                reference = jsonObject.getString("reference");
            }

            if (jsonObject.has("description")
                    && !jsonObject.isNull("description")) {
                description = jsonObject.getString("description");
            }

            if (jsonObject.has("deviceId")
                    && !jsonObject.isNull("deviceId")) {
                deviceId = jsonObject.getString("deviceId");
            }

            if (jsonObject.has("createdDate")
                    && !jsonObject.isNull("createdDate")) {
                createdDate = jsonObject.getLong("createdDate");
            }

            if (jsonObject.has("telcoRef")
                    && !jsonObject.isNull("telcoRef")) {
                telcoRef = jsonObject.getString("telcoRef");
            }

            if (jsonObject.has("utilRef")
                    && !jsonObject.isNull("utilRef")) {
                utilRef = jsonObject.getString("utilRef");
            }

            if (jsonObject.has("reloadOrUtilityPaymentAmountInPoints")
                    && !jsonObject.isNull("reloadOrUtilityPaymentAmountInPoints")) {
                reloadOrUtilityPaymentAmountInPoints = jsonObject.getDouble("reloadOrUtilityPaymentAmountInPoints");
            }

            if (jsonObject.has("cardOrAccountNumber")
                    && !jsonObject.isNull("cardOrAccountNumber")) {
                cardOrAccountNumber = jsonObject.getString("cardOrAccountNumber");
            }

            if (jsonObject.has("discountAmountInPoints")
                    && !jsonObject.isNull("discountAmountInPoints")) {
                discountAmountInPoints = jsonObject.getDouble("discountAmountInPoints");
            }

            if (jsonObject.has("convenienceFeeAmountInPoints")
                    && !jsonObject.isNull("convenienceFeeAmountInPoints")) {
                convenienceFeeAmountInPoints = jsonObject.getDouble("convenienceFeeAmountInPoints");
            }

            if (jsonObject.has("cashbackAmountInPoints")
                    && !jsonObject.isNull("cashbackAmountInPoints")) {
                cashbackAmountInPoints = jsonObject.getDouble("cashbackAmountInPoints");
            }

            if (jsonObject.has("mobileOrAccountNumber")
                    && !jsonObject.isNull("mobileOrAccountNumber")) {
                mobileOrAccountNumber = jsonObject.getString("mobileOrAccountNumber");
            }

            if (jsonObject.has("paymentMethod")
                    && !jsonObject.isNull("paymentMethod")) {
                paymentMethod = jsonObject.getInt("paymentMethod");
            }

            if (jsonObject.has("billTitle")
                    && !jsonObject.isNull("billTitle")) {
                billTitle = jsonObject.getString("billTitle");
            }

            if (jsonObject.has("userLoanId")
                    && !jsonObject.isNull("userLoanId")) {
                userLoanId = jsonObject.getInt("userLoanId");
            }

            if (jsonObject.has("loanStatus")
                    && !jsonObject.isNull("loanStatus")) {
                loanStatus = jsonObject.getInt("loanStatus");
            }

            if (jsonObject.has("status")
                    && !jsonObject.isNull("status")) {
                status = jsonObject.getInt("status");
            }

            if (jsonObject.has("type")
                    && !jsonObject.isNull("type")) {
                type = jsonObject.getInt("type");
            }

            if (jsonObject.has("productId")
                    && !jsonObject.isNull("productId")) {
                productId = jsonObject.getInt("productId");
            }

            if (jsonObject.has("utilityType")
                    && !jsonObject.isNull("utilityType")) {
                utilityType = jsonObject.getInt("utilityType");
            }

            // getJSONObject throws if the value is not an object, which ends parsing here and
            // leaves fundTransferBank unchanged.
            if (jsonObject.has("fundTransferBank")
                    && !jsonObject.isNull("fundTransferBank")) {
                fundTransferBank = jsonObject.getJSONObject("fundTransferBank");
            }

            // The key read is moneyTranferToFirstName, which differs from the field name; the
            // value loads only when the JSON uses this exact key.
            if (jsonObject.has("moneyTranferToFirstName")
                    && !jsonObject.isNull("moneyTranferToFirstName")) {
                moneyTransferToFirstName = jsonObject.getString("moneyTranferToFirstName");
            }

            if (jsonObject.has("displayName")
                    && !jsonObject.isNull("displayName")) {
                displayName = jsonObject.getString("displayName");
            }

            if (jsonObject.has("recordStatus")
                    && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            if (jsonObject.has("smhAmount")
                    && !jsonObject.isNull("smhAmount")) {
                smhAmount = jsonObject.getDouble("smhAmount");
            }

            if (jsonObject.has("smhFee")
                    && !jsonObject.isNull("smhFee")) {
                smhFee = jsonObject.getDouble("smhFee");
            }

            if (jsonObject.has("smhRateOffered")
                    && !jsonObject.isNull("smhRateOffered")) {
                smhRateOffered = jsonObject.getDouble("smhRateOffered");
            }

            if (jsonObject.has("smhNote")
                    && !jsonObject.isNull("smhNote")) {
                smhNote = jsonObject.getString("smhNote");
            }

            if (jsonObject.has("smhCurrencyCode")
                    && !jsonObject.isNull("smhCurrencyCode")) {
                smhCurrencyCode = jsonObject.getString("smhCurrencyCode");
            }

            if (jsonObject.has("smhAccountNumber")
                    && !jsonObject.isNull("smhAccountNumber")) {
                smhAccountNumber = jsonObject.getString("smhAccountNumber");
            }

            if (jsonObject.has("smhAccountName")
                    && !jsonObject.isNull("smhAccountName")) {
                smhAccountName = jsonObject.getString("smhAccountName");
            }

            if (jsonObject.has("smhBankName")
                    && !jsonObject.isNull("smhBankName")) {
                smhBankName = jsonObject.getString("smhBankName");
            }

            if (jsonObject.has("smhReference")
                    && !jsonObject.isNull("smhReference")) {
                smhReference = jsonObject.getString("smhReference");
            }

            if (jsonObject.has("smhBankCode")
                    && !jsonObject.isNull("smhBankCode")) {
                smhBankCode = jsonObject.getString("smhBankCode");
            }

            if (jsonObject.has("smhMobileNumber")
                    && !jsonObject.isNull("smhMobileNumber")) {
                smhMobileNumber = jsonObject.getString("smhMobileNumber");
            }

            // smhTotalAmount and smhTotalServiceFee are stored as given; nothing here sums the
            // child list into them.
            if (jsonObject.has("smhTotalAmount")
                    && !jsonObject.isNull("smhTotalAmount")) {
                smhTotalAmount = jsonObject.getDouble("smhTotalAmount");
            }

            if (jsonObject.has("smhTotalServiceFee")
                    && !jsonObject.isNull("smhTotalServiceFee")) {
                smhTotalServiceFee = jsonObject.getDouble("smhTotalServiceFee");
            }

            // Every element must be an object. If one is not, getJSONObject throws, and the catch
            // keeps the children added so far and drops the rest.
            if (jsonObject.has("foreignCashTransferPushList")
                    && !jsonObject.isNull("foreignCashTransferPushList")) {
                JSONArray jsonArray = jsonObject.getJSONArray("foreignCashTransferPushList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject pushJson = jsonArray.getJSONObject(i);
                    // Each child runs its own parseJson with its own try, so a failure inside a
                    // child ends only that child's parsing, and the child is still added. Example:
                    // an array of three objects where the second has an unconvertible
                    // amountInPoints gives three children; the second keeps its id, and its fields
                    // from amountInPoints onward stay at their defaults.
                    foreignCashTransferPushList.add(new TransactionRecord().parseJson(pushJson));
                }
            }

        } catch (Exception e) {

        }
        return this;
    }
}

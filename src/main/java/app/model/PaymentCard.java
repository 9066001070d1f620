/*
 * Holds the data for one payment source, which Gson maps from the JSON keys named in the
 * @SerializedName annotations. It covers the card id and number, token, many boolean kind and
 * refund flags, balance, currency, bulk-posting counts and a nested BankAccount. Setters let code
 * build or adjust an instance locally, while Gson writes fields directly, so no setter runs during
 * deserialization. isCard and isVerified derive their answers from several stored fields.
 */
package app.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class PaymentCard implements Serializable {

    /**
     * Each annotation repeats its field name, which keeps the JSON key fixed even if the field is
     * later renamed.
     */
    @SerializedName("cardId")
    private String cardId;

    @SerializedName("nicVerificationStatus")
    private int nicVerificationStatus;

    @SerializedName("cardNumber")
    private String cardNumber;

    @SerializedName("tokenId")
    private String tokenId;

    /**
     * Booleans named isX get setters named setX and getters named isX, so setDefault writes
     * isDefault and isDefault() reads it.
     */
    @SerializedName("isDefault")
    private boolean isDefault;

    @SerializedName("isDisabled")
    private boolean isDisabled;

    @SerializedName("isLoyaltyPoints")
    private boolean isLoyaltyPoints;

    @SerializedName("cardType")
    private int cardType;

    @SerializedName("accountDetails")
    private BankAccount accountDetails;

    /**
     * Initialized fields keep these defaults when the JSON omits their key, because Gson creates
     * the object through the implicit no-argument constructor before it fills fields.
     */
    @SerializedName("paymentSource")
    private String paymentSource = "";

    @SerializedName("isInAppCredits")
    private boolean isInAppCredits = false;

    @SerializedName("isWallet")
    private boolean isWallet = false;

    @SerializedName("isAccount")
    private boolean isAccount = false;

    @SerializedName("tokenType")
    private int tokenType = 0;

    @SerializedName("isEZCash")
    private boolean isEZCash = false;

    @SerializedName("isRefundedPoints")
    private boolean isRefundedPoints = false;

    @SerializedName("isRefundedMoney")
    private boolean isRefundedMoney = false;

    @SerializedName("isCardRefundedMoney")
    private boolean isCardRefundedMoney = false;

    @SerializedName("isAccountRefundedMoney")
    private boolean isAccountRefundedMoney = false;

    @SerializedName("hideBalance")
    private boolean hideBalance = false;

    @SerializedName("currencyCode")
    private String currencyCode = "";

    @SerializedName("isBulkPosting")
    private boolean isBulkPosting = false;

    @SerializedName("availableBulkPostingsCount")
    private int availableBulkPostingsCount = 0;

    private boolean bulkPostingChosen = false;

    @SerializedName("balance")
    private double balance = 0;

    /**
     * Public and changeable both directly and through setPrefix. It starts as "55", and nothing in
     * this class uses it besides its accessors.
     */
    public String prefix = "55";

    public void setAccountRefundedMoney(boolean accountRefundedMoney) {
        isAccountRefundedMoney = accountRefundedMoney;
    }

    public void setAvailableBulkPostingsCount(int availableBulkPostingsCount) {
        this.availableBulkPostingsCount = availableBulkPostingsCount;
    }

    public void setBulkPosting(boolean bulkPosting) {
        isBulkPosting = bulkPosting;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardRefundedMoney(boolean cardRefundedMoney) {
        isCardRefundedMoney = cardRefundedMoney;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public void setEZCash(boolean EZCash) {
        isEZCash = EZCash;
    }

    public void setHideBalance(boolean hideBalance) {
        this.hideBalance = hideBalance;
    }

    public void setInAppCredits(boolean inAppCredits) {
        isInAppCredits = inAppCredits;
    }

    public void setLoyaltyPoints(boolean loyaltyPoints) {
        isLoyaltyPoints = loyaltyPoints;
    }

    public void setBulkPostingChosen(boolean bulkPostingChosen) {
        this.bulkPostingChosen = bulkPostingChosen;
    }

    public void setNicVerificationStatus(int nicVerificationStatus) {
        this.nicVerificationStatus = nicVerificationStatus;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }

    public void setRefundedPoints(boolean refundedPoints) {
        isRefundedPoints = refundedPoints;
    }

    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setWallet(boolean wallet) {
        isWallet = wallet;
    }

    public BankAccount getAccountDetails() {
        return accountDetails;
    }

    public double getBalance() {
        return balance;
    }

    public int getAvailableBulkPostingsCount() {
        return availableBulkPostingsCount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getNicVerificationStatus() {
        return nicVerificationStatus;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    public int getTokenType() {
        return tokenType;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isAccount() {
        return isAccount;
    }

    public boolean isAccountRefundedMoney() {
        return isAccountRefundedMoney;
    }

    public boolean isBulkPosting() {
        return isBulkPosting;
    }

    public boolean isCardRefundedMoney() {
        return isCardRefundedMoney;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public boolean isEZCash() {
        return isEZCash;
    }

    public boolean isHideBalance() {
        return hideBalance;
    }

    public boolean isInAppCredits() {
        return isInAppCredits;
    }

    public boolean isLoyaltyPoints() {
        return isLoyaltyPoints;
    }

    public boolean isBulkPostingChosen() {
        return bulkPostingChosen;
    }

    public boolean isRefundedMoney() {
        return isRefundedMoney;
    }

    public boolean isRefundedPoints() {
        return isRefundedPoints;
    }

    public boolean isWallet() {
        return isWallet;
    }

    public void setAccount(boolean account) {
        this.isAccount = account;
    }

    public void setAccountDetails(BankAccount accountDetails) {
        this.accountDetails = accountDetails;
    }

    /**
     * Returns tokenId under a different name; the class has no getTokenId.
     */
    public String getCardToken() { return tokenId; }
    /**
     * True only when nicVerificationStatus equals 2. The default 0, and any other value, gives
     * false.
     */
    public boolean isVerified() { return nicVerificationStatus == 2; }
    @SerializedName("cardBrand") private String cardBrand;
    public String getCardBrand() { return cardBrand; }
    @SerializedName("issuerId") private int issuerId;
    public int getIssuerId() { return issuerId; }
    public void setRefundedMoney(boolean refundedMoney) { isRefundedMoney = refundedMoney; }
    /**
     * An account never counts as a card; otherwise a card needs a non-empty cardId. The null test
     * runs first so length() is never called on null. With isAccount false, a cardId of null or ""
     * gives false and "123" gives true.
     */
    public boolean isCard() { return !isAccount && cardId != null && cardId.length() > 0; }

    /**
     * Local selection state with a setter but no getter; Gson still reads and writes it under the
     * key selected.
     */
    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * cardName can be set but has no getter in this class.
     */
    private String cardName; public void setCardName(String cardName) { this.cardName = cardName; }
}

package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A saved card as the manage-cards screen lists it. It is stored in preferences as JSON under
 * the same keys as app.model.PaymentCard, so the stored list reads back as payment cards.
 */
public class CardDetails implements Serializable {
    @SerializedName("cardId")
    private String id;
    @SerializedName("cardNumber")
    private String cardNumber;
    @SerializedName("cardType")
    private int cardType;
    @SerializedName("tokenType")
    private int tokenType;
    @SerializedName("version")
    private String version;
    @SerializedName("paymentSource")
    private String paymentSource = "";
    @SerializedName("isDefault")
    private boolean isDefault;
    @SerializedName("isLocked")
    private boolean locked;
    @SerializedName("status")
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getStatus() {
        return status;
    }
}

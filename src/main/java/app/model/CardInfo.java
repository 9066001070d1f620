package app.model;

import java.io.Serializable;

/**
 * One reload on the payment screen: the account or mobile number to reload, the amount as
 * entered, and the product it is bought as.
 */
public class CardInfo implements Serializable {
    private String mobileNumber;
    private String amount;
    private int productId;
    private ItemInfo product;

    public CardInfo(String mobileNumber, String amount, int productId, ItemInfo product) {
        this.mobileNumber = mobileNumber;
        this.amount = amount;
        this.productId = productId;
        this.product = product;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getAmount() {
        return amount;
    }

    public int getProductId() {
        return productId;
    }

    public ItemInfo getProduct() {
        return product;
    }
}

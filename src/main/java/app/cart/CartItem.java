/*
 * Models one cart line parsed from JSON: identifiers, several status codes, a quantity, a stock
 * flag and an optional nested ShopProduct. fromJson fills the fields in place and returns this,
 * and setQty lets callers change the quantity after parsing.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

public class CartItem implements Serializable {
    private static final String TAG = "CartItem";
    private long id = 0;//record id
    private int recordStatus = 0;
    private int qty = 0;
    private boolean inStock = false;
    /**
     * Stays null unless the JSON has a non-null "shopProduct" object.
     */
    private ShopProduct shopProduct=null;//shop product
    private int shopRecordStatus=0;//shop product status
    private int buyerRecordStatus=0;//buyer cart status

    public long getId() {
        return id;
    }

    public int getQty() {
        return qty;
    }

    /**
     * Changes only the local field.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    public ShopProduct getShopProduct() {
        return shopProduct;
    }

    public int getShopRecordStatus() {
        return shopRecordStatus;
    }

    /**
     * Keys are read in a fixed order, and any that are absent or JSON null are skipped. The nested
     * product is parsed last by ShopProduct.fromJson. getJSONObject throws if "shopProduct" is not
     * an object, and the catch then leaves shopProduct null while keeping all earlier fields. If
     * "qty" holds "two", getInt throws, so inStock and shopProduct keep false and null.
     */
    public CartItem fromJson(JSONObject jsonObject) {

        try {
            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            if (jsonObject.has("shopRecordStatus") && !jsonObject.isNull("shopRecordStatus")) {
                shopRecordStatus = jsonObject.getInt("shopRecordStatus");
            }

            //buyer cart status
            if (jsonObject.has("buyerRecordStatus") && !jsonObject.isNull("buyerRecordStatus")) {
                buyerRecordStatus = jsonObject.getInt("buyerRecordStatus");
            }

            //record status
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            //quantity
            if (jsonObject.has("qty") && !jsonObject.isNull("qty")) {
                qty = jsonObject.getInt("qty");
            }

            //in stock
            if (jsonObject.has("inStock") && !jsonObject.isNull("inStock")) {
                inStock = jsonObject.getBoolean("inStock");
            }

            //shop product
            if (jsonObject.has("shopProduct") && !jsonObject.isNull("shopProduct")) {
                shopProduct = new ShopProduct().fromJson(jsonObject.getJSONObject("shopProduct"));
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}

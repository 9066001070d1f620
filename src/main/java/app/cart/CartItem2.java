/*
 * A slimmer cart line that keeps only an id, a record status and a nested MarketplaceProduct,
 * filled in place by fromJson, which returns this.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

public class CartItem2 implements Serializable {
    private static final String TAG = "CartItem2";
    private long id = 0;//record id
    private MarketplaceProduct shopProduct=null;//shop product
    private int recordStatus = 0;

    public MarketplaceProduct getShopProduct() {
        return shopProduct;
    }

    /**
     * Absent or null keys are skipped. If any getter throws, fields already read stay set and the
     * rest keep their defaults, so shopProduct may be null on return.
     */
    public CartItem2 fromJson(JSONObject jsonObject) {

        try {
            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            //shop product
            if (jsonObject.has("shopProduct") && !jsonObject.isNull("shopProduct")) {
                shopProduct = new MarketplaceProduct().fromJson(jsonObject.getJSONObject("shopProduct"));
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}

/*
 * Shop listing of a product, parsed from JSON with a nested MarketplaceProduct2 and
 * MarketplaceShop, plus stock quantity, price, delivery estimate and record status. fromJson fills
 * this instance and returns it, and CartItem and OrderItem use it for their "shopProduct" objects.
 * It reads the same keys as MarketplaceProduct except uniqueId, and it has no position or selected
 * quantity.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//shop product
public class ShopProduct implements Serializable {
    private static final String TAG = "ShopProduct";
    private long id = 0;//record id
    /**
     * Both nested objects start null and stay null unless their keys hold JSON objects.
     */
    private MarketplaceProduct2 product = null;//product
    private MarketplaceShop marketplaceShop = null;//Marketplace shop
    private int qty = 0;
    private double price = 0;
    private int estimatedDeliveryTimeInHours =0;//delivery time
    private int recordStatus = 0;

    public int getEstimatedDeliveryTimeInHours() {
        return estimatedDeliveryTimeInHours;
    }

    public long getId() {
        return id;
    }

    public MarketplaceShop getMarketplaceShop() {
        return marketplaceShop;
    }

    public double getPrice() {
        return price;
    }

    public MarketplaceProduct2 getProduct() {
        return product;
    }

    public int getQty() {
        return qty;
    }

    /**
     * Missing or JSON null keys are skipped. If "product" is a string, getJSONObject throws, and
     * the catch leaves marketplaceShop null and qty, price, delivery hours and record status at 0,
     * while id is kept.
     */
    public ShopProduct fromJson(JSONObject jsonObject) {

        try {
            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            //Marketplace product
            if (jsonObject.has("product") && !jsonObject.isNull("product")) {
                product = new MarketplaceProduct2().fromJson(jsonObject.getJSONObject("product"));
            }

            //marketplace Shop
            if (jsonObject.has("marketplaceShop") && !jsonObject.isNull("marketplaceShop")) {
                marketplaceShop = new MarketplaceShop().fromJson(jsonObject.getJSONObject("marketplaceShop"));
            }

            //quantity
            if (jsonObject.has("qty") && !jsonObject.isNull("qty")) {
                qty = jsonObject.getInt("qty");
            }

            //price
            if (jsonObject.has("price") && !jsonObject.isNull("price")) {
                price = jsonObject.getDouble("price");
            }

            //delivery time
            if (jsonObject.has("estimatedDeliveryTimeInHours") && !jsonObject.isNull("estimatedDeliveryTimeInHours")) {
                estimatedDeliveryTimeInHours = jsonObject.getInt("estimatedDeliveryTimeInHours");
            }

            //record status
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}

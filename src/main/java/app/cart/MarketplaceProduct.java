/*
 * A product offered by a shop, parsed from JSON with a nested MarketplaceProduct2 for product
 * details and a MarketplaceShop, plus price, stock quantity, delivery estimate and a unique id
 * string. fromJson fills the parsed fields in place and returns this. position and selectedQty are
 * never read from JSON and change only through their setters, so they are local state that
 * re-parsing leaves untouched. ShopCategory and CartItem2 build instances of this class.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//shop product
public class MarketplaceProduct implements Serializable {
    private static final String TAG = "MarketplaceProduct";
    private long id = 0;//record id
    private int recordStatus = 0;
    /**
     * product and marketplaceShop stay null when their keys are missing or JSON null.
     */
    private MarketplaceProduct2 product;//product
    private MarketplaceShop marketplaceShop;//Marketplace shop
    /**
     * Quantity as parsed from JSON; the amount chosen locally is kept apart in selectedQty.
     */
    private int qty = 0;
    private double price = 0;
    private int estimatedDeliveryTimeInHours =0;
    private int position = 0;
    private String uniqueId = "";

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
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Keys are read in the order below, and only when present and non-null. The nested objects
     * catch their own errors, but getJSONObject throws when "product" or "marketplaceShop" is not
     * an object. The catch then skips every key after it, such as price and uniqueId.
     */
    public MarketplaceProduct fromJson(JSONObject jsonObject) {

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

            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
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

            //unique Id
            if (jsonObject.has("uniqueId") && !jsonObject.isNull("uniqueId")) {
                uniqueId = jsonObject.getString("uniqueId");
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }

    private int selectedQty = 0;

    public int getSelectedQty() {
        return selectedQty;
    }

    public void setSelectedQty(int selectedQty) {
        this.selectedQty = selectedQty;
    }
}

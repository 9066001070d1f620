/*
 * Builds an order from JSON by handing the cart object, the shop object and each element of the
 * items array to their own fromJson methods. Absent or null sections leave cart and shopDetails
 * null and items empty.
 */
package app.cart;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Order implements Serializable {
    private CartSummary cart;
    private MarketplaceShop shopDetails;
    private ArrayList<OrderItem> items = new ArrayList<>();

    public CartSummary getCart() {
        return cart;
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    public MarketplaceShop getShopDetails() {
        return shopDetails;
    }

    public Order fromJson(JSONObject object) {
        try {

            if (object.has("cart") && !object.isNull("cart")) {
                this.cart = new CartSummary().fromJson(object.getJSONObject("cart"));
            }

            if (object.has("shopDetails") && !object.isNull("shopDetails")) {
                shopDetails = new MarketplaceShop().fromJson(object.getJSONObject("shopDetails"));
            }

            // Items are appended, so a second fromJson call on one instance adds them again; an
            // element that is not an object throws and keeps only the items before it.
            if (object.has("items") && !object.isNull("items")) {
                for (int i = 0; i < object.getJSONArray("items").length(); i++) {
                    OrderItem item = new OrderItem().fromJson(object.getJSONArray("items").getJSONObject(i));
                    items.add(item);
                }
            }

        } catch (Exception e) {
        }

        return this;
    }
}

/*
 * One line of an order parsed from JSON: quantity, unit and total price, several date values as
 * longs, status codes, delivery hours, flags, and nested ShopProduct and CartSummary objects.
 * fromJson fills the instance in place and returns this. The selected flag is never read from JSON
 * and is set only through setSelected, so it holds local choice state that survives a fresh
 * fromJson call on the same object.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//Order items
public class OrderItem implements Serializable {
    private static final String TAG = "OrderItem";
    private long id = 0;//record id
    private int recordStatus = 0;
    private ShopProduct shopProduct = null;//shop Product
    /**
     * Parsed by CartSummary.fromJson on each call, so every item holds its own header object
     * rather than sharing one instance with other items.
     */
    private CartSummary cart = null;//Cart summary
    private long createdDate = 0;//created date
    private long deletedDate = 0;//deletion date
    private long updatedDate = 0;//last updated date
    private long dispatchDate = 0;//order dispatched date
    private int qty = 0;
    private double unitPrice = 0;
    /**
     * Taken from JSON as given; it is not computed from qty and unitPrice here.
     */
    private double totalPrice = 0;
    private int shopRecordStatus = 0;//shop product status
    private int buyerRecordStatus = 0;//buyer cart status
    private int deliverInHours = 0;//delivery time in hours
    private boolean favourite = false;
    /**
     * Local state only; false on every newly built item.
     */
    private boolean selected = false;
    private boolean checkedOut = false;

    public int getBuyerRecordStatus() {
        return buyerRecordStatus;
    }

    public CartSummary getCart() {
        return cart;
    }

    public int getDeliverInHours() {
        return deliverInHours;
    }

    public long getId() {
        return id;
    }

    public int getQty() {
        return qty;
    }

    public ShopProduct getShopProduct() {
        return shopProduct;
    }

    public int getShopRecordStatus() {
        return shopRecordStatus;
    }

    /**
     * Returns 0 when "totalPrice" was missing, even if qty and unitPrice were set.
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    /**
     * favourite and checkedOut are read first, then the remaining keys in the order below, each
     * only when present and not JSON null. A getter that throws ends parsing and keeps the earlier
     * fields. If "cart" holds a number, getJSONObject throws, and all dates, prices, statuses and
     * deliverInHours keep 0. Errors inside the nested ShopProduct and CartSummary parsers are
     * caught there and do not stop this method.
     */
    public OrderItem fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("favourite") && !jsonObject.isNull("favourite")) {
                favourite = jsonObject.getBoolean("favourite");
            }

            if (jsonObject.has("checkedOut") && !jsonObject.isNull("checkedOut")) {
                checkedOut = jsonObject.getBoolean("checkedOut");
            }

            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            //record status
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            //shop product
            if (jsonObject.has("shopProduct") && !jsonObject.isNull("shopProduct")) {
                // A fresh ShopProduct is built on every call, replacing any earlier one.
                shopProduct = new ShopProduct().fromJson(jsonObject.getJSONObject("shopProduct"));
            }

            //cart
            if (jsonObject.has("cart") && !jsonObject.isNull("cart")) {
                cart = new CartSummary().fromJson(jsonObject.getJSONObject("cart"));
            }

            //created date
            if (jsonObject.has("createdDate") && !jsonObject.isNull("createdDate")) {
                createdDate = jsonObject.getLong("createdDate");
            }

            //deleted date
            if (jsonObject.has("deletedDate") && !jsonObject.isNull("deletedDate")) {
                deletedDate = jsonObject.getLong("deletedDate");
            }

            //updated date
            if (jsonObject.has("updatedDate") && !jsonObject.isNull("updatedDate")) {
                updatedDate = jsonObject.getLong("updatedDate");
            }

            //dispatch date
            if (jsonObject.has("dispatchDate") && !jsonObject.isNull("dispatchDate")) {
                dispatchDate = jsonObject.getLong("dispatchDate");
            }

            //quantity
            if (jsonObject.has("qty") && !jsonObject.isNull("qty")) {
                qty = jsonObject.getInt("qty");
            }

            //unit price
            if (jsonObject.has("unitPrice") && !jsonObject.isNull("unitPrice")) {
                unitPrice = jsonObject.getDouble("unitPrice");
            }

            //total price
            if (jsonObject.has("totalPrice") && !jsonObject.isNull("totalPrice")) {
                totalPrice = jsonObject.getDouble("totalPrice");
            }

            //shop product status
            if (jsonObject.has("shopRecordStatus") && !jsonObject.isNull("shopRecordStatus")) {
                shopRecordStatus = jsonObject.getInt("shopRecordStatus");
            }

            //buyer cart status
            if (jsonObject.has("buyerRecordStatus") && !jsonObject.isNull("buyerRecordStatus")) {
                buyerRecordStatus = jsonObject.getInt("buyerRecordStatus");
            }

            //deliver In hours
            if (jsonObject.has("deliverInHours") && !jsonObject.isNull("deliverInHours")) {
                deliverInHours = jsonObject.getInt("deliverInHours");
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only flips the local flag; nothing else in the item changes.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

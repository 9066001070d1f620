/*
 * Order or cart header parsed from JSON: amounts and fees as doubles, status codes, date values as
 * longs, an order id, a nested Address and the user kept as JSON text. fromJson fills the instance
 * in place and returns it, and the getters expose the parsed values. OrderItem uses this parser
 * for its nested "cart" object.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//Cart Summary
public class CartSummary implements Serializable {
    private static final String TAG = "CartSummary";
    private long id = 0;//record id
    /**
     * Amounts are plain doubles as sent; nothing here rounds or sums them.
     */
    private double totalAmount = 0;//total amount
    private double convenienceFee = 0;//convenience fee
    private double deliveryFee = 0;//delivery fee
    private int shopStatus = 0;//shop status
    private long deliveredDate = 0;//delivered date
    private long createdDate = 0;//record creation date
    private int recordStatus = 0;
    /**
     * Holds the nested "user" object re-serialised with JSONObject.toString, so callers must parse
     * it again to read its fields. It stays empty when the key is absent.
     */
    private String user = "";//user object as JSON text
    /**
     * Null until a non-null "deliveryAddress" object is parsed.
     */
    private Address deliveryAddress = null;
    private int deliveryTimeInHours = 0;
    private int buyerStatus = 0;//buyers status
    private String orderId = "";

    public int getBuyerStatus() {
        return buyerStatus;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getDeliveredDate() {
        return deliveredDate;
    }

    /**
     * Can return null when the JSON had no delivery address.
     */
    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public int getDeliveryTimeInHours() {
        return deliveryTimeInHours;
    }

    public long getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public int getShopStatus() {
        return shopStatus;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getUser() {
        return user;
    }

    /**
     * buyerStatus and orderId are read first, then the other keys in the order below, and a key
     * that is missing or JSON null leaves its field unchanged. One catch covers every step, so a
     * throw stops parsing at that key. If "user" holds a string instead of an object,
     * getJSONObject throws, and deliveryAddress, deliveryFee and deliveryTimeInHours keep their
     * defaults.
     */
    public CartSummary fromJson(JSONObject jsonObject) {

        try {
            if (jsonObject.has("buyerStatus") && !jsonObject.isNull("buyerStatus")) {
                buyerStatus = jsonObject.getInt("buyerStatus");
            }

            if (jsonObject.has("orderId") && !jsonObject.isNull("orderId")) {
                orderId = jsonObject.getString("orderId");
            }

            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            //total Amount
            if (jsonObject.has("totalAmount") && !jsonObject.isNull("totalAmount")) {
                totalAmount = jsonObject.getDouble("totalAmount");
            }

            //convenience fee
            if (jsonObject.has("convenienceFee") && !jsonObject.isNull("convenienceFee")) {
                convenienceFee = jsonObject.getDouble("convenienceFee");
            }

            //delivered date
            if (jsonObject.has("deliveredDate") && !jsonObject.isNull("deliveredDate")) {
                deliveredDate = jsonObject.getLong("deliveredDate");
            }

            //shop Status
            if (jsonObject.has("shopStatus") && !jsonObject.isNull("shopStatus")) {
                shopStatus = jsonObject.getInt("shopStatus");
            }

            //created date
            if (jsonObject.has("createdDate") && !jsonObject.isNull("createdDate")) {
                createdDate = jsonObject.getLong("createdDate");
            }

            //record status
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

            //user
            if (jsonObject.has("user") && !jsonObject.isNull("user")) {
                user = jsonObject.getJSONObject("user").toString();
            }

            //delivery Address
            if (jsonObject.has("deliveryAddress") && !jsonObject.isNull("deliveryAddress")) {
                // Address.fromJson catches its own errors, so a bad field inside the address does
                // not stop the keys after this one.
                deliveryAddress = new Address().fromJson(jsonObject.getJSONObject("deliveryAddress"));
            }

            //delivery Fee
            if (jsonObject.has("deliveryFee") && !jsonObject.isNull("deliveryFee")) {
                deliveryFee = jsonObject.getDouble("deliveryFee");
            }

            //delivery time
            if (jsonObject.has("deliveryTimeInHours") && !jsonObject.isNull("deliveryTimeInHours")) {
                deliveryTimeInHours = jsonObject.getInt("deliveryTimeInHours");
            }
        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}

/*
 * Pairs an order's CartSummary with its OrderItem list and a time value given by the caller. The
 * constructor stores the list reference itself, so later changes to that list show through
 * getItems.
 */
package app.cart;

import java.io.Serializable;
import java.util.ArrayList;

public class OngoingOrder implements Serializable{
    private CartSummary order;
    private ArrayList<OrderItem> items;
    private long time;

    public OngoingOrder(CartSummary order, ArrayList<OrderItem> items, long time) {
        this.order = order;
        this.items = items;
        this.time = time;
    }

    public CartSummary getOrder() {
        return order;
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    public long getTime() {
        return time;
    }
}

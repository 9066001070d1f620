/*
 * Bundles a name, a list of CartItem routes, a CartSummary location and a long timestamp, all set
 * in the constructor and read through getters.
 */
package app.events;

import java.util.List;

import app.cart.CartItem;
import app.cart.CartSummary;

public class ItemBundle {
    String name;
    List<CartItem> routes;
    CartSummary location;
    long timestamp;
    public ItemBundle(String name, List<CartItem> routes, CartSummary location, long timestamp) {
        this.name = name;
        this.routes = routes;
        this.location=location;
        // The timestamp is stored as given; this class applies no unit or range check.
        this.timestamp = timestamp;
    }

    public List<CartItem> getRoutes() {
        return routes;
    }
    public CartSummary getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }
}

/*
 * Binds a name to a single Order reference; both fields are package-private and visible within
 * app.events.
 */
package app.events;

import app.cart.Order;

public class NamedLinkRef {

    String name;
    Order link;

    public NamedLinkRef(String name, Order link) {

            this.name = name;
            this.link = link;
    }

    public Order getLink() {
        return this.link;
    }

    public String getName() {
        return this.name;
    }
}

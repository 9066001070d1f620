/*
 * Groups a name with MarketplaceProduct2 keys stored by reference; the package-private fields can
 * be reassigned by any class in app.events.
 */
package app.events;

import app.cart.MarketplaceProduct2;

import java.util.List;

public class NamedKeyList2 {

    String name;
    List<MarketplaceProduct2> keys;

    public NamedKeyList2(String name, List<MarketplaceProduct2> keys) {

            this.name = name;
            this.keys = keys;
    }

    public List<MarketplaceProduct2> getKeys() {
        return this.keys;
    }

    public String getName() {
        return this.name;
    }
}

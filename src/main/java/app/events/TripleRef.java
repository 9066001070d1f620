/*
 * Links a name and a tag string to a MarketplaceProduct target held by reference; all three fields
 * are package-private and have no setters.
 */
package app.events;

import app.cart.MarketplaceProduct;

public class TripleRef {

    String name;
    MarketplaceProduct target;
    String tag;

    public TripleRef(String name, MarketplaceProduct target, String tag) {

            this.name = name;
            this.target = target;
            this.tag = tag;
    }

    public MarketplaceProduct getTarget() {
        return target;
    }

    public String getTag(){
        return tag;
    }

    public String getName() {
        return name;
    }
}

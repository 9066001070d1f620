/*
 * Groups a list of MarketplaceProduct entries under a name; both are set in the constructor and
 * exposed by getters without copying.
 */
package app.events;

import java.util.List;

import app.cart.MarketplaceProduct;

public class FeatureList {
    String name;
    List<MarketplaceProduct> features;
    public FeatureList(String name, List<MarketplaceProduct> features) {
        this.name = name;
        this.features = features;
    }

    public List<MarketplaceProduct> getFeatures() {
        return features;
    }

    public String getName() {
        return name;
    }
}

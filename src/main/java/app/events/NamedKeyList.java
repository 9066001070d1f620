/*
 * Groups a list of PaymentDetails under a name; both are private, set by the constructor and read
 * through getters.
 */
package app.events;

import java.util.List;

import app.model.PaymentDetails;

public class NamedKeyList {
    private String name;
    private List<PaymentDetails> keys;
    public NamedKeyList(String name, List<PaymentDetails> keys) {
        this.name=name;
        this.keys=keys;
    }

    public List<PaymentDetails> getKeys() {
        return keys;
    }

    public String getName() {
        return name;
    }
}

/*
 * Groups a list of Address entries under a name, stored by reference and read through getters.
 */
package app.events;

import java.util.List;

import app.cart.Address;

public class NamedRuleList {
    String name;
    List<Address> rules;
    public NamedRuleList(String name, List<Address> rules) {
        this.name = name;
        this.rules = rules;
    }

    public List<Address> getRules() {
        return rules;
    }



    public String getName() {
        return name;
    }
}

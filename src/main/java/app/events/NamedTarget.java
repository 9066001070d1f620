/*
 * Pairs a name with an OngoingOrder target; both are stored by reference and returned by getters.
 */
package app.events;

import app.cart.OngoingOrder;

public class NamedTarget {
    String name;
    OngoingOrder target;
    public NamedTarget(String n, OngoingOrder t){
        name = n;
        target = t;
    }

    public OngoingOrder getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }
}

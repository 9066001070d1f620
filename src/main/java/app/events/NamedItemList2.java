/*
 * Couples a name with a list of OngoingOrder items held by reference; the fields are
 * package-private and reachable directly within app.events.
 */
package app.events;

import app.cart.OngoingOrder;

import java.util.ArrayList;

public class NamedItemList2 {

    String name;
    ArrayList<OngoingOrder> items;

    public NamedItemList2(String name, ArrayList<OngoingOrder> items) {
            this.name = name;
            this.items = items;
    }

    public ArrayList<OngoingOrder> getItems(){
        return this.items;
    }

    public String getName() {
        return this.name;
    }
}

/*
 * Groups an ArrayList of OngoingOrder slots under a name; getSlots returns the stored list, so
 * edits are shared.
 */
package app.events;

import java.util.ArrayList;

import app.cart.OngoingOrder;

public class SlotList {
    String name;
    ArrayList<OngoingOrder> slots;
    public SlotList(String name, ArrayList<OngoingOrder> slots) {
        this.name = name;
        this.slots = slots;
    }

    public ArrayList<OngoingOrder> getSlots() {
        return slots;
    }

    public String getName() {
        return name;
    }
}

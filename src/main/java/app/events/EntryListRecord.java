/*
 * Pairs a name with a list of Order objects. The constructor keeps the caller's list reference
 * rather than a copy, so later changes to that list show through getEntries.
 */
package app.events;

import app.cart.Order;

import java.util.ArrayList;

public class EntryListRecord
{
    String name;
    ArrayList<Order> entries;

    public EntryListRecord(String name, ArrayList<Order> entries)
    {
        this.name = name;
        this.entries = entries;
    }

    public ArrayList<Order> getEntries() { return entries; }

    public String getName()
    {
        return name;
    }
}

/*
 * Pairs a name with a list of Order objects. The list is stored by reference, not copied, so
 * changes made by the caller show through getEntries.
 */
package app.events;

import app.cart.Order;

import java.util.ArrayList;

public class NamedEntryList
{
    String name;
    ArrayList<Order> entries;

    public NamedEntryList(String name, ArrayList<Order> entries)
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

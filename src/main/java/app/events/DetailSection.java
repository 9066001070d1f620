/*
 * Groups a list of ForeignCashTransfer items under a name; the list reference is kept as given, so
 * changes by the caller show through getItems.
 */
package app.events;

import java.util.ArrayList;

import app.model.ForeignCashTransfer;

public class DetailSection {
    ArrayList<ForeignCashTransfer> items;
    String name;
    public DetailSection(ArrayList<ForeignCashTransfer> items, String name) {
        this.items = items;
        this.name = name;
    }

    public ArrayList<ForeignCashTransfer> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

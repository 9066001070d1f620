/*
 * Holds an ArrayList of CashTransfer items and a name, taking the list as the first constructor
 * argument.
 */
package app.events;

import app.model.CashTransfer;
import java.util.ArrayList;

public class ItemsHolder {
    ArrayList<CashTransfer> items;
    String name;
    public ItemsHolder(ArrayList<CashTransfer> i, String s){
        items = i;
        name = s;
    }

    public ArrayList<CashTransfer> getItems() {
        return items;
    }
}

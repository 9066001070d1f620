/*
 * Holds a list of TransactionCategory items and a label. The constructor replaces the empty
 * default list with the given reference, and only the list has a getter.
 */
package app.events;

import app.model.TransactionCategory;

import java.util.ArrayList;

public class MTermList
{
    ArrayList<TransactionCategory> items = new ArrayList<>();
    public MTermList(ArrayList<TransactionCategory> list, String label)
    {
        items = list;
        this.label = label;
    }

    public ArrayList<TransactionCategory> getItems()
    {
        return items;
    }
    String label;
}

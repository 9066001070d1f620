/*
 * Serializable pairing of a name with a list of ProfileInfo items. Both are fixed at construction
 * and returned through getters, and the list is shared by reference with the caller.
 */
package app.events;

import app.model.ProfileInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class NamedItemList implements Serializable
{
    private String name;
    private ArrayList<ProfileInfo> items;

    public String getName()
    {
        return name;
    }

    public ArrayList<ProfileInfo> getItems()
    {
        return items;
    }

    public NamedItemList(String name, ArrayList<ProfileInfo> items)
    {
        this.name = name;
        this.items = items;
    }
}

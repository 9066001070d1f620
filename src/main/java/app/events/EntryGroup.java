/*
 * Serializable grouping of a name with an ArrayList of EntryRef values.
 */
package app.events;

import app.model.EntryRef;
import java.io.Serializable;
import java.util.ArrayList;

public class EntryGroup implements Serializable {
    private String name;
    private ArrayList<EntryRef> entries;
    /**
     * The list reference is kept as passed, so getEntries returns the caller's own list.
     */
    public EntryGroup(String n, ArrayList<EntryRef> e){
        name = n;
        entries = e;
    }

    public ArrayList<EntryRef> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }
}

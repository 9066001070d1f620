/*
 * Holds a name and a list of Donor entries, both set in the constructor and exposed by getters.
 */
package app.events;

import app.model3.Donor;
import java.util.List;

public class EntryList {
    String name;
    List<Donor> entries;
    public EntryList(String n, List<Donor> e){
        name = n;
        entries = e;
    }

    public List<Donor> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }
}

/*
 * Pairs a name with a list of BaseRecord items; the list is stored and returned as the same
 * reference.
 */
package app.events;

import app.model.BaseRecord;
import java.util.List;

public class TaggedListing {
    private String name;
    private List<BaseRecord> items;
    public TaggedListing(String n, List<BaseRecord> i){
        name = n;
        items = i;
    }

    public List<BaseRecord> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

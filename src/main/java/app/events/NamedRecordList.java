/*
 * Serializable holder for a name and an ArrayList of DescriptionItem records.
 */
package app.events;

import app.model.DescriptionItem;
import java.io.Serializable;
import java.util.ArrayList;

public class NamedRecordList implements Serializable {
    private String name;
    private ArrayList<DescriptionItem> records;
    /**
     * Both arguments are stored as given, so the returned list is the caller's own instance.
     */
    public NamedRecordList(String n,ArrayList<DescriptionItem> r){
        name = n;
        records = r;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DescriptionItem> getRecords() {
        return records;
    }
}

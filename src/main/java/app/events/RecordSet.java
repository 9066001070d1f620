/*
 * Serializable holder for a name and an ArrayList of DescriptionEntry records.
 */
package app.events;

import app.model.DescriptionEntry;
import java.io.Serializable;
import java.util.ArrayList;

public class RecordSet implements Serializable {
    private String name;
    private ArrayList<DescriptionEntry> records;
    /**
     * The list is stored by reference, so getRecords returns the same instance the caller passed
     * in.
     */
    public RecordSet(String n, ArrayList<DescriptionEntry> r){
        name = n;
        records = r;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DescriptionEntry> getRecords() {
        return records;
    }
}

/*
 * Serializable list of PriorityEntry results under a name, distinct from the JDBC ResultSet type.
 */
package app.events;

import app.model.PriorityEntry;
import java.io.Serializable;
import java.util.ArrayList;

public class ResultSet implements Serializable {
    /**
     * Both defaults are overwritten by the constructor, so a null argument yields a null field.
     */
    private String name = "";
    private ArrayList<PriorityEntry> results = new ArrayList<>();

    public ResultSet(String n, ArrayList<PriorityEntry> r){
        name = n;
        results = r;
    }

    public ArrayList<PriorityEntry> getResults() {
        return results;
    }

    public String getName() {
        return name;
    }
}

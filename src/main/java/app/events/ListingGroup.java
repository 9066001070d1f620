/*
 * Groups PointsSummary items under a name.
 */
package app.events;

import app.model.PointsSummary;
import java.util.ArrayList;

public class ListingGroup {
    String name;
    /**
     * The empty list default is discarded by the constructor, which stores the passed list, even
     * null.
     */
    ArrayList<PointsSummary> items = new ArrayList<>();
    public ListingGroup(String n, ArrayList<PointsSummary> i){
        name = n;
        items = i;
    }

    public ArrayList<PointsSummary> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

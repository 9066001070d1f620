/*
 * Groups an ArrayList of CategoryWithClassifieds under a name; the list is kept by reference, so
 * getRegions exposes it for in-place changes.
 */
package app.events;

import java.util.ArrayList;

import app.model2.CategoryWithClassifieds;

public class RegionGroup {
    String name;
    ArrayList<CategoryWithClassifieds> regions;
    public RegionGroup(String name, ArrayList<CategoryWithClassifieds> regions) {
        this.name = name;
        this.regions = regions;
    }

    public ArrayList<CategoryWithClassifieds> getRegions() {
        return regions;
    }

    public String getName() {
        return name;
    }
}

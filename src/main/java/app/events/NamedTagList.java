/*
 * Groups a list of Fundraiser items under a name, both set in the constructor and read through
 * getters.
 */
package app.events;

import java.util.List;

import app.model3.Fundraiser;

public class NamedTagList {
    String name;
    List<Fundraiser> items;
    public NamedTagList(String name, List<Fundraiser> items) {
        this.name = name;
        this.items = items;
    }

    public List<Fundraiser> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

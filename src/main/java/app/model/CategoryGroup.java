/*
 * Pairs a name with a list of ItemInfo entries. The constructor keeps the caller's list reference,
 * so later changes to that list show through getItems.
 */
package app.model;

import java.util.ArrayList;

public class CategoryGroup {
    public CategoryGroup(String name, ArrayList<ItemInfo> items) {
        this.name = name;
        this.items = items;
    }

    private String name = "";

    public String getName() {
        return name;
    }

    public ArrayList<ItemInfo> getItems() {
        return items;
    }

    private ArrayList<ItemInfo> items = new ArrayList<>();

}

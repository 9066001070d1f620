/*
 * Groups a list of Bank items under a title. It starts with an empty list, and the list is filled
 * by addItem or replaced whole by setItems.
 */
package app.model;

import java.util.ArrayList;

public class ItemGroup {
    private String title = "";
    private ArrayList<Bank> items = new ArrayList<>();

    public ItemGroup(String title) {
        this.title = title;
    }

    public void addItem(Bank item) {
        items.add(item);
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this group.
     */
    public ArrayList<Bank> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(ArrayList<Bank> items) {
        this.items = items;
    }

}

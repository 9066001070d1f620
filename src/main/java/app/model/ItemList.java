/*
 * Named, growable list of Country entries. addItem appends to whatever list is current, so after
 * setItems it writes into the caller's list, and after setItems(null) it throws
 * NullPointerException.
 */
package app.model;

import java.util.ArrayList;

public class ItemList {
    private String name ="";

    public ItemList(){

    }
    public void addItem(Country country){
        this.items.add(country);
    }
    public ArrayList<Country> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setItems(ArrayList<Country> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    private ArrayList<Country> items = new ArrayList<>();
}

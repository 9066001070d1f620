/*
 * Pairs a title with a list of Product entries. Both are set only by the constructor, which stores
 * the caller's list reference as given.
 */
package app.model;

import java.util.ArrayList;

/**
 * Nothing here copies the list, so later changes to the list passed in show through getProducts; a
 * null list is kept as null.
 */
public class ItemSection {
    private String title = "";
    private ArrayList<Product> products = new ArrayList<>();

    public ItemSection(String title,  ArrayList<Product> products) {
        this.title = title;
        this.products = products;
    }


    public String getTitle() {
        return title;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}

/*
 * Keeps a name and a list of Product entries; getGallery hands back the same list the constructor
 * received.
 */
package app.events;

import java.util.ArrayList;

import app.model.Product;

public class GalleryHolder {
    private String name;
    private  ArrayList<Product> gallery;
    public GalleryHolder(String name, ArrayList<Product> gallery) {
        this.name=name;
        this.gallery=gallery;
    }

    public ArrayList<Product> getGallery() {
        return gallery;
    }


}

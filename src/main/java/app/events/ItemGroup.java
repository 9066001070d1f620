/*
 * Serializable group of ProductInfo items under a name; only the items are readable.
 */
package app.events;

import app.model.ProductInfo;
import java.io.Serializable;
import java.util.ArrayList;

public class ItemGroup implements Serializable {
    /**
     * These defaults are overwritten in the constructor, so null arguments leave null fields.
     */
    private String name = "";
    private ArrayList<ProductInfo> items = new ArrayList<>();

    public ItemGroup(String n, ArrayList<ProductInfo> i){
        name = n;
        items = i;
    }

    public ArrayList<ProductInfo> getItems() {
        return items;
    }
}

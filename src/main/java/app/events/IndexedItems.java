/*
 * Pairs a name with a list of IndexItem values; getItems hands back the same list reference the
 * constructor received.
 */
package app.events;

import java.util.List;
import app.cart.IndexItem;

public class IndexedItems {
    String name;
    List<IndexItem> items;
    public IndexedItems(String n, List<IndexItem> i){
        name = n;
        items = i;
    }

    public List<IndexItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

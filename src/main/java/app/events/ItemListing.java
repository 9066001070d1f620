/*
 * Holds a name and a list of Member items, set once in the constructor and returned by getters.
 */
package app.events;

import app.model3.Member;
import java.util.List;

public class ItemListing {
    String name;
    List<Member> items;
    public ItemListing(String n,List<Member> i){
        name = n;
        items = i;
    }

    public List<Member> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}

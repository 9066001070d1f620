/*
 * Pairs a name with a list of Member items, stored as passed and returned unchanged by getters.
 */
package app.events;

import app.model3.Member;
import java.util.List;

public class LabeledItems {
    String name;
    List<Member> items;
    public LabeledItems(String n, List<Member> i){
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

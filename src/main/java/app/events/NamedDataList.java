/*
 * Groups a name with TopupHistoryItem entries; the fields are package-private, so other classes in
 * app.events can read or replace them without the getters.
 */
package app.events;

import app.model.TopupHistoryItem;

import java.util.List;

public class NamedDataList {

    String name;
    List<TopupHistoryItem> entries;

    public NamedDataList(String name, List<TopupHistoryItem> entries) {
            this.name = name;
            this.entries = entries;
    }

    public List<TopupHistoryItem> getEntries(){
        return this.entries;
    }

    public String getName() {
        return this.name;
    }
}

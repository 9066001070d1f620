/*
 * Pairs a name with a list of TransferRecord2 items held by reference; the package-private fields
 * are directly accessible within app.events.
 */
package app.events;

import app.model.TransferRecord2;

import java.util.List;

public class NamedTypeList {

    String name;
    List<TransferRecord2> items;

    public NamedTypeList(String name, List<TransferRecord2> items) {
            this.name = name;
            this.items = items;
    }

    public List<TransferRecord2> getItems(){
        return this.items;
    }

    public String getName() {
        return this.name;
    }
}

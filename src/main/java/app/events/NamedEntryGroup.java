/*
 * Holds a name and a list of TransactionRecord entries; the package-private fields can be changed
 * directly by any class in app.events.
 */
package app.events;

import app.model.TransactionRecord;

import java.util.List;

public class NamedEntryGroup {

    String name;
    List<TransactionRecord> entries;

    public NamedEntryGroup(String name, List<TransactionRecord> entries) {

            this.name = name;
            this.entries = entries;
    }

    public List<TransactionRecord> getEntries() {
        return this.entries;
    }

    public String getName() {
        return this.name;
    }
}

/*
 * Serializable holder of a name and a FaqSection list kept by reference; serializing it needs
 * every FaqSection element to be serializable as well.
 */
package app.events;

import app.model.FaqSection;

import java.io.Serializable;
import java.util.ArrayList;

public class NamedEntryList2 implements Serializable {

    private String name;
    private ArrayList<FaqSection> entries;

    public NamedEntryList2(String name, ArrayList<FaqSection> entries) {
        this.name = name;
        this.entries = entries;
    }

    public ArrayList<FaqSection> getEntries() {
        return this.entries;
    }

    public String getName() {
        return this.name;
    }
}

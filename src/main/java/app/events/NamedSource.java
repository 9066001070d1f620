/*
 * Pairs a name with a ReferenceItem; only the name can be read back.
 */
package app.events;

import app.model.ReferenceItem;

public class NamedSource {
    private String name;
    private ReferenceItem source;
    public NamedSource(String n,ReferenceItem s){
        name = n;
        source = s;
    }

    public String getName() {
        return name;
    }
}

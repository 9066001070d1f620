/*
 * Pairs a label with a ReferenceItem payload, both set once by the constructor.
 */
package app.events;

import app.model.ReferenceItem;

public class TypedRef {

    private String label;
    private ReferenceItem payload;

    public TypedRef(String label, ReferenceItem payload) {

        this.label = label;
        this.payload = payload;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Serializable label and value string pair; both are fixed by the constructor and returned as
 * stored.
 */
package app.events;

import java.io.Serializable;

public class LabelValue2 implements Serializable {

    private String label;
    private String value;

    public LabelValue2(String label, String value) {

        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return this.label;
    }
}

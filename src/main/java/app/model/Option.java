/*
 * Pairs a label with a value, both fixed at construction; only the value has a getter.
 */
package app.model;

import java.io.Serializable;

public class Option implements Serializable {

    private String label;
    private String value;

    public Option(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Serializable label/value pair of strings, both starting as empty strings rather than null.
 */
package app.model;

import java.io.Serializable;

public class Specialty implements Serializable {
    private String label;
    private String value;
    private String note;

    /**
     * These non-null defaults mean getLabel and getValue return an empty string until set; note
     * has no accessor here.
     */
    public Specialty() {
        this.label="";
        this.value="";
        this.note="";
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

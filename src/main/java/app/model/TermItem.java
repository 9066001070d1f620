/*
 * Serializable pair of an int id and a label, fixed at construction; only the label can be read.
 */
package app.model;

import java.io.Serializable;

public class TermItem implements Serializable {
    private String label;
    private int id;

    public TermItem(int id, String t) {
        this.id = id;
        this.label = t;
    }

    public String getLabel() {
        return label;
    }

}

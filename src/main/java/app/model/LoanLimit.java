/*
 * Holds a label, a status and a count, all with defaults, with getters only for the label and the
 * count and no setters.
 */
package app.model;

import java.io.Serializable;

public class LoanLimit implements Serializable {

    private String label = "";
    private int status = 0;
    private int count = 0;

    public LoanLimit() {

    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}

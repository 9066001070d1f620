/*
 * Serializable tally tying a code and label to an int count.
 */
package app.events;

import java.io.Serializable;

public class CodedTally implements Serializable {
    private String code;
    private String label;
    private int count;
    /**
     * The constructor copies its three arguments into fields with no validation or defaults.
     */
    public CodedTally(String c, String l, int n){
        code = c;
        label = l;
        count = n;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Serializable code, label and count record whose fields never change after construction.
 */
package app.events;

import java.io.Serializable;

public class CountedLabel implements Serializable {
    private String code;
    private String label;
    private int count;

    /**
     * Arguments follow the order code, label, count.
     */
    public CountedLabel(String c, String l, int n){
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

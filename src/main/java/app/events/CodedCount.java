/*
 * Serializable record that ties a code and label to an integer count, with read-only access after
 * construction.
 */
package app.events;

import java.io.Serializable;

public class CodedCount implements Serializable {
    private String code;
    private String label;
    private int count;

    /**
     * The count is stored as given with no range check, so a negative value is kept.
     */
    public CodedCount(String c, String l, int n){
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

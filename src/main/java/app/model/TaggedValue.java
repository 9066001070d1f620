/*
 * Holds an int code, a boolean flag and a label, all fixed by the constructor with no setters.
 * Getters are provided for the code and the label.
 */
package app.model;

import java.io.Serializable;

public class TaggedValue implements Serializable {
    private static final String TAG = TaggedValue.class.getSimpleName();
    private int code;
    private boolean flag;
    private String label;

    public TaggedValue(int code, boolean flag, String label) {
        this.code = code;
        this.flag = flag;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}

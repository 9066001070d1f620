/*
 * Holds an int code and a label, both fixed by the constructor; only the label has a getter and
 * neither field has a setter.
 */
package app.model;

import java.io.Serializable;

public class LabeledValue implements Serializable {
    private static final String TAG = LabeledValue.class.getSimpleName();
    private int code;
    private String label;

    public LabeledValue(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Serializable code and label pair where only the label can be read back.
 */
package app.events;

import java.io.Serializable;

public class LabelledCode implements Serializable {
    private String code;
    private String label;
    public LabelledCode(String c, String l){
        code = c;
        label = l;
    }

    public String getLabel() {
        return label;
    }
}

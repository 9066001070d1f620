/*
 * Immutable triple of a label, an integer code and an integer status, all set by the constructor,
 * whose arguments come in the order label, code, status.
 */
package app.model;

import java.io.Serializable;

public class LabeledCode implements Serializable {
    private String label;

    public String getLabel() {
        return label;
    }

    public int getStatus() {
        return status;
    }

    private int status = 0;
    private int code = 0;
    public LabeledCode(String label,int code,int status){
        this.label = label;
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }
}

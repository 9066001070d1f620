/*
 * Serializable code and label pair; only the code can be read back.
 */
package app.events;

import java.io.Serializable;

public class CodeHolder implements Serializable {
    private String code;
    private String label;
    public CodeHolder(String c, String l){
        code = c;
        label = l;
    }

    public String getCode() {
        return code;
    }
}

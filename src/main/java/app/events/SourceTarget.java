/*
 * Serializable source and target string pair, assigned once by the constructor in that order and
 * read through getters.
 */
package app.events;

import java.io.Serializable;

public class SourceTarget implements Serializable {
    private String source;
    private String target;
    public SourceTarget(String s, String t){
        source = s;
        target = t;
    }

    public String getTarget() {
        return target;
    }

    public String getSource() {
        return source;
    }
}

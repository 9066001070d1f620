/*
 * Serializable pair of a scope and a text string, both set once and returned by getters.
 */
package app.events;

import java.io.Serializable;

public class ScopedText implements Serializable {
    private String scope;
    private String text;
    public ScopedText(String s, String t){
        scope = s;
        text = t;
    }

    public String getText() {
        return text;
    }

    public String getScope() {
        return scope;
    }
}

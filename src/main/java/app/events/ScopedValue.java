/*
 * Serializable pair of a scope and a value string, both fixed by the constructor and read through
 * getters.
 */
package app.events;

import java.io.Serializable;

public class ScopedValue implements Serializable {
    private String scope;
    private String value;
    public ScopedValue(String s, String v){
        scope = s;
        value = v;
    }

    public String getValue() {
        return value;
    }

    public String getScope() {
        return scope;
    }
}

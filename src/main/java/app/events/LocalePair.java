/*
 * Serializable key and value strings, fixed by the constructor and exposed through the two
 * getters, with no setters.
 */
package app.events;

import java.io.Serializable;

public class LocalePair implements Serializable {
    private String key;
    private String value;
    public LocalePair(String k, String v)
    {
        key = k;
        value = v;
    }
    public String getValue()
    { return value; }
    public String getKey(){ return key; }
}

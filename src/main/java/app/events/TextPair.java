/*
 * Serializable key and value strings, fixed by the constructor and exposed through the two
 * getters, with no setters.
 */
package app.events;

import java.io.Serializable;

public class TextPair implements Serializable {
    private String key;
    private String value;
    public TextPair(String k, String v)
    {
        key = k;
        value = v;
    }
    public String getValue()
    { return value; }
    public String getKey(){ return key; }
}

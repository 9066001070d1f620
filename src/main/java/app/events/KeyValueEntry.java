/*
 * Serializable key and value strings set in the constructor; only the key has a getter.
 */
package app.events;

import java.io.Serializable;

public class KeyValueEntry implements Serializable {
    private String key;
    private String value;
    public KeyValueEntry(String k, String v)
    {
        key = k;
        value = v;
    }
    public String getKey(){ return key; }
}

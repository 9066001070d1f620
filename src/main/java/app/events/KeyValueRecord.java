/*
 * Serializable key and value record; both strings are set once by the constructor and never
 * changed afterwards.
 */
package app.events;

import java.io.Serializable;

public class KeyValueRecord implements Serializable {
    private String key;
    private String value;
    public KeyValueRecord(String k, String v){
        key = k;
        value = v;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}

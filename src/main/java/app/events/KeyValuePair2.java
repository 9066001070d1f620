/*
 * Serializable key and value string pair, assigned once in the constructor and exposed only
 * through two getters.
 */
package app.events;

import java.io.Serializable;

public class KeyValuePair2 implements Serializable{
    private String key;
    private String value;
    public KeyValuePair2(String k, String v){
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

/*
 * Holds a value and a key, taking the value first in the constructor.
 */
package app.events;

public class ValueKeyPair {
    String value;
    String key;

    public ValueKeyPair(String v,String k){
        value = v;
        key = k;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Simple key and value string pair, set by the constructor and read through getters.
 */
package app.events;

public class KeyValue {
    String key;
    String value;
    public KeyValue(String k, String v){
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

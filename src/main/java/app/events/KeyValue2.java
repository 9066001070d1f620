/*
 * Serializable pair of key and value strings, both fixed at construction and returned unchanged by
 * the getters.
 */
package app.events;

import java.io.Serializable;

public class KeyValue2 implements Serializable {

    private String key;
    private String value;

    public KeyValue2(String key, String value) {

        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return this.key;
    }
}

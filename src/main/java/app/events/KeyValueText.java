/*
 * Serializable key and value string pair with no setters, so both strings stay as the constructor
 * set them.
 */
package app.events;

import java.io.Serializable;

public class KeyValueText implements Serializable {

    private String key;
    private String value;

    public KeyValueText(String key, String value) {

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

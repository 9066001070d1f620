/*
 * Serializable key and value pair; the constructor order is key then value, even though value is
 * declared first.
 */
package app.events;

import java.io.Serializable;

public class TextPair2 implements Serializable {

    private String value;
    private String key;

    public TextPair2(String key, String value) {

        this.value = value;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return this.key;
    }
}

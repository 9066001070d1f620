/*
 * Serializable string pair whose constructor takes the key first and then the value, regardless of
 * the field declaration order.
 */
package app.events;

import java.io.Serializable;

public class Pair2 implements Serializable {

    private String value;
    private String key;

    public Pair2(String key, String value) {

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

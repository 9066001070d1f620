/*
 * Serializable key, label and count triple; the count is stored but has no getter, so only key and
 * label are readable.
 */
package app.events;

import java.io.Serializable;

public class KeyLabelCount implements Serializable {
    private String key;
    private String label;
    private int count;

    public KeyLabelCount(String k, String l, int c){
        key = k;
        label = l;
        count = c;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }
}

/*
 * Holds a key and a label string, set once and read through getters.
 */
package app.events;

public class KeyLabel {
    private String key;
    private String label;
    public KeyLabel(String k, String l){
        key = k;
        label = l;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }
}

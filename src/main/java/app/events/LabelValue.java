/*
 * Holds a label and a value string with no getters.
 */
package app.events;

public class LabelValue {
    String label;
    String value;
    public LabelValue(String l, String v){
        label = l;
        value = v;
    }
}

/*
 * Wraps one label string set at construction and returned by getLabel.
 */
package app.events;

public class SimpleLabel {
    String label;
    public SimpleLabel(String l){
        label = l;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Serializable pairing of a label with a text string, both set once by the constructor and never
 * changed.
 */
package app.events;

import java.io.Serializable;

public class LabeledText implements Serializable {

    private String label;
    private String text;

    public LabeledText(String label, String text) {

        this.label = label;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return this.label;
    }
}

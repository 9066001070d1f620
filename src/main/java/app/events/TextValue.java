/*
 * Wraps one text string that the constructor sets and getText returns.
 */
package app.events;

public class TextValue {
    String text;
    public TextValue(String t){
        text = t;
    }

    public String getText() {
        return text;
    }
}

/*
 * Wraps a single text string, returned unchanged by getText.
 */
package app.events;

public class StringWrapper {
    String text;
    public StringWrapper(String t){
        text = t;
    }

    public String getText() {
        return text;
    }
}

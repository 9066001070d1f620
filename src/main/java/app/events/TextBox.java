/*
 * Wraps one text string, set once and returned by getText.
 */
package app.events;

public class TextBox {
    String text;
    public TextBox(String t){
        text = t;
    }

    public String getText() {
        return text;
    }
}

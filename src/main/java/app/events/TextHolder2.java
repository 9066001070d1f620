/*
 * Holds a single text string fixed at construction and read via getText.
 */
package app.events;

public class TextHolder2 {
    String text;
    public TextHolder2(String t){
        text = t;
    }

    public String getText() {
        return text;
    }
}

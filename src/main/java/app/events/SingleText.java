/*
 * Wraps one string, set in the constructor and returned unchanged by getText.
 */
package app.events;

public class SingleText
{
    String text;
    public SingleText(String text){ this.text = text; }
    public String getText(){ return text; }
}

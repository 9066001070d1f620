/*
 * Wraps one string in a package-visible field that has no getter.
 */
package app.events;

public class TextHolder
{
    String text;
    public TextHolder(String text){ this.text = text; }
}

/*
 * Holds two strings, first and second, in package-visible fields.
 */
package app.events;

public class NamePairB {
    String first;
    String second;
    public NamePairB(String first, String second) {
        this.first=first;
        this.second=second;
    }
}

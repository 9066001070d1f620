/*
 * Two package-visible strings, first and second, assigned by the constructor.
 */
package app.events;

public class NamePairD {
    String first;
    String second;
    public NamePairD(String first, String second) {
        this.first=first;
        this.second=second;
    }
}

/*
 * Stores first and second strings in package-visible fields with no accessors.
 */
package app.events;

public class NamePairE {
    String first;
    String second;
    public NamePairE(String first, String second) {
        this.first=first;
        this.second=second;
    }
}

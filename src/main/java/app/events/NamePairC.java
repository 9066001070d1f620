/*
 * Holds two strings, first and second, readable through getters as well as through package access.
 */
package app.events;

public class NamePairC {
    String first;
    String second;
    public NamePairC(String first, String second) {
        this.first=first;
        this.second=second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}

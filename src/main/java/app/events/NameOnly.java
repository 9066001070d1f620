/*
 * Wraps a single name string, set once and read by getName.
 */
package app.events;

public class NameOnly {
    private String name;
    public NameOnly(String name) {
        this.name=name;
    }
    public String getName() {
        return name;
    }
}

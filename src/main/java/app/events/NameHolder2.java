/*
 * Holds a single name string set at construction, with no setter.
 */
package app.events;

public class NameHolder2 {

    private String name;

    public NameHolder2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds a single name string set at construction and readable afterwards.
 */
package app.events;

public class NameCarrier {
    private String name;
    public NameCarrier(String n){
        name = n;
    }

    public String getName() {
        return name;
    }
}

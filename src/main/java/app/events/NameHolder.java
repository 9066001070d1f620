/*
 * Wraps one name string, fixed by the constructor and returned by getName.
 */
package app.events;

public class NameHolder {
    private String name;

    public NameHolder(String n){
        name = n;
    }

    public String getName() {
        return name;
    }
}

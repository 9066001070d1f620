/*
 * Holds one name string, set by the constructor and read via getName.
 */
package app.events;

public class NamedToken {
    private String name;
    public NamedToken(String n){
        name = n;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds a name and a value string, each set once and read through its getter.
 */
package app.events;

public class NameValue {
    private String name;
    private String value;
    public NameValue(String n, String v){
        name = n;
        value = v;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

/*
 * Serializable name and value strings set once by the constructor. With no setters, the pair
 * cannot change after creation.
 */
package app.events;

import java.io.Serializable;

public class NamedValue implements Serializable {
    private String name;
    private String value;
    public NamedValue(String name, String v)
    {
        this.name = name;
        value = v;
    }
    public String getValue()
    { return value; }
    public String getName(){ return name; }
}

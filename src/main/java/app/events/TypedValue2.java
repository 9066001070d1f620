/*
 * Serializable pair of a type string and a value string. Both are set in the constructor and read
 * through the two getters.
 */
package app.events;

import java.io.Serializable;

public class TypedValue2 implements Serializable {
    private String type;
    private String value;
    public TypedValue2(String type, String v)
    {
        this.type = type;
        value = v;
    }
    public String getValue()
    { return value; }
    public String getType(){ return type; }
}

/*
 * Serializable wrapper around one string value, fixed at construction with no setter.
 */
package app.events;

import java.io.Serializable;

public class SingleValueRecord implements Serializable {
    private String value;
    public SingleValueRecord(String v){ value = v; }
    public String getValue()
    { return value; }

}

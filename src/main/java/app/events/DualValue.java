/*
 * Serializable holder of two strings, first and second, kept in the order passed to the
 * constructor.
 */
package app.events;

import java.io.Serializable;

public class DualValue implements Serializable {
    private String first;
    private String second;
    public DualValue(String f,String s){
        first = f;
        second = s;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}

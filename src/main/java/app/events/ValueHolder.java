/*
 * Wraps one value string, set by the constructor and read by getValue.
 */
package app.events;

public class ValueHolder {
    String value;
    public ValueHolder(String v){
        value = v;
    }
    public String getValue() {
        return value;
    }

}

/*
 * Holds a name and an untyped list of values, both private with no getters.
 */
package app.events;

import java.util.List;

public class ValueListHolder {
    private List<Object> values;
    private String name;
    public ValueListHolder(String name, List<Object> values) {
        this.values=values;
        this.name=name;
    }
}

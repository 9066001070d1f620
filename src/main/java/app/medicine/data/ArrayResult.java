/*
 * Pairs a label with a JSONArray. Both are set only in the constructor and are read back through
 * two getters.
 */
package app.medicine.data;

import org.json.JSONArray;

public class ArrayResult {

    private String label;

    private JSONArray items;

    public ArrayResult(String label,JSONArray items){
        this.label=label;
        this.items=items;
    }

    public JSONArray getItems() {
        return items;
    }

    public String getLabel() {
        return label;
    }
}

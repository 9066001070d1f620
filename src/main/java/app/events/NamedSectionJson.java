/*
 * Holds a name, TransferRequest sections and a JSONArray; the constructor overwrites the field's
 * empty default, so getJson returns exactly what was passed, null included.
 */
package app.events;

import java.util.List;

import org.json.JSONArray;

import app.model.TransferRequest;

public class NamedSectionJson {
    String name;
    List<TransferRequest> sections;
    JSONArray json=new JSONArray();
    public NamedSectionJson(String name, List<TransferRequest> sections, JSONArray json) {
        this.name = name;
        this.sections = sections;
        this.json=json;
    }

    public JSONArray getJson() {
        return json;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds a name, TransferRequest sections and a JSONArray; the constructor replaces the field's
 * empty default, and getters cover only the sections and the name.
 */
package app.events;

import java.util.List;

import org.json.JSONArray;

import app.model.TransferRequest;

public class SectionBundle {
    String name;
    List<TransferRequest> sections;
    JSONArray json=new JSONArray();
    public SectionBundle(String name, List<TransferRequest> sections, JSONArray json) {
        this.name = name;
        this.sections = sections;
        this.json=json;
    }

    public List<TransferRequest> getSections() {
        return sections;
    }

    public String getName() {
        return name;
    }
}

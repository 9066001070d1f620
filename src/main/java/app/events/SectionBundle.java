package app.events;

import java.util.List;

import org.json.JSONArray;

import app.model.TransferRecord3;

/**
 * Holds a name, a list of sections and a JSON array.
 */
public class SectionBundle {
    String name;
    List<TransferRecord3> sections;
    /**
     * The initial empty array is replaced by whatever the constructor receives, including null.
     */
    JSONArray json=new JSONArray();
    public SectionBundle(String name, List<TransferRecord3> sections, JSONArray json) {
        this.name = name;
        this.sections = sections;
        this.json=json;
    }

    public List<TransferRecord3> getSections() {
        return sections;
    }

    public String getName() {
        return name;
    }
}

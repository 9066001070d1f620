/*
 * Groups a list of TransferRequest sections under a name; getSections returns the list passed in,
 * not a copy.
 */
package app.events;

import java.util.List;

import app.model.TransferRequest;

public class NamedSectionList {
    String name;
    List<TransferRequest> sections;
    public NamedSectionList(String name, List<TransferRequest> sections) {
        this.name = name;
        this.sections = sections;
    }

    public List<TransferRequest> getSections() {
        return sections;
    }

    public String getName() {
        return name;
    }
}

package app.events;

import java.util.List;

import app.model.TransferRecord3;

/**
 * Pairs a name with transfer records; the list is kept by reference as given.
 */
public class NamedSectionList {
    String name;
    List<TransferRecord3> sections;
    public NamedSectionList(String name, List<TransferRecord3> sections) {
        this.name = name;
        this.sections = sections;
    }

    public List<TransferRecord3> getSections() {
        return sections;
    }

    public String getName() {
        return name;
    }
}

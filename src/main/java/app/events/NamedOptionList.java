/*
 * Serializable pair of a name and a list of FaqGroup; serializing it succeeds only if the list and
 * its elements are serializable too.
 */
package app.events;

import java.io.Serializable;
import java.util.List;

import app.model.FaqGroup;

public class NamedOptionList implements Serializable {
    private String name;
    private List<FaqGroup> options;
    public NamedOptionList(String name, List<FaqGroup> options) {
        this.name=name;
        this.options=options;
    }

    public List<FaqGroup> getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }
}

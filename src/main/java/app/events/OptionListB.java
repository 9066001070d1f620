/*
 * Serializable pair of a name and a FaqGroup list, both private and without getters.
 */
package app.events;

import java.io.Serializable;
import java.util.List;

import app.model.FaqGroup;

public class OptionListB implements Serializable {
    private String name;
    private List<FaqGroup> options;
    public OptionListB(String name, List<FaqGroup> options) {
        this.name=name;
        this.options=options;
    }

}

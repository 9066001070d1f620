/*
 * Holds a name, a list of ReferenceItem options and two booleans, enabled and visible, all set by
 * the constructor.
 */
package app.events;

import java.util.List;

import app.model.ReferenceItem;

public class FlagList {
    private String name;
    private List<ReferenceItem> options;
    private boolean enabled;
    private boolean visible;
    /**
     * The flags are taken in the order enabled, then visible; swapping the two boolean arguments
     * still compiles.
     */
    public FlagList(String name, List<ReferenceItem> options, boolean enabled, boolean visible) {
        this.name=name;
        this.options=options;
        this.enabled=enabled;
        this.visible=visible;
    }

    public List<ReferenceItem> getOptions() {
        return options;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}

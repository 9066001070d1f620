/*
 * Holds a boolean flag and a label; only the flag has a getter.
 */
package app.events;

public class FlagLabel {
    boolean enabled;
    String label;
    public FlagLabel(boolean e,String l){
        enabled = e;
        label = l;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

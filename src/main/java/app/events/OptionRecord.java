/*
 * Serializable record of a name, a value, an integer level and a Beneficiary object.
 */
package app.events;

import app.model.Beneficiary;
import java.io.Serializable;

public class OptionRecord implements Serializable {
    private String name;
    private String value;
    private int level;
    private Beneficiary options;

    /**
     * Value and level are stored but have no getters; only the name and the Beneficiary are
     * readable.
     */
    public OptionRecord(String n,String v, int l, Beneficiary c){
        name = n;
        value = v;
        level = l;
        options = c;
    }

    public Beneficiary getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }
}

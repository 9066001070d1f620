/*
 * Serializable result holding a name, two Beneficiary lists, a boolean flag and a note, all set
 * once in the constructor and read through getters. Both lists are stored by reference, so the
 * caller and any reader share the same list instances.
 */
package app.events;

import app.model.Beneficiary;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedResult implements Serializable {
    private ArrayList<Beneficiary> primary;
    private ArrayList<Beneficiary> secondary;
    private String name;
    private boolean flag;
    private String note;

    public ArrayList<Beneficiary> getPrimary() { return primary; }
    public ArrayList<Beneficiary> getSecondary() { return secondary; }
    public String getNote() { return note; }
    public String getName() { return name; }
    public boolean isFlag() { return flag; }

    public GroupedResult(String name, ArrayList<Beneficiary> primary, ArrayList<Beneficiary> secondary, boolean flag, String note)
    {
        this.name = name;
        this.primary = primary;
        this.secondary = secondary;
        this.flag = flag;
        this.note = note;
    }
}

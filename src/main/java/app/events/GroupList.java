/*
 * Serializable holder for a tag and a list of Bank objects. The only constructor overwrites both
 * field defaults, so passing null leaves a null field, and only the list has a getter.
 */
package app.events;

import app.model.Bank;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupList implements Serializable
{
    private String tag = "";
    private ArrayList<Bank> groups = new ArrayList<>();

    public GroupList(String tag, ArrayList<Bank> items)
    {
        this.tag = tag;
        this.groups = items;
    }

    public ArrayList<Bank> getGroups() { return groups; }
}

/*
 * Serializable holder for a name and a list of UserDetails options. Both are set only in the
 * constructor, and the getters return the same references.
 */
package app.events;

import app.model.UserDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class OptionListRecord implements Serializable
{
    public ArrayList<UserDetails> getOptions()
    {
        return options;
    }

    public String getName()
    {
        return name;
    }

    private String name;
    private ArrayList<UserDetails> options;

    public OptionListRecord(String name, ArrayList<UserDetails> options)
    {
        this.name = name;
        this.options = options;
    }
}

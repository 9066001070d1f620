/*
 * Serializable pairing of a name with a list of FaqGroup terms. Both are set once in the
 * constructor, and the getters return the stored references.
 */
package app.events;

import app.model.FaqGroup;

import java.io.Serializable;
import java.util.ArrayList;

public class TermListRecord implements Serializable
{
    public ArrayList<FaqGroup> getTerms()
    {
        return terms;
    }

    public String getName()
    {
        return name;
    }

    private String name;
    private ArrayList<FaqGroup> terms;

    public TermListRecord(String name, ArrayList<FaqGroup> terms)
    {
        this.name = name;
        this.terms = terms;
    }
}

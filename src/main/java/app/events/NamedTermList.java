/*
 * Holds a name and a List of TransactionRecord2 terms. Because the field is typed as List, any
 * list implementation can be passed, and it is stored as given.
 */
package app.events;

import app.model.TransactionRecord2;

import java.util.List;

public class NamedTermList
{
    String name;
    List<TransactionRecord2> terms;

    public NamedTermList(String name, List<TransactionRecord2> terms)
    {
        this.name = name;
        this.terms = terms;
    }

    public List<TransactionRecord2> getTerms()
    {
        return terms;
    }

    public String getName()
    {
        return name;
    }
}

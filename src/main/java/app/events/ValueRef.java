/*
 * Pairs a name with an InAppCreditSummary reference. Both are fixed by the constructor and
 * returned through the two getters.
 */
package app.events;

import app.model.InAppCreditSummary;

public class ValueRef
{
    private String name;
    private InAppCreditSummary ref;

    public InAppCreditSummary getRef()
    {
        return ref;
    }

    public String getName()
    {
        return name;
    }

    public ValueRef(String name, InAppCreditSummary ref)
    {
        this.name = name;
        this.ref = ref;
    }
}

/*
 * Pairs a name with an EwaStats result. Both are set by the constructor and held in
 * package-visible fields.
 */
package app.events;

import app.ewa.model.EwaStats;

public class ResultHolder
{
    public EwaStats getResult()
    {
        return result;
    }

    public String getName()
    {
        return name;
    }

    String name;
    EwaStats result;

    public ResultHolder(String name, EwaStats result)
    {
        this.name = name;
        this.result = result;
    }
}

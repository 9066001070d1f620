/*
 * Pairs a name with a list of CountrySection nodes. The list is stored by reference, so the caller
 * and readers share one instance.
 */
package app.events;

import app.cart.CountrySection;

import java.util.ArrayList;

public class NamedNodeList
{
    String name;
    ArrayList<CountrySection> nodes;

    public NamedNodeList(String name, ArrayList<CountrySection> nodes)
    {
        this.name = name;
        this.nodes = nodes;
    }

    public ArrayList<CountrySection> getNodes() { return nodes; }

    public String getName()
    {
        return name;
    }
}

/*
 * Serializable pairing of a name with a double weight, both stored as given and returned by
 * getters without checks.
 */
package app.events;

import java.io.Serializable;

public class WeightedName implements Serializable {
    private String name;
    private double weight;
    public WeightedName(String n, double w){
        name = n;
        weight = w;
    }

    public double getWeight() {
        return weight;
    }

    public String getName() {
        return name;
    }
}

/*
 * Bundles a name, a list of Payment objects held by reference, and a double weight, all fixed by
 * the constructor with no setters.
 */
package app.events;

import app.model.Payment;

import java.util.List;

public class NamedSizedList {

    private String name;
    private List<Payment> list;
    private double weight;

    public NamedSizedList(String name, List<Payment> list, double weight) {

        this.name = name;
        this.list = list;
        this.weight = weight;
    }

    public List<Payment> getList() {
        return list;
    }

    public String getName() {
        return name;
    }
}

/*
 * Serializable holder pairing a name with a list of Bank items; the constructor overwrites the
 * field defaults, so null arguments are stored as null.
 */
package app.events;

import app.model.Bank;

import java.io.Serializable;
import java.util.ArrayList;

public class DefaultedList implements Serializable {

    private String name = "";
    private ArrayList<Bank> items = new ArrayList<>();

    public DefaultedList(String name, ArrayList<Bank> items) {

        this.name = name;
        this.items = items;
    }

    public ArrayList<Bank> getItems() {
        return this.items;
    }
}

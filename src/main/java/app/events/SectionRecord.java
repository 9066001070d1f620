/*
 * Groups an ArrayList of ExchangeRate details under a name; the constructor takes the list first
 * and the name second.
 */
package app.events;

import java.util.ArrayList;

import app.model.ExchangeRate;

public class SectionRecord {
    ArrayList<ExchangeRate> details;
    String name;
    public SectionRecord(ArrayList<ExchangeRate> details, String name) {
        this.details = details;
        this.name = name;
    }

    public ArrayList<ExchangeRate> getDetails() {
        return details;
    }

    public String getName() {
        return name;
    }
}

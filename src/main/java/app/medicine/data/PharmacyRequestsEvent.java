/*
 * Pairs a label with one MedSearch entry, set in the constructor and returned by getLabel and
 * getEntry.
 */
package app.medicine.data;

import models.MedSearch;

public class PharmacyRequestsEvent {

    private MedSearch entry;

    private String label;

    public PharmacyRequestsEvent(String label, MedSearch entry){
        this.label=label;
        this.entry=entry;
    }

    public MedSearch getEntry() {
        return entry;
    }

    public String getLabel() {
        return label;
    }
}

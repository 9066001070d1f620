/*
 * Pairs one PersonalDetails with a list of UserDetails items from the caller. The constructor
 * keeps that list reference and addItem appends to it, so a null list makes addItem throw.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FaqSection implements Serializable {

    private PersonalDetails personalDetails;
    private ArrayList<UserDetails> items;

    public FaqSection(PersonalDetails personalDetails, ArrayList<UserDetails> items) {
        this.personalDetails = personalDetails;
        this.items = items;
    }

    public void addItem(UserDetails userDetails) {
        items.add(userDetails);
    }

    public ArrayList<UserDetails> getItems() {
        return items;
    }

    public PersonalDetails getPersonalDetails() {
        return personalDetails;
    }
}

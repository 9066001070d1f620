/*
 * Groups a list of Transaction entries under a name; getOffers hands back the stored list itself.
 */
package app.events;

import java.util.List;

import app.model.Transaction;

public class OfferList {
    String name;
    List<Transaction> offers;
    public OfferList(String name, List<Transaction> offers) {
        this.name = name;
        this.offers = offers;
    }

    public List<Transaction> getOffers() {
        return offers;
    }

    public String getName() {
        return name;
    }
}

/*
 * Groups a list of TransactionRecord2 entries under a name; getReviews returns the same list the
 * constructor was given.
 */
package app.events;

import java.util.List;

import app.model.TransactionRecord2;

public class NamedReviewList {
    String name;
    List<TransactionRecord2> reviews;
    public NamedReviewList(String name, List<TransactionRecord2> reviews) {
        this.name = name;
        this.reviews = reviews;
    }
    public List<TransactionRecord2> getReviews() {
        return reviews;
    }
    public String getName() {
        return name;
    }
}

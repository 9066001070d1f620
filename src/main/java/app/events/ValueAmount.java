/*
 * Serializable label with a double amount, both private and without getters.
 */
package app.events;

import java.io.Serializable;

public class ValueAmount implements Serializable {
    private String label;
    private double amount;
    public ValueAmount(String label, double amount) {
        this.label=label;
        this.amount=amount;
    }
}

/*
 * Serializable label with a double amount read through getters; the amount is binary floating
 * point, not exact decimal.
 */
package app.events;

import java.io.Serializable;

public class ValueAmountB implements Serializable {
    private String label;
    private double amount;
    public ValueAmountB(String label, double amount) {
        this.label=label;
        this.amount=amount;
    }

    public double getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Serializable set of money figures (principal, interest, fee, balance, penalty, discount) with an
 * id, a currency and a count.
 */
package app.model;

import java.io.Serializable;

public class TransferFee implements Serializable {
    private int id;
    private String currency;
    private double principal;
    private double interest;
    private double fee;
    private double balance;
    private double penalty;
    private double discount;
    private int count;

    /**
     * Starts every number at zero and currency at an empty string. There are no setters here, so
     * the four getters return these defaults unless the fields are filled by other means such as
     * deserialization.
     */
    public TransferFee() {
        id = 0;
        currency = "";
        principal = 0.0D;
        interest = 0.0D;
        fee = 0.0D;
        balance = 0.0D;
        penalty = 0.0D;
        discount = 0.0D;
        count = 0;
    }

    public String getCurrency() {
        return currency;
    }

    public double getInterest() {
        return interest;
    }

    public double getFee() {
        return fee;
    }

    public double getPrincipal() {
        return principal;
    }
}

/*
 * Immutable record of a payment entry built entirely by its constructor, with a getter for every
 * field except id.
 */
package app.model;

import java.io.Serializable;

public class PaymentRecord implements Serializable {

    private int id;

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getReference() {
        return reference;
    }

    public int getStatus() {
        return status;
    }

    public double getAmount() {
        return amount;
    }

    private int typeCode;
    private String reference;
    private String description;
    private int status = 0;
    private double amount = 0;
    private int count = 0;

    /**
     * The argument order differs from the field order: status comes before count, and amount is
     * last. For example, new PaymentRecord(1, 2, ref, desc, 3, 4, 9.5) sets status 3, count 4 and
     * amount 9.5.
     */
    public PaymentRecord(int id, int typeCode, String reference, String description, int status, int count, double amount){
        this.id = id;
        this.typeCode = typeCode;
        this.reference = reference;
        this.description = description;
        this.status = status;
        this.count = count;
        this.amount = amount;
    }
}

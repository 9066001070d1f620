package app.model;

import java.io.Serializable;

/**
 * One earnings-history row as the history job builds it: the amount in points (hundredths of a
 * rupee) and in whole rupees, the formatted date, the transaction type, reference, description
 * and the telco and utility references shown as the row's reference label.
 */
public class Transaction implements Serializable {
    private String amount;
    private String amountInRupees;
    private String date;
    private String type;
    private String reference;
    private String description;
    private String referenceLabel;
    private String alternateReferenceLabel;

    public Transaction(String amount, String amountInRupees, String date, String type, String reference,
                       String description, String referenceLabel, String alternateReferenceLabel) {
        this.amount = amount;
        this.amountInRupees = amountInRupees;
        this.date = date;
        this.type = type;
        this.reference = reference;
        this.description = description;
        this.referenceLabel = referenceLabel;
        this.alternateReferenceLabel = alternateReferenceLabel;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getReference() {
        return reference;
    }

    public String getDescription() {
        return description;
    }

    public String getReferenceLabel() {
        return referenceLabel;
    }

    public String getAlternateReferenceLabel() {
        return alternateReferenceLabel;
    }
}

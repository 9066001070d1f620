package app.model;

import java.io.Serializable;

/**
 * A completed money transfer as shown on the transfer details screen.
 */
public class TransferRecord implements Serializable {

    private String toAccount;
    private String fromAccount;
    private double amount;
    private int status;
    private long transferDate;
    private String reference;
    private String toFirstName;
    private String toLastName;
    private String fromFirstName;
    private String fromLastName;

    public String getToAccount() {
        return toAccount;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public double getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public long getTransferDate() {
        return transferDate;
    }

    public String getReference() {
        return reference;
    }

    public String getToFirstName() {
        return toFirstName;
    }

    public String getToLastName() {
        return toLastName;
    }

    public String getFromFirstName() {
        return fromFirstName;
    }

    public String getFromLastName() {
        return fromLastName;
    }
}

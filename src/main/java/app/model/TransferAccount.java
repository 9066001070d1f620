/*
 * Serializable display record whose title, subtitle, status, reference, Bank type, amount, date
 * string and id are fixed by the constructor. A TransferFee balance and a flag can be set
 * afterwards.
 */
package app.model;

import java.io.Serializable;

public class TransferAccount implements Serializable {

    private String title;
    private String subtitle;
    private String status;
    private String reference;
    private Bank type;
    private double amount;
    /**
     * date is kept as a plain string; nothing here parses or formats it.
     */
    private String date;
    private int id;
    private boolean visible=false;
    private boolean flag=false;
    private TransferFee balance;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Does not set balance, so getBalance returns null until setBalance is called; visible and
     * flag start false.
     */
    public TransferAccount(int id, String title, String subtitle, String status, Bank type, double amount, String date, String reference) {
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
        this.type = type;
        this.amount = amount;
        this.date = date;
        this.id = id;
        this.reference = reference;
    }

    public double getAmount() {
        return amount;
    }

    public TransferFee getBalance() {
        return balance;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bank getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getReference() {
        return reference;
    }

    public void setBalance(TransferFee balance) {
        this.balance = balance;
    }
}

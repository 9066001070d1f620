/*
 * Serializable record of a code, label, Bank value and note, all set in the constructor; getters
 * return the code, the label and the Bank.
 */
package app.events;

import java.io.Serializable;

import app.model.Bank;

public class PriceEntry implements Serializable {
    private String code;
    private String label;
    private Bank price;
    private String note;

    public PriceEntry(String code, String label, Bank price, String note) {
        this.code = code;
        this.label = label;
        this.price = price;
        this.note = note;
    }

    public Bank getPrice() {
        return price;
    }


    public String getLabel() {
        return label;
    }
    public String getCode() {
        return code;
    }

}

/*
 * Holds the fields of one payment entry for display: texts, a status, a count, a code, an image
 * URL, an amount and a reference. It has no constructor logic and no JSON parsing; each value is
 * set only through its setter.
 */
package app.model;

import java.io.Serializable;

public class PaymentDetails implements Serializable {

    /**
     * Until a setter runs, the int and double fields read as 0 and every String field reads as
     * null, because none of them has an initializer.
     */
    private int status;
    private String mainLabel;
    private String hintText;
    private String note;
    private String primaryText;
    private String secondaryText;
    private int count;
    private String code;
    private String imageUrl;
    private double amount;
    private String reference;

    public int getStatus() {
        return status;
    }

    public String getMainLabel() {
        return mainLabel;
    }

    public String getHintText() {
        return hintText;
    }

    public String getNote() {
        return note;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public int getCount() {
        return count;
    }

    public String getCode() {
        return code;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getReference() {
        return reference;
    }

    /**
     * The setters assign their argument directly, with no range or null check, so any value,
     * including null or a negative number, is stored as given.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setMainLabel(String mainLabel) {
        this.mainLabel = mainLabel;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}

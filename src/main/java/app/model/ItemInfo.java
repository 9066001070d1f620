/*
 * Mutable holder for a keyed entry with a value, a code, an order and display texts, filled
 * through setters. Strings start as null and order starts as 0.
 */
package app.model;

import java.io.Serializable;

public class ItemInfo implements Serializable {
    private String key;
    private String value;
    private String code;
    /**
     * order is a primitive int, so an entry that never had an order set reads back as 0.
     */
    private int order;
    private String title;
    private String subtitle;
    private String hint;
    private String note;


    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * subtitle and hint have setters but no getters in this class.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
    public void setNote(String note) {
        this.note = note;
    }
}

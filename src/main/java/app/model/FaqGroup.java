/*
 * Plain serializable holder for a named FAQ group: names in three language variants, a code, a
 * label, a summary, an icon and a list of UserDetails items, each reached through a getter and
 * setter pair, with no parsing of its own. The string fields start as empty strings, but items
 * starts null until setItems runs.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class FaqGroup implements Serializable{

    private String nameEn = "";
    private String nameSi = "";
    private String code = "";
    private String label = "";
    private String summary = "";
    private List<UserDetails> items;
    private String icon = "";
    private String nameTa = "";

    public FaqGroup() {

    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameSi() {
        return nameSi;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this group, and it is
     * null on a fresh instance.
     */
    public List<UserDetails> getItems() {
        return items;
    }

    public String getIcon() {
        return icon;
    }

    public String getNameTa() {
        return nameTa;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameSi(String nameSi) {
        this.nameSi = nameSi;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setItems(List<UserDetails> items) {
        this.items = items;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setNameTa(String nameTa) {
        this.nameTa = nameTa;
    }
}

/*
 * Mutable holder for a coded reference entry with an id, name, sort order and type, filled through
 * setters after the no-argument constructor.
 */
package app.model;

import java.io.Serializable;

public class ReferenceItem implements Serializable {

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getType() {
        return type;
    }

    private String code;
    private String name;
    private int id;
    private int sortOrder;
    private int type;

    /**
     * Leaves every field at its default, so getters return null or 0 until the matching setter
     * runs.
     */
    public ReferenceItem(){

    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Holds a postal address as five mutable strings: two address lines, city, region and a title.
 * Each stays null until its setter runs. There is no parsing or validation, so callers fill and
 * read the address field by field.
 */
package app.model;

import java.io.Serializable;

public class PostalAddress implements Serializable {

    private String line1;
    private String line2;
    private String region;
    private String city;
    private String title;

    public String getLine1() {
        return line1;
    }

    public String getRegion() {
        return region;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLine2() { return line2; }
}

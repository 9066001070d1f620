/*
 * Holds a person's name, contact and postal fields plus a timestamp, all defaulting to empty
 * strings or 0. Every field has a setter, but only address, and firstName through getMessage, can
 * be read back. There is no parsing, so values arrive only through the setters.
 */
package app.model;

import java.io.Serializable;

public class ProfileUpdate implements Serializable {

    private String firstName = "", lastName = "",  email = "" , phone = "";
    private String address = "", city = "", postalCode = "" , country = "";
    /**
     * The timestamp is a long that can only be set; this class never reads it.
     */
    private long timestamp = 0;

    public ProfileUpdate() {

    }

    /** The push handlers put the notification text in firstName. */
    public String getMessage() {
        return firstName;
    }

    public String getAddress() {
        return address;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

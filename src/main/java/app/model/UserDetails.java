/*
 * Mutable holder for a user's mobile number, first name and last name, all null until set. It
 * declares no constructor, so the implicit no-argument one is used.
 */
package app.model;

import java.io.Serializable;

public class UserDetails implements Serializable {

    private String mobileNumber;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    private String firstName ;
    private String lastName;

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}

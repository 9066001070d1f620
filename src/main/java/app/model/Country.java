/*
 * Immutable pair of a country name and its phone code, both set in the constructor. For example,
 * name Sri Lanka and code +94 print as Country{name='Sri Lanka', phoneCode='+94'}.
 */
package app.model;

import java.io.Serializable;

public class Country implements Serializable {
    private String name;
    private String phoneCode;

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public Country(String name, String phoneCode) {
        this.name = name;
        this.phoneCode = phoneCode;
    }

    @Override
    public String toString() {
        return "Country{" +
                "name='" + name + '\'' +
                ", phoneCode='" + phoneCode + '\'' +
                '}';
    }
}

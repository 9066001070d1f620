/*
 * Holds a name together with a SystemNotice, both set by the constructor and read back through two
 * getters.
 */
package app.events;

import app.model2.SystemNotice;

public class AddressEntry {
    String name;
    SystemNotice address;
    public AddressEntry(String name, SystemNotice address) {
        this.name = name;
        this.address = address;
    }

    public SystemNotice getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}

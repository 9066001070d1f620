/*
 * Groups a name with MoneyTransaction zones stored by reference; the package-private fields can be
 * reassigned by code in app.events.
 */
package app.events;

import app.model.MoneyTransaction;

import java.util.List;

public class NamedZoneList {

    String name;
    List<MoneyTransaction> zones;

    public NamedZoneList(String name, List<MoneyTransaction> zones) {

            this.name = name;
            this.zones = zones;
    }

    public List<MoneyTransaction> getZones(){
        return this.zones;
    }

    public String getName() {
        return this.name;
    }
}

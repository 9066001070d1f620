/*
 * Holds a name and an ArrayList of Notification records kept by reference; the package-private
 * fields can be read or replaced directly inside app.events.
 */
package app.events;

import app.model.Notification;

import java.util.ArrayList;

public class NamedRecordList2 {

    String name;
    ArrayList<Notification> records;

    public NamedRecordList2(String name, ArrayList<Notification> records) {
            this.name = name;
            this.records = records;
    }

    public ArrayList<Notification> getRecords(){
        return this.records;
    }

    public String getName() {
        return this.name;
    }
}

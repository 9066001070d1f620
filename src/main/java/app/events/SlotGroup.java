/*
 * Serializable group of Announcement slots under a name; only the slots list can be read, by
 * reference.
 */
package app.events;

import app.model.Announcement;
import java.io.Serializable;
import java.util.ArrayList;

public class SlotGroup implements Serializable {
    private String name;
    private ArrayList<Announcement> slots;
    public SlotGroup(String n,ArrayList<Announcement> s){
        name = n;
        slots = s;
    }

    public ArrayList<Announcement> getSlots() {
        return slots;
    }
}

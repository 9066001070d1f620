/*
 * Groups EmployeeInfo notes under a name; the list is stored by reference and not copied.
 */
package app.events;

import java.util.ArrayList;
import app.data.EmployeeInfo;

public class NoteSet {
    String name;
    ArrayList<EmployeeInfo> notes;
    public NoteSet(String n,ArrayList<EmployeeInfo> no){
        name = n;
        notes = no;
    }

    public ArrayList<EmployeeInfo> getNotes() {
        return notes;
    }

    public String getName() {
        return name;
    }
}

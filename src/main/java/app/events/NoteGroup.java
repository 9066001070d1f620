/*
 * Groups EmployeeInfo notes under a title, taking the title first and returning the same list
 * reference it received.
 */
package app.events;

import java.util.ArrayList;
import app.data.EmployeeInfo;

public class NoteGroup {
    String title;
    ArrayList<EmployeeInfo> notes;
    public NoteGroup(String t,ArrayList<EmployeeInfo> n){
        title = t;
        notes = n;
    }

    public ArrayList<EmployeeInfo> getNotes() {
        return notes;
    }

    public String getTitle() {
        return title;
    }
}

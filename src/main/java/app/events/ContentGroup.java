/*
 * Serializable pairing of a name with an ArrayList of IdentityType contents.
 */
package app.events;

import app.model.IdentityType;
import java.io.Serializable;
import java.util.ArrayList;

public class ContentGroup implements Serializable {
    private String name;
    private ArrayList<IdentityType> contents;
    /**
     * Both arguments are stored by reference; the list is neither copied nor checked for null.
     */
    public ContentGroup(String n, ArrayList<IdentityType> c){
        name = n;
        contents = c;
    }

    public String getName() {
        return name;
    }

    public ArrayList<IdentityType> getContents() {
        return contents;
    }
}

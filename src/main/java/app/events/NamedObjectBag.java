/*
 * Serializable holder of a name and an ArrayList of arbitrary Objects; it has no getters.
 */
package app.events;

import java.io.Serializable;
import java.util.ArrayList;

public class NamedObjectBag implements Serializable {
    private String name;
    private ArrayList<Object> objects = new ArrayList<>();

    public NamedObjectBag(String n, ArrayList<Object> o){
        name = n;
        objects = o;
    }
}

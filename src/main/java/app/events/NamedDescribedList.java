/*
 * Pairs a name with a list of Classified entries; the package-private fields let code in
 * app.events bypass the getters and reassign them.
 */
package app.events;

import app.model2.Classified;

import java.util.ArrayList;

public class NamedDescribedList {

    String name;
    ArrayList<Classified> entries;

    public NamedDescribedList(String name, ArrayList<Classified> entries) {
            this.name = name;
            this.entries = entries;
    }

    public ArrayList<Classified> getEntries(){
        return this.entries;
    }

    public String getName() {
        return this.name;
    }
}

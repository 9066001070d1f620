/*
 * Serializable group of Bank references under a name; only the list is readable.
 */
package app.events;

import app.model.Bank;
import java.io.Serializable;
import java.util.ArrayList;

public class RefGroup implements Serializable {
    /**
     * Defaults apply only until the constructor runs.
     */
    private String name = "";
    private ArrayList<Bank> refs = new ArrayList<>();
    public RefGroup(String n,ArrayList<Bank> r){
        name = n;
        refs = r;
    }

    public ArrayList<Bank> getRefs() {
        return refs;
    }
}

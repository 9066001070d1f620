/*
 * Serializable holder for a name and a list of Bank entries, with no getters.
 */
package app.events;

import app.model.Bank;
import java.io.Serializable;
import java.util.ArrayList;

public class ChunkGroup implements Serializable {
    /**
     * The empty defaults are replaced by whatever the constructor receives, including null.
     */
    private String name = "";
    private ArrayList<Bank> chunks = new ArrayList<>();
    public ChunkGroup(String n, ArrayList<Bank> c){
        name = n;
        chunks = c;
    }
}

package app.events;

import app.model.Specialty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder of a name and a list of Specialty blocks; the list is stored by reference,
 * and serializing it needs Specialty to be serializable too.
 */
public class NamedBlockList implements Serializable {

    private String name;
    private ArrayList<Specialty> blocks;

    public NamedBlockList(String name, ArrayList<Specialty> blocks) {

        this.name = name;
        this.blocks = blocks;
    }

    public ArrayList<Specialty> getBlocks() {
        return this.blocks;
    }

    public String getName() {
        return name;
    }
}

/*
 * Pairs a name with an int index, both set once by the constructor.
 */
package app.events;

public class IndexedName {

    private String name;
    private int index;

    public IndexedName(String name, int index) {

        this.name = name;
        this.index = index;
    }

    public int getIndex(){
        return index;
    }
}

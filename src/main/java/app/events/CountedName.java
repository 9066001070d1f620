/*
 * Pairs a name with an int count, both set once in the constructor and read through getters.
 */
package app.events;

public class CountedName {
    private String name;
    private int count;
    public CountedName(String name, int count) {
        this.name=name;
        this.count=count;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }
}

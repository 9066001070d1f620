/*
 * Pairs a name with an int count; only the count has a getter.
 */
package app.events;

public class CountedLabel2 {
    String name;
    int count;
    public CountedLabel2(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}

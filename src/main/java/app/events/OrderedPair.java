/*
 * Holds two strings in a fixed order, first then second, set once by the constructor.
 */
package app.events;

public class OrderedPair {
    private String first;
    private String second;
    public OrderedPair(String f,String s){
        first = f;
        second = s;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}

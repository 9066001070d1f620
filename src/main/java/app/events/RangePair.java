/*
 * Holds start and end strings with no getters or checks.
 */
package app.events;

public class RangePair {
    private String start;
    private String end;
    public RangePair(String s,String e){
        start = s;
        end = e;
    }
}

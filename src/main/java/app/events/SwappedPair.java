/*
 * Holds two strings in constructor order, first then second, read through getters. This class is
 * not Serializable.
 */
package app.events;

public class SwappedPair
{
    private String first;
    private String second;
    public SwappedPair(String k, String v)
    {
        first = k;
        second = v;
    }
    public String getSecond()
    { return second; }
    public String getFirst(){ return first; }
}

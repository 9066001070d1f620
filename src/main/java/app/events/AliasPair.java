/*
 * Pairs an alias string with a target string; both are fixed at construction and only read
 * afterwards.
 */
package app.events;

public class AliasPair {
    private String alias;
    private String target;
    public AliasPair(String a, String t){
        alias = a;
        target = t;
    }

    public String getTarget() {
        return target;
    }

    public String getAlias() {
        return alias;
    }
}

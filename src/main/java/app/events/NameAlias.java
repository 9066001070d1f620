/*
 * Holds a name and an alias.
 */
package app.events;

public class NameAlias {
    private String alias;
    private String name;
    /**
     * The name comes first in the arguments even though alias is declared first.
     */
    public NameAlias(String n,String a){
        alias = a;
        name = n;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }
}

/*
 * Serializable pair of private key and value strings, set in the constructor, with no accessors.
 */
package app.events;

import java.io.Serializable;

public class TitledPair implements Serializable {
    private String key;
    private String value;
    public TitledPair(String k, String v)
    {
        key = k;
        value = v;
    }
}

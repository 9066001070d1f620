/*
 * Serializable record of a code, label, size and rank, each set once by the constructor.
 */
package app.events;

import java.io.Serializable;

public class CodeLabel implements Serializable {
    private String code;
    private String label;
    private int size;
    private int rank;
    /**
     * Arguments are taken in the order code, label, size, rank; the two ints are stored unchecked.
     */
    public CodeLabel(String c, String l, int s, int r){
        code = c;
        label = l;
        size = s;
        rank = r;
    }

    public String getLabel() {
        return label;
    }

    public int getRank() {
        return rank;
    }

    public int getSize() {
        return size;
    }

    public String getCode() {
        return code;
    }
}

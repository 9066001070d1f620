package app.model;

import java.io.Serializable;

/**
 * Pairs a string key with a LoanApplication. Both fields are set only in the constructor.
 */
public class KeyedValue implements Serializable {
    private String key;
    private LoanApplication value;

    public KeyedValue(String key, LoanApplication value) {
        this.key = key;
        this.value = value;
    }

    public LoanApplication getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

}

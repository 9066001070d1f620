package app.model;

import java.io.Serializable;

/**
 * Pairs a string key with a HospitalListAdapter. Both fields are set only in the constructor.
 */
public class KeyedValue implements Serializable {
    private String key;
    private HospitalListAdapter value;

    public KeyedValue(String key, HospitalListAdapter value) {
        this.key = key;
        this.value = value;
    }

    public HospitalListAdapter getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

}

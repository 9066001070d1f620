/*
 * Holds a quota's description, reference, count, flag, maximum and note, which default to empty,
 * zero or false. Nothing here assigns them, and only description, count and maxCount have getters.
 */
package app.model;

import java.io.Serializable;

public class Quota implements Serializable {

    private String description = "";
    private String reference = "";
    private int count = 0;
    private boolean flag = false;
    private int maxCount = 0;
    private String note = "";

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public int getMaxCount() {
        return maxCount;
    }
}

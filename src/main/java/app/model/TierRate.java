/*
 * Immutable tier defined by an integer minimum, an integer maximum and a double rate. It also has
 * an enabled flag with a setter but no getter.
 */
package app.model;

import java.io.Serializable;

public class TierRate implements Serializable {
    private static final String TAG = TierRate.class.getSimpleName();

    private int minimum;
    private double rate;
    private int maximum;
    private boolean enabled;

    public double getRate() {
        return rate;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public TierRate(int minimum, double rate, int maximum){
        this.minimum = minimum;
        this.rate = rate;
        this.maximum = maximum;
    }
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
}

/*
 * Formats amounts with two to four decimals, e.g. 3.5 as 3.50.
 */
package app.config;

import java.text.DecimalFormat;

public class AmountFormatter {
    private static final String TAG = "AmountFormatter";

    public String format(double amount) {
        return new DecimalFormat("0.00##").format(amount);
    }
}

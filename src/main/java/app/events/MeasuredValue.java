/*
 * Pairs a double with a unit string; only the number has a getter.
 */
package app.events;

public class MeasuredValue
{
    double value;
    String unit;

    public MeasuredValue(double value, String unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public double getValue()
    {
        return value;
    }
}

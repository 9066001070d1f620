/*
 * Pairs a name with a double value; both fields are package-private and have no setters.
 */
package app.events;

public class NamedValue2 {

    String name;
    double value;

    public NamedValue2(String name, double value) {

            this.name = name;
            this.value = value;
    }

    public double getValue(){
        return this.value;
    }

    public String getName() {
        return this.name;
    }
}

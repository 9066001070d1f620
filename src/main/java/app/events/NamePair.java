/*
 * Holds a label and a value string, both assigned in the constructor and read through getters.
 */
package app.events;

public class NamePair {

        private String label;
        private String value;
        public NamePair(String label, String value) {
            this.label=label;
            this.value=value;
        }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}

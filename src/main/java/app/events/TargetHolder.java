/*
 * Holds one target string set by the constructor and read via getTarget.
 */
package app.events;

public class TargetHolder {
    String target;

    public TargetHolder(String t){
        target = t;
    }

    public String getTarget() {
        return target;
    }
}

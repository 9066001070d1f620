/*
 * Pairs a name with an EmployeeInfo target, both stored by reference and exposed through getters.
 */
package app.events;

import app.data.EmployeeInfo;

public class TargetedName {
    String name;
    EmployeeInfo target;
    public TargetedName(String n, EmployeeInfo t){
        name = n;
        target = t;
    }

    public EmployeeInfo getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }
}

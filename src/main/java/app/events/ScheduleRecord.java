/*
 * Holds a name, a Classified entry and a suffix string, each set by the constructor and returned
 * by its own getter.
 */
package app.events;

import app.model2.Classified;

public class ScheduleRecord {
    String name;
    Classified schedule;
    String suffix;
    public ScheduleRecord(String name, Classified schedule, String suffix) {
        this.name = name;
        this.schedule = schedule;
        this.suffix = suffix;
    }


    public Classified getSchedule() {
        return schedule;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getName() {
        return name;
    }
}

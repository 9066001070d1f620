// Stand-in for Branch Android SDK io.branch.referral.util.BranchEvent (unserved): logged events are kept in memory.
package io.branch.referral.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchEvent {
    private static final List<BranchEvent> loggedEvents = Collections.synchronizedList(new ArrayList<BranchEvent>());

    private final String eventName;
    private final Map<String, String> customData = new HashMap<>();

    public BranchEvent(String eventName) {
        this.eventName = eventName;
    }

    public BranchEvent(BRANCH_STANDARD_EVENT standardEvent) {
        this(standardEvent.name());
    }

    public BranchEvent addCustomDataProperty(String propertyName, String propertyValue) {
        customData.put(propertyName, propertyValue);
        return this;
    }

    public boolean logEvent(Context context) {
        loggedEvents.add(this);
        return true;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /** Stand-in accessor: the events logged so far, oldest first. */
    public static List<BranchEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}

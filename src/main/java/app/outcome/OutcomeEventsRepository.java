/*
 * Declares the operations callers use to save, list, remove and delete outcome events, keep a set
 * of notification ids, record an unattributed id and update influences for a named table;
 * saveOutcome reports through a OneSignalApiResponseHandler.
 */
package app.outcome;

import com.onesignal.OneSignalApiResponseHandler;

import java.util.List;
import java.util.Set;

import app.influence.Influence;

public interface OutcomeEventsRepository {

    void deleteEvent(OutcomeEvent eventParams);

    Set<String> getNotificationIds();

    List<OutcomeEvent> getEvents();

    void removeEvent(OutcomeEvent eventParams);

    void saveEvent(OutcomeEvent eventParams);

    void saveNotificationIds(Set<String> notificationIds);

    void saveOutcome(String name, int timestamp, OutcomeEvent event, OneSignalApiResponseHandler responseHandler);

    void saveUnattributedId(String appId, String influenceType);

    List<Influence> updateInfluences(String influenceTableName, List<Influence> savedInfluences);
}

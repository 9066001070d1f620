/*
 * Serializable class with no fields and an empty no-argument constructor.
 */
package app.events;

import java.io.Serializable;

public class SerializableMarker implements Serializable {
    public SerializableMarker() {

    }
}

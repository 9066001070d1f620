/*
 * Has no fields; it serializes as its type alone and carries no data.
 */
package app.events;

import java.io.Serializable;

public class SerializableMarker2 implements Serializable {

    public SerializableMarker2() {
    }
}

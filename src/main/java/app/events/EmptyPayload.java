/*
 * Serializable class with no state, so its instances differ only by their type.
 */
package app.events;

import java.io.Serializable;

public class EmptyPayload implements Serializable {
}

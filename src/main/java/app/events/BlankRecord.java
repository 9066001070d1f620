/*
 * Serializable class with no fields or methods, so an instance carries nothing beyond its type.
 */
package app.events;

import java.io.Serializable;

public class BlankRecord implements Serializable
{
}

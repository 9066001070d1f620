/*
 * An empty class that does not implement Serializable, so an instance carries nothing but its
 * type.
 */
package app.events;

public class PlainEmptyHolder
{
}

/*
 * Declares a class with no fields or methods; its instances carry only their type.
 */
package app.events;

public class EmptyMarker {
}

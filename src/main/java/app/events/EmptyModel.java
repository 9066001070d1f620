/*
 * Class with no fields or methods, instantiable through its implicit constructor.
 */
package app.events;

public class EmptyModel {
}

/*
 * Has no fields, so an instance carries no data beyond its type.
 */
package app.events;

public class EmptyPlaceholder2 {

    public EmptyPlaceholder2() {
    }
}

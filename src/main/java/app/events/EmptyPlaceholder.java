/*
 * Class with no state; its explicit no-argument constructor does nothing.
 */
package app.events;

public class EmptyPlaceholder {
    public EmptyPlaceholder() {

    }
}

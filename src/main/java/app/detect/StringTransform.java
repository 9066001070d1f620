/*
 * Single-method interface mapping one string to another, so a lambda can implement it.
 */
package app.detect;

public interface StringTransform {
    String transform(String text);
}

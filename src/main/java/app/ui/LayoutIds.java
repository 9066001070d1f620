/*
 * Holds one constant int; users must be recompiled if it changes.
 */
package app.ui;

public final class LayoutIds {

    // Resource identifier.
    public static final int layoutId = 2130969496;

}

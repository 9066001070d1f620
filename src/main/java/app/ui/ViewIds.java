/*
 * One constant int, copied into each class that reads it.
 */
package app.ui;

public final class ViewIds {

    // Resource identifier.
    public static final int viewId = 2131296260;

}

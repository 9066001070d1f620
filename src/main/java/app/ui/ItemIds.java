/*
 * Holds four constant ints; because they are constant expressions, their users must be recompiled
 * after a change.
 */
package app.ui;

public final class ItemIds {

    // Resource identifiers.
    public static final int firstId = 2131558859;
    
    public static final int secondId = 2131558860;
    
    public static final int thirdId = 2131558867;
    
    public static final int fourthId = 2131558874;

}

/*
 * Empty final class with no members, so it has no behavior.
 */
package com.zenvinix.mobile.custom;

public final class CustomUtils {
}

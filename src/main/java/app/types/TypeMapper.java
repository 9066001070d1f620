/*
 * Keeps values 1, 2 and 3 unchanged and maps every other integer to 0.
 */
package app.types;

public class TypeMapper {
    public static int normalizeType(int value) {
        if (value == 1) {
            return 1;
        }
        if (value == 2) {
            return 2;
        }
        if (value == 3) {
            return 3;
        }
        return 0;
    }
}

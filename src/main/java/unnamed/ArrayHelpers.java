/*
 * Returns the last valid index of a boolean array, -1 when empty.
 */
package unnamed;

public final class ArrayHelpers {

    private ArrayHelpers() {
    }

    public static int lastIndex(boolean[] array) {
        return array.length - 1;
    }
}

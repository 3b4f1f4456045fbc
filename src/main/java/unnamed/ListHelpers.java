/*
 * Fixed-size list view over the array; element writes reach the array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListHelpers {

    private ListHelpers() {
    }

    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }
}

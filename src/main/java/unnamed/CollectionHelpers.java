/*
 * Static helpers that copy and concatenate collections into new ArrayLists and join items into one
 * string, with some join arguments replaced by defaults through a bit mask.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class CollectionHelpers {

    private CollectionHelpers() {
    }

    /**
     * Same as toMutableList: a new ArrayList in iteration order.
     */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> List<T> toMutableList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> List<T> plus(Collection<? extends T> first, Collection<? extends T> second) {
        // The elements of first come before those of second; neither argument is changed.
        List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * The default-argument form: each set bit of mask gives its argument the default
     * (0x2 prefix "", 0x4 postfix "", 0x8 no limit, 0x10 truncated "...", 0x20 no transform).
     */
    public static <T> String joinToString(Iterable<? extends T> items,
                                          CharSequence separator,
                                          CharSequence prefix,
                                          CharSequence postfix,
                                          int limit,
                                          CharSequence truncated,
                                          Function<? super T, ? extends CharSequence> transform,
                                          int mask,
                                          Object marker) {
        // Bit 0x1 is not checked, so the separator is always used as passed.
        if ((mask & 0x2) != 0) prefix = "";
        if ((mask & 0x4) != 0) postfix = "";
        if ((mask & 0x8) != 0) limit = -1;
        if ((mask & 0x10) != 0) truncated = "...";
        if ((mask & 0x20) != 0) transform = null;

        StringBuilder result = new StringBuilder(prefix);
        int count = 0;
        for (T item : items) {
            // count rises before the checks, so each item after the first, and the truncation
            // text, is preceded by the separator.
            if (++count > 1) result.append(separator);
            // Example with limit 2 and separator ", " over a, b, c: "a", then ", b", then count 3
            // exceeds 2, giving "a, b, ...".
            if (limit >= 0 && count > limit) {
                result.append(truncated);
                break;
            }
            result.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        return result.append(postfix).toString();
    }
}

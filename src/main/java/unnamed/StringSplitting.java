/*
 * Splits text on any of several delimiters, with case folding and a piece limit chosen by a bit
 * mask.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitting {

    private StringSplitting() {
    }

    /**
     * The default-argument form of a split on the delimiters (mask 0x2: ignoreCase false; 0x4: no
     * limit). Empty pieces stay, so "" gives [""].
     */
    public static List<String> split(CharSequence text,
                                     String[] delimiters,
                                     boolean ignoreCase,
                                     int limit,
                                     int mask,
                                     Object marker) {
        if ((mask & 0x2) != 0) ignoreCase = false;
        if ((mask & 0x4) != 0) limit = 0;

        String input = text.toString();
        List<String> pieces = new ArrayList<>();
        int start = 0;
        // With a limit, scanning stops at limit - 1 pieces and the rest becomes the last piece.
        for (int i = 0; i < input.length() && (limit == 0 || pieces.size() < limit - 1); i++) {
            // The first matching delimiter in array order wins; empty ones are skipped.
            for (String delimiter : delimiters) {
                if (!delimiter.isEmpty() && input.regionMatches(ignoreCase, i, delimiter, 0, delimiter.length())) {
                    pieces.add(input.substring(start, i));
                    start = i + delimiter.length();
                    // Set to one before the delimiter's end, since i++ moves it there: "a,,b"
                    // split on "," gives a, "", b.
                    i = start - 1;
                    break;
                }
            }
        }
        pieces.add(input.substring(start));
        return pieces;
    }
}

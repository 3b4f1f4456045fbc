package unnamed;

public final class LongParsing {

    private LongParsing() {
    }

    /** The long, or null for empty or non-numeric text. */
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package tangram;

/**
 * Null-safe string helpers.
 */
public class Str {

    private Str() {
        // Utility trieda
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Two nulls are equal; null and a text are not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * The first n characters, or the whole text when it is shorter; null gives null.
     */
    public static String take(String s, int n) {
        // Example: take("abcdef", 3) gives "abc". When n is at or above the length, s itself is
        // returned.
        return s == null || s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * The text after the first begin up to the next end, or to the end of s when no end follows;
     * "" when begin is not in s. Example: takeBetween("Color=A1 Shots=2.5", "Shots=", ",") gives "2.5".
     */
    public static String takeBetween(String s, String begin, String end) {
        if (s == null) return "";
        int idx = s.indexOf(begin);
        // A missing begin gives "", not null, the same as a null s.
        if (idx < 0) return "";
        idx += begin.length();
        // The end is searched only after begin, so an end that occurs earlier is ignored.
        int idxEnd = s.indexOf(end, idx);
        return idxEnd < 0 ? s.substring(idx) : s.substring(idx, idxEnd);
    }

    /**
     * Joins the parts that are not null, without a separator.
     */
    public static String stringJoin(String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part != null) result.append(part);
        }
        return result.toString();
    }
}

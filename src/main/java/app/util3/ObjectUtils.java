package app.util3;

public final class ObjectUtils {

    /**
     * Null-safe equality where two nulls compare equal; otherwise a's equals decides.
     */
    public static boolean equal(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Compares two array fields for equality. Supports nulls and empty
     * arrays.
     *
     * @param a an array for the comparison
     * @param b an array for the comparison
     * @return true if both arrays are null, both arrays are the same length and
     * all items are equal
     */
    public static boolean equalArrays(Object[] a, Object[] b) {
        if (a == null) {
            return b == null;
        }
        if (b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!equal(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, combineHash(1, 5) = 1*37 + 5 = 42. Large values wrap around silently under int
     * arithmetic.
     */
    public static int combineHash(int existingHash, int newValue) {
        return (existingHash * 37) + newValue;
    }

    public static int hashWith(int hash, Object obj) {
        // A null object contributes 0 to the hash.
        return combineHash(hash, obj == null ? 0 : obj.hashCode());
    }

}

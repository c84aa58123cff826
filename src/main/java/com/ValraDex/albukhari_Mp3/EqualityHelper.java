package com.ValraDex.albukhari_Mp3;

public final class EqualityHelper {

    private EqualityHelper() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean areEqual(Object first, Object second) {
        // Only first's equals method is called when both are set.
        return first == null ? second == null : first.equals(second);
    }
}

package ch.sysatec.kart.utils;

/**
 * Clamps values into a range.
 */
public final class Limits {

    /**
     * Clamp a value into [min, max].
     * @param value value to clamp.
     * @param min lower bound, inclusive.
     * @param max upper bound, inclusive.
     * @return min if value is below it, max if value is above it, value otherwise.
     */
    public static <T extends Number & Comparable<T>> T limit(T value, T min, T max) {
        if (value.compareTo(min) < 0) return min;
        if (value.compareTo(max) > 0) return max;
        return value;
    }

    private Limits() {
    }
}

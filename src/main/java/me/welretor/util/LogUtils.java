/*
 * Builds log tags from a class's simple name, cut to a fixed length.
 */
package me.welretor.util;

/**
 * Log tag helpers.
 */
public final class LogUtils {

    /** Android truncates or rejects tags longer than this on older releases. */
    private static final int MAX_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String getTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        // A 30-character simple name keeps its first 23 characters, and shorter names pass
        // unchanged.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}

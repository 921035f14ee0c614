/*
 * A read-only view of the user's bookmark state; writes go through the implementation.
 */
package me.welretor.cache;

import java.util.Collection;

/**
 * The signed-in user's context for the current event: at least the bookmarked item ids.
 */
public interface UserContextCache {

    /** Ids of the items the user bookmarked (numeric text). */
    Collection<String> getFavoriteItemIds();

    /**
     * False for ids that are not bookmarked; UserContextCacheImpl also answers false for null.
     */
    boolean isFavorite(String itemId);

    /** True once a user context has been set up (after the user dump of an event). */
    boolean isInitialized();
}

/*
 * Keeps one lazily built instance whose user id and bookmark set live in memory and are mirrored
 * to private SharedPreferences after every change. getInstance loads them back from preferences on
 * first use. Every instance method synchronizes on the instance, so a reader never sees the set
 * halfway through another thread's edit.
 */
package me.welretor.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import me.welretor.WelreTorApplication;

/**
 * Process-wide UserContextCache, kept in memory and in its own preferences so that it survives a
 * restart of the app.
 */
public class UserContextCacheImpl implements UserContextCache {
    private static final String PREFS = "user_context";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FAVORITES = "favorite_ids";

    private static UserContextCacheImpl sInstance;

    private String mUserId;
    /**
     * Kept in insertion order in memory, but that order is lost across a restart because save
     * writes a HashSet.
     */
    private final Set<String> mFavoriteItemIds = new LinkedHashSet<>();

    public static synchronized UserContextCacheImpl getInstance() {
        if (sInstance == null) {
            sInstance = new UserContextCacheImpl();
            sInstance.load();
        }
        return sInstance;
    }

    @Override
    public synchronized Collection<String> getFavoriteItemIds() {
        // Returns a snapshot: later edits don't show in it, and callers can't change the cache
        // through it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(mFavoriteItemIds));
    }

    @Override
    public synchronized boolean isFavorite(String itemId) {
        return itemId != null && mFavoriteItemIds.contains(itemId);
    }

    @Override
    public synchronized boolean isInitialized() {
        // A context initialized with no bookmarks still counts; only clear, or a missing stored
        // user id, makes this false.
        return mUserId != null;
    }

    /** Sets up the context of the given user with the bookmarks from the user dump. */
    public synchronized void initialize(String userId, Collection<String> favoriteItemIds) {
        mUserId = userId;
        mFavoriteItemIds.clear();
        // A null list leaves the user with no bookmarks instead of failing.
        if (favoriteItemIds != null) {
            mFavoriteItemIds.addAll(favoriteItemIds);
        }
        save();
    }

    /** Adds or removes one bookmark (kept across restarts). */
    public synchronized void setFavorite(String itemId, boolean favorite) {
        if (favorite) {
            // Works even before initialize. Adding an id already present, or removing an absent
            // one, changes nothing but still saves.
            mFavoriteItemIds.add(itemId);
        } else {
            mFavoriteItemIds.remove(itemId);
        }
        save();
    }

    /** Drops the context, on logout or when the event changes. */
    public synchronized void clear() {
        mUserId = null;
        mFavoriteItemIds.clear();
        save();
    }

    private SharedPreferences prefs() {
        Context context = WelreTorApplication.getInstance();
        // Null while the Application instance is unavailable; load and save then do nothing, and
        // the cache lives only in memory.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mUserId = prefs.getString(KEY_USER_ID, null);
            // addAll copies the stored set, so the set returned by getStringSet is never modified,
            // as SharedPreferences requires.
            mFavoriteItemIds.addAll(prefs.getStringSet(KEY_FAVORITES, Collections.<String>emptySet()));
        }
    }

    private void save() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply() updates the preferences in memory at once and writes them to disk in the
            // background.
            prefs.edit().putString(KEY_USER_ID, mUserId)
                    .putStringSet(KEY_FAVORITES, new HashSet<>(mFavoriteItemIds)).apply();
        }
    }
}

/*
 * peek leaves the item queued until remove is called for it.
 */
package me.welretor.util.offline;

/**
 * A queue of work items that survives restarts.
 */
public interface PerisitantTask<T> {

    int size();

    void add(T item);

    /** The next item due, or null when nothing is pending. */
    T peek();

    void remove(T item);
}

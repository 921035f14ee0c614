/*
 * An interface for adapters that split a cursor's rows into sections. The setters hold the header
 * style and the kind of list, calculateSectionHeaders builds the headers from a cursor, and
 * getTimeScrollIndex gives the agenda's scroll position.
 */
package me.welretor.views;

import android.database.Cursor;

/** How a sectioned list adapter builds its headers from the cursor. */
public interface AdapterConfig {

    /** Adapter position of the first row not yet over (agenda lists scroll to it). */
    int getTimeScrollIndex();

    void setTimeScrollIndex(int timeScrollIndex);

    void setIsUser(boolean isUser);

    /** Headers show the whole group value instead of its first letter. */
    void setIsFullHeaderText(boolean isFullHeaderText);

    /** Agenda lists group by start day. */
    void setAgenda(boolean isAgenda);

    /** Favourite lists keep their sections even when the list is in display order. */
    void setFavorite(boolean isFavorite);

    void calculateSectionHeaders(Cursor cursor);
}

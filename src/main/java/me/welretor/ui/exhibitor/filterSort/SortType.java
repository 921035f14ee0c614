/*
 * Lists the exhibitor sort orders, each with its label's string resource; reordering the constants
 * changes which dialog row picks which order.
 */
package me.welretor.ui.exhibitor.filterSort;

import android.support.annotation.StringRes;

import me.welretor.R;

/** Order of the exhibitor list; the index of the sort dialog's rows is the ordinal. */
public enum SortType {
    NAME_A_Z(R.string.sort_name_a_z),
    NAME_Z_A(R.string.sort_name_z_a);

    @StringRes
    public final int label;

    SortType(@StringRes int label) {
        this.label = label;
    }
}

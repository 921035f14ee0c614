/*
 * Fills the shared options sheet with the sort orders, so a row's index is the SortType ordinal
 * the view model stores; createAndShow shows the sheet under the tag "exhibitor_sort".
 */
package me.welretor.ui.exhibitor.filterSort

import android.support.v4.app.FragmentManager

/** Picks the order of the exhibitor list. */
class ExhibitorSortBottomDialogFragment : ExhibitorOptionsBottomDialogFragment() {

    override fun labels() = SortType.values().map { getString(it.label) }

    /**
     * Row 0 is selected while the view model holds no index.
     */
    override fun selectedIndex() = viewModel.getSelectedSortTypeIndex().value ?: 0

    override fun select(index: Int) = viewModel.setSelectedSortTypeIndex(index)

    companion object {
        fun createAndShow(fragmentManager: FragmentManager) {
            ExhibitorSortBottomDialogFragment().show(fragmentManager, "exhibitor_sort")
        }
    }
}

/*
 * Shows the filter options' display texts with the current choice checked, and stores a tap as the
 * selected index in the shared view model.
 */
package me.welretor.ui.exhibitor.filterSort

import android.support.v4.app.FragmentManager

/** Picks the exhibitor filter option. */
class ExhibitorFilterBottomDialogFragment : ExhibitorOptionsBottomDialogFragment() {

    /**
     * Before the options load, only the default option is listed, so index 0 still matches it.
     */
    override fun labels() = (viewModel.getFilterOptions().value ?: listOf(FilterOption.getDefault()))
            .map { it.getDisplayText(resources) }

    override fun selectedIndex() = viewModel.getSelectedFilterOptionIndex().value ?: 0

    override fun select(index: Int) = viewModel.setSelectedFilterOptionIndex(index)

    companion object {
        fun createAndShow(fragmentManager: FragmentManager) {
            ExhibitorFilterBottomDialogFragment().show(fragmentManager, "exhibitor_filter")
        }
    }
}

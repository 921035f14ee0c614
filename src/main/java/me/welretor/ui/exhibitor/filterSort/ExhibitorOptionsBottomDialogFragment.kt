/*
 * Subclasses supply the labels, the checked index and what a tap selects. This base builds a
 * single-choice list from them and closes after the selection is stored.
 */
package me.welretor.ui.exhibitor.filterSort

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/** A bottom sheet listing the choices of one exhibitor option; a tap selects one and closes it. */
abstract class ExhibitorOptionsBottomDialogFragment : BottomSheetDialogFragment() {

    protected val viewModel: ExhibitorOptionsViewModel
        get() = ExhibitorOptionsViewModel.getInstance(activity!!)

    protected abstract fun labels(): List<String>

    protected abstract fun selectedIndex(): Int

    protected abstract fun select(index: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Labels are read once here, so options that load later do not change an open sheet.
        list.adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_single_choice, labels())
        list.setItemChecked(selectedIndex(), true)
        list.setOnItemClickListener { _, _, position, _ ->
            select(position)
            dismiss()
        }
        return list
    }
}

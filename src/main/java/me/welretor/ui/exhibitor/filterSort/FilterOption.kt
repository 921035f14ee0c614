/*
 * Models the exhibitor filter choices and gives each one its display text: the three fixed choices
 * read string resources, and a group choice shows its group's name.
 */
package me.welretor.ui.exhibitor.filterSort

import android.content.res.Resources

import me.welretor.R

/** A filter group of a list, e.g. the exhibitor categories. */
data class FilterGroup(val id: String, val name: String)

/** One choice of the exhibitor filter: all, the bookmarked, by booth, or by one filter group (OTHER). */
class FilterOption(val filterType: FilterType, val filterGroup: FilterGroup? = null) {

    enum class FilterType { ALL, BOOKMARKED, BOOTH_NUMBER, OTHER }

    fun getDisplayText(resources: Resources): String = when (filterType) {
        FilterType.ALL -> resources.getString(R.string.all_exhibitors)
        FilterType.BOOKMARKED -> resources.getString(R.string.bookmarked)
        FilterType.BOOTH_NUMBER -> resources.getString(R.string.booth_number)
        // OTHER requires a filterGroup; an OTHER option built without one throws at this !!.
        FilterType.OTHER -> filterGroup!!.name
    }

    companion object {
        /**
         * The default shows all exhibitors and carries no group.
         */
        fun getDefault() = FilterOption(FilterType.ALL)
    }
}

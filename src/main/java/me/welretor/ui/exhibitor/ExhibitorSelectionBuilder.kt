/*
 * Collects SQL WHERE fragments and their bound arguments for exhibitor item queries, then joins
 * them into one selection string plus an argument array. The preset methods each add one fixed
 * condition and, when a search string is given, a LIKE condition. Every method returns the same
 * builder so calls chain, and build should come last. Fragments are ANDed in the order they were
 * added, and "?" arguments are kept in that same order so they line up with their placeholders.
 */
package me.welretor.ui.exhibitor

import android.database.DatabaseUtils
import android.util.Pair

import me.welretor.cache.UserContextCache
import me.welretor.cache.UserContextCacheImpl

class ExhibitorSelectionBuilder {
    private val selection = mutableListOf<String>()
    private val arguments = mutableListOf<String>()
    private var groupByClause: String? = null

    fun selectByBookmark(searchString: String? = null): ExhibitorSelectionBuilder {
        val userContextCache: UserContextCache = UserContextCacheImpl.getInstance()
        // Favorite ids are written straight into the SQL rather than bound, e.g. ids [3, 7] give
        // "items.id in (3,7)".
        val favoriteIds = userContextCache.favoriteItemIds.joinToString(",")
        return addSelection("items.id in ($favoriteIds)")
            .searchBy("items.name", searchString)
    }

    fun selectByBoothNumber(searchString: String? = null): ExhibitorSelectionBuilder {
        return addSelection("items.booth_identifier != ''")
            .searchBy("items.booth_identifier", searchString)
    }

    fun selectByFilterGroup(filterGroupId: String, searchString: String? = null): ExhibitorSelectionBuilder {
        return addSelection("filter.filter_group_id = ?", filterGroupId)
            .searchBy("filter_name", searchString)
    }

    fun groupBy(groupBy: String): ExhibitorSelectionBuilder {
        // A later call replaces any earlier group clause rather than adding to it.
        this.groupByClause = "group by $groupBy"
        return this
    }

    fun addSelection(expression: String, vararg arguments: String): ExhibitorSelectionBuilder {
        selection.add(expression)
        this.arguments.addAll(arguments)
        return this
    }

    /**
     * A null search string adds nothing, so the preset methods can pass their optional argument
     * through unchanged.
     */
    fun searchBy(columnName: String, searchString: String?): ExhibitorSelectionBuilder {
        if (searchString != null) {
            // Wraps the text in % wildcards and quotes it inline, e.g. ab becomes '%ab%', so it
            // adds no entry to the argument list.
            val escapedSearchString = DatabaseUtils.sqlEscapeString("%$searchString%")
            selection.add("$columnName like $escapedSearchString")
        }
        return this
    }

    fun build(): Pair<String, Array<String>> {
        val stringBuilder = StringBuilder()

        // Each fragment is parenthesised before joining, e.g. a and b give "((a) AND (b))"; with
        // no fragments the string starts empty.
        if (selection.isNotEmpty()) {
            stringBuilder.append("(")
            selection.forEachIndexed { index, expression ->
                if (index > 0) {
                    stringBuilder.append(" AND ")
                }
                stringBuilder.append("($expression)")
            }
            stringBuilder.append(")")
        }

        // A blank group clause is skipped; otherwise it follows the selection after a single
        // space.
        groupByClause?.let {
            if (it.isNotBlank()) {
                stringBuilder.append(" ").append(it)
            }
        }

        return Pair(stringBuilder.toString(), arguments.toTypedArray())
    }
}

/*
 * Holds the filter options and the selected filter and sort indices as LiveData. setListId builds
 * the options on a pool thread and posts them. Each selection is stored as an index, and the
 * getters turn indices back into options or SortType values, giving null while either side is
 * missing.
 */
package me.welretor.ui.exhibitor.filterSort

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModelProviders
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity

import me.welretor.cloudconfig.CloudConfigSetting
import me.welretor.db.tables.FilterTable
import me.welretor.util.CloudConfigFileManager

/**
 * The exhibitor list's filter and sort choices, shared by the screen's fragments and dialogs. The
 * filter options of the list load in the background: all, bookmarked (when favourites are on),
 * by booth, then one per filter group. The selected option stays null until they have loaded.
 */
class ExhibitorOptionsViewModel(application: Application) : AndroidViewModel(application) {
    private val filterOptions = MutableLiveData<List<FilterOption>>()
    private val selectedFilterOptionIndex = MutableLiveData<Int>()
    private val selectedSortTypeIndex = MutableLiveData<Int>()
    private var listId: String? = null

    fun setListId(listId: String?) {
        // Only an unchanged list whose options have already been posted skips the reload.
        if (listId == this.listId && filterOptions.value != null) {
            return
        }
        this.listId = listId
        // The application context can be used from the background thread without tying the work to
        // a screen.
        val context = getApplication<Application>()
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            // Index 0 is always the default option, which resetFilterOptions relies on; with
            // favourites on, bookmarked is 1 and booth 2, otherwise booth is 1.
            val options = mutableListOf(FilterOption.getDefault())
            if (CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.FAVORITES_ENABLED)) {
                options.add(FilterOption(FilterOption.FilterType.BOOKMARKED))
            }
            options.add(FilterOption(FilterOption.FilterType.BOOTH_NUMBER))
            // This uses the listId parameter, not the field, so the work reflects the call that
            // started it. use closes the cursor, and a null cursor adds no groups.
            if (!listId.isNullOrBlank()) context.contentResolver.query(FilterTable.buildFilterByListIdUri(listId),
                    arrayOf("filter_group_id", "filter_group_name"), null, null, "filter_group_name")?.use {
                while (it.moveToNext()) {
                    // Rows without a group id are skipped, and a null group name becomes an empty
                    // string.
                    if (!it.isNull(0)) {
                        options.add(FilterOption(FilterOption.FilterType.OTHER, FilterGroup(it.getString(0), it.getString(1).orEmpty())))
                    }
                }
            }
            // postValue, because this runs off the main thread.
            filterOptions.postValue(options)
        }
    }

    fun getFilterOptions(): LiveData<List<FilterOption>> = filterOptions

    fun getSelectedFilterOptionIndex(): MutableLiveData<Int> = selectedFilterOptionIndex

    fun setSelectedFilterOptionIndex(index: Int) {
        selectedFilterOptionIndex.value = index
    }

    fun getSelectedFilterOption(): FilterOption? =
            selectedFilterOptionIndex.value?.let { filterOptions.value?.getOrNull(it) }

    fun getSelectedSortTypeIndex(): LiveData<Int> = selectedSortTypeIndex

    fun setSelectedSortTypeIndex(index: Int) {
        selectedSortTypeIndex.value = index
    }

    fun getSelectedSortType(): SortType? = selectedSortTypeIndex.value?.let { SortType.values().getOrNull(it) }

    /** Selects the default option (all); notify publishes it at once, otherwise it is posted (any thread). */
    fun resetFilterOptions(notify: Boolean) {
        if (notify) {
            // Setting value directly must happen on the main thread.
            selectedFilterOptionIndex.value = 0
        } else {
            selectedFilterOptionIndex.postValue(0)
        }
    }

    companion object {
        fun getInstance(activity: FragmentActivity): ExhibitorOptionsViewModel =
                ViewModelProviders.of(activity).get(ExhibitorOptionsViewModel::class.java)
    }
}

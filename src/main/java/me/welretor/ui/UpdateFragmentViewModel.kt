/*
 * Looks up the ListType of a list by id through the content resolver and hands each result out as
 * LiveData. One MutableLiveData per list id is cached in a map, so repeat calls for the same id
 * share one LiveData and one query, while a new id starts a background AsyncTask. The task maps
 * the list's stored type number to a ListType. A cancelled task clears its cache entry, and
 * onCleared cancels the running task. stopObserving removes an owner's observers but keeps the
 * cache entry.
 */
package me.welretor.ui

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.AsyncTask
import android.support.annotation.WorkerThread
import me.welretor.db.tables.ListTable
import me.welretor.model.ListType

class UpdateFragmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Wrapping the type lets a list with no row, published as Result(null), be told apart from the
     * plain null sent on cancellation.
     */
    data class Result(val listType: ListType?)

    private val context: Application = application

    private val liveDataMap: MutableMap<String, MutableLiveData<Result>> = mutableMapOf()

    private var queryTask: AsyncTask<String, Void, ListType>? = null

    fun getListType(listId: String): LiveData<Result> {
        // The lambda runs only on a cache miss, and it stores the new LiveData before starting the
        // query so that onCancelled can match it by identity.
        return liveDataMap[listId] ?: {
            val liveData = MutableLiveData<Result>()
            liveDataMap[listId] = liveData
            query(listId, liveData)
            liveData
        }()
    }

    @SuppressLint("StaticFieldLeak")
    private fun query(listId: String, liveData: MutableLiveData<Result>) {
        // Only one query runs at a time. Starting another cancels this one, and its LiveData then
        // receives null and leaves the cache, so the next request for its list queries again.
        queryTask?.cancel(true)
        queryTask = object : AsyncTask<String, Void, ListType>() {
            override fun doInBackground(vararg params: String): ListType? {
                return queryListType(listId)
            }

            override fun onCancelled(result: ListType?) {
                // Removes the entry only if it still holds this LiveData, so any other LiveData
                // cached for the id is left in place.
                if (liveDataMap[listId] === liveData) liveDataMap.remove(listId)
                liveData.value = null
            }

            override fun onPostExecute(result: ListType?) {
                liveData.value = Result(result)
            }
        }.execute(listId)
    }

    @WorkerThread
    private fun queryListType(listId: String): ListType? {
        var type: ListType? = null
        val cursor = context.contentResolver.query(ListTable.buildGetListTypeByListIdUri(listId), arrayOf("type"), null, null, null)
        cursor?.use {
            // With no matching row, type stays null and observers get Result(null).
            if (it.moveToFirst()) {
                val typeRaw = it.getInt(it.getColumnIndex("type"))
                // The stored number is an index into ListType.values(), so 0 gives the first
                // declared constant, and a number outside that range throws.
                type = ListType.values()[typeRaw]
            }
        }
        return type
    }

    override fun onCleared() {
        super.onCleared()
        queryTask?.cancel(true)
    }

    fun stopObserving(listId: String, owner: LifecycleOwner) {
        liveDataMap[listId]?.removeObservers(owner)
    }
}

/*
 * Exposes, as LiveData, the set of user_identifier_id values read from the user table through the
 * content resolver. The private LiveData starts loading in its constructor, so the query begins as
 * soon as the ViewModel is created. A background AsyncTask collects the ids, and onPostExecute
 * publishes the set on the main thread. Calling load again cancels any running task before
 * starting a new one.
 */
package me.welretor.ui

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.content.Context
import android.os.AsyncTask
import me.welretor.db.tables.UserTable
import me.welretor.util.DDLog

class LeadScannerActivityViewModel(application: Application) : AndroidViewModel(application) {

    private val userIdentifierIdsLiveData = UserIdentifierIdsLiveData(application)

    /**
     * Exposed as plain LiveData so observers can read the set but not set it.
     */
    val userIdentifierIds: LiveData<Set<String>>
        get() = userIdentifierIdsLiveData

    private class UserIdentifierIdsLiveData(context: Context) : LiveData<Set<String>>() {

        private var task: AsyncTask<Unit, Unit, Set<String>>? = null

        init {
            load(context)
        }

        @SuppressLint("StaticFieldLeak")
        fun load(context: Context) {
            task?.cancel(true)
            task = object : AsyncTask<Unit, Unit, Set<String>>() {

                override fun doInBackground(vararg params: Unit): Set<String> {
                    val ids = mutableSetOf<String>()
                    val cursor = context.contentResolver
                            .query(UserTable.CONTENT_URI, arrayOf("user_identifier_id"), null, null, null)

                    cursor?.use {
                        try {
                            val idColumnIndex = it.getColumnIndexOrThrow("user_identifier_id")
                            while (it.moveToNext()) {
                                // Null ids are skipped, and the set drops duplicates.
                                it.getString(idColumnIndex)?.let { id -> ids.add(id) }
                            }
                        } catch (e: Exception) {
                            DDLog.e("error loading user identifier ids")
                        }
                    }
                    return ids
                }

                override fun onPostExecute(result: Set<String>) {
                    value = result
                }
            }.execute()
        }
    }
}

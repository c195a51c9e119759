/*
 * Holds a StateFlow of buzz outcomes, newest at index 0 and trimmed to MAX_ENTRIES, and mirrors it
 * as a JSON array string in a private SharedPreferences file. init stores the context and loads
 * the saved list; until then prefs() returns null, so writes change only the flow. The three
 * mutators are synchronized on this object.
 */
package io.priratia.whooptasker.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persisted record of buzz dispatches, newest first, capped at [MAX_ENTRIES].
 *
 * Persistence is SharedPreferences (a JSON array). [init] must be called before appending
 * for entries to be persisted.
 */
object BuzzLog {
    data class Entry(
        val timeMillis: Long,
        /** Where the buzz came from. */
        val source: String,
        val detail: String,
        val ok: Boolean,
    ) {
        override fun toString(): String =
            "Entry(timeMillis=$timeMillis, source=$source, detail=$detail, ok=$ok)"
    }

    const val MAX_ENTRIES = 50

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    /**
     * Null until init runs.
     */
    private var appContext: Context? = null

    /** Load persisted entries. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Replaces the flow's value, so any entries appended before init are dropped from memory.
        _entries.value = load()
    }

    @Synchronized
    fun append(source: String, detail: String, ok: Boolean) {
        // Prepending and then take keeps the newest entries: with 50 stored, a new one pushes the
        // oldest, now at index 50, out.
        _entries.value = (listOf(Entry(System.currentTimeMillis(), source, detail, ok)) + _entries.value)
            .take(MAX_ENTRIES)
        persist(_entries.value)
    }

    /** Append an entry with ok = false and write the list synchronously (commit). */
    @Synchronized
    @Throws(JSONException::class)
    fun appendSync(source: String, detail: String) {
        _entries.value = (listOf(Entry(System.currentTimeMillis(), source, detail, ok = false)) + _entries.value)
            .take(MAX_ENTRIES)
        val array = JSONArray()
        for (e in _entries.value) {
            array.put(JSONObject().put("timeMillis", e.timeMillis).put("source", e.source).put("detail", e.detail).put("ok", e.ok))
        }
        // commit blocks until the write finishes, unlike persist's apply; if init has not run, the
        // null chain skips the write.
        prefs()?.edit()?.putString("entries", array.toString())?.commit()
    }

    @Synchronized
    fun clear() {
        _entries.value = emptyList()
        persist(_entries.value)
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences("whoop_tasker_log", Context.MODE_PRIVATE)

    private fun persist(entries: List<Entry>) {
        val array = JSONArray()
        for (e in entries) {
            array.put(JSONObject().put("timeMillis", e.timeMillis).put("source", e.source).put("detail", e.detail).put("ok", e.ok))
        }
        // apply writes in the background; without init, prefs() is null and nothing is saved.
        prefs()?.edit()?.putString("entries", array.toString())?.apply()
    }

    private fun load(): List<Entry> {
        return try {
            // With no saved string, load returns an empty list straight away.
            val raw = prefs()?.getString("entries", null) ?: return emptyList()
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // A missing key or a wrong type in any element throws, so one bad element makes
                // the catch discard the whole history.
                Entry(
                    timeMillis = o.getLong("timeMillis"),
                    source = o.getString("source"),
                    detail = o.getString("detail"),
                    ok = o.getBoolean("ok"),
                )
            }
        } catch (e: Exception) {
            // Corrupt history loads as empty.
            emptyList()
        }
    }
}

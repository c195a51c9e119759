/*
 * Keeps the strap's MAC, its name and a hex token in a private SharedPreferences file, and each
 * write is saved asynchronously with apply. The generation is not stored: it is worked out from
 * the saved name each time it is read. The token is created the first time it is asked for.
 */
package io.priratia.whooptasker.data

import android.content.Context
import android.content.SharedPreferences
import io.priratia.whooptasker.protocol.Gen
import java.security.SecureRandom

/** Persists the bonded strap's address and name and the Tasker token. */
class AppSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("whoop_tasker", Context.MODE_PRIVATE)

    var deviceMac: String?
        get() = prefs.getString(KEY_MAC, null)
        set(v) { prefs.edit().putString(KEY_MAC, v).apply() }

    var deviceName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(v) { prefs.edit().putString(KEY_NAME, v).apply() }

    /**
     * Read again on every access, so it follows later changes to deviceName; a null name gives
     * GEN4.
     */
    val gen: Gen get() = Gen.fromDeviceName(deviceName)

    fun getOrCreateToken(): String = prefs.getString(KEY_TOKEN, null) ?: regenerateToken()

    fun regenerateToken(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Each of the 16 bytes becomes two lowercase hex digits, giving 32 characters; a negative
        // byte such as -1 is formatted unsigned as "ff".
        val t = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_TOKEN, t).apply()
        return t
    }

    private companion object {
        const val KEY_MAC = "device_mac"
        const val KEY_NAME = "device_name"
        const val KEY_TOKEN = "tasker_token"
    }
}

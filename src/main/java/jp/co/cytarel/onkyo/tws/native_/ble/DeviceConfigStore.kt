/*
 * Keeps one JSON string per model code in a private SharedPreferences file, writes with apply, and
 * returns null when nothing is stored for that code.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.content.Context
import android.content.SharedPreferences

/** Persists device config JSON per modelCode in SharedPreferences. */
class DeviceConfigStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("device_configs", Context.MODE_PRIVATE)

    fun setConfig(modelCode: String, json: String) {
        prefs.edit().putString(key(modelCode), json).apply()
    }

    fun getConfig(modelCode: String): String? = prefs.getString(key(modelCode), null)

    private fun key(modelCode: String) = "config:$modelCode"
}

/*
 * Stores one JSON record per known device in private SharedPreferences under "device:" plus a
 * trimmed device key, and keeps a "lastDeviceKey" entry naming the most recently marked record.
 * Keys come from the companion deviceKey, which prefers the serial number over the address. upsert
 * creates and merges records, setNickname edits only records that already exist, and all and
 * lastAddress read them back. remove and removeUnpairedAddresses delete records and also clear the
 * last-device entry when it names a deleted record. Every write goes through apply, so it is
 * asynchronous.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

internal class KnownDeviceStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "known_devices",
        Context.MODE_PRIVATE
    )

    /**
     * Merges into any stored record, so a field this call skips keeps its earlier value: the
     * nickname when null, and the name fields when bluetoothName is blank. A blank key or
     * modelCode skips the write entirely.
     */
    fun upsert(
        deviceKey: String,
        address: String,
        modelCode: String,
        vendorName: String,
        serialNumber: String,
        bluetoothName: String? = null,
        nickname: String? = null,
        markAsLast: Boolean = true
    ) {
        val normalizedKey = normalizeDeviceKey(deviceKey)
        if (normalizedKey.isBlank() || modelCode.isBlank()) return
        val json = JSONObject(prefs.getString(key(normalizedKey), "{}") ?: "{}")
        json.put("deviceKey", normalizedKey)
        json.put("address", address)
        json.put("modelCode", modelCode)
        json.put("vendorName", vendorName)
        json.put("serialNumber", serialNumber)
        if (!bluetoothName.isNullOrBlank()) {
            json.put("name", bluetoothName)
            json.put("bluetoothName", bluetoothName)
        }
        // Refreshed on every upsert; all() orders records by this value.
        json.put("lastConnectedAt", System.currentTimeMillis())
        // A non-null value replaces the stored nickname even when blank; getNickname treats a
        // blank value as absent.
        nickname?.let { json.put("nickname", it) }
        val editor = prefs.edit().putString(key(normalizedKey), json.toString())
        if (markAsLast) {
            editor.putString("lastDeviceKey", normalizedKey)
        }
        editor.apply()
    }

    fun setNickname(deviceKey: String, nickname: String) {
        val normalizedKey = normalizeDeviceKey(deviceKey)
        if (normalizedKey.isBlank()) return
        val json = JSONObject(prefs.getString(key(normalizedKey), "{}") ?: "{}")
        // An empty object means no record exists, so a nickname set before the first upsert is not
        // kept.
        if (json.length() == 0) return
        if (nickname.isBlank()) {
            json.remove("nickname")
        } else {
            json.put("nickname", nickname)
        }
        prefs.edit().putString(key(normalizedKey), json.toString()).apply()
    }

    fun getNickname(deviceKey: String): String? {
        val normalizedKey = normalizeDeviceKey(deviceKey)
        if (normalizedKey.isBlank()) return null
        val json = JSONObject(prefs.getString(key(normalizedKey), "{}") ?: "{}")
        val nickname = json.optString("nickname", "").takeIf { it.isNotBlank() }
        // Falls back to a record stored under the key without its prefix, e.g. "serial:123" looks
        // up "device:123".
        return nickname ?: legacyNickname(deviceKey)
    }

    fun removeUnpairedAddresses(pairedAddresses: Set<String>) {
        val normalizedAddresses = pairedAddresses.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val editor = prefs.edit()
        val lastKey = prefs.getString("lastDeviceKey", "").orEmpty()
        var removeLast = false
        // Each removal is collected on one editor and applied once at the end.
        prefs.all.keys
            .filter { it.startsWith("device:") }
            .forEach { key ->
                val json = try {
                    JSONObject(prefs.getString(key, "{}") ?: "{}")
                } catch (_: Exception) {
                    // An unreadable record yields an empty address, so the next check keeps it.
                    JSONObject()
                }
                val address = json.optString("address", "").trim()
                // Records with no address are always kept. Both sides are trimmed, so a stored "AA
                // " matches a paired " AA".
                if (address.isNotEmpty() && address !in normalizedAddresses) {
                    editor.remove(key)
                    // Compares the full preference key. An empty lastKey becomes "device:", which
                    // matches only a record saved under an empty key.
                    if (key == this.key(lastKey)) {
                        removeLast = true
                    }
                }
            }
        if (removeLast) {
            editor.remove("lastDeviceKey")
        }
        editor.apply()
    }

    fun all(): JSONArray {
        val array = JSONArray()
        // Values that fail to parse are skipped. A missing timestamp counts as 0, so that record
        // sorts last.
        val records = prefs.all.keys
            .filter { it.startsWith("device:") }
            .mapNotNull { key -> prefs.getString(key, null) }
            .mapNotNull { json ->
                try {
                    JSONObject(json)
                } catch (_: Exception) {
                    null
                }
            }
            .sortedByDescending { it.optLong("lastConnectedAt", 0L) }
        for (record in records) {
            array.put(record)
        }
        return array
    }

    fun lastAddress(): String? {
        val lastKey = prefs.getString("lastDeviceKey", "").orEmpty()
        if (lastKey.isBlank()) return null
        val json = JSONObject(prefs.getString(key(lastKey), "{}") ?: "{}")
        return json.optString("address", "").takeIf { it.isNotBlank() }
    }

    /**
     * Removes by key, by address, or both. The address must match the stored value exactly, with
     * no trimming.
     */
    fun remove(deviceKey: String, address: String = "") {
        val normalizedKey = normalizeDeviceKey(deviceKey)
        val editor = prefs.edit()
        if (normalizedKey.isNotBlank()) {
            editor.remove(key(normalizedKey))
            if (prefs.getString("lastDeviceKey", "").orEmpty() == normalizedKey) {
                editor.remove("lastDeviceKey")
            }
        }
        if (address.isNotBlank()) {
            // Strips the prefix so the last-device check below can compare against the bare stored
            // key.
            prefs.all.keys.filter { it.startsWith("device:") }.map { it.removePrefix("device:") }.forEach { storedKey ->
                val json = JSONObject(prefs.getString(key(storedKey), "{}") ?: "{}")
                if (json.optString("address", "") == address) {
                    editor.remove(key(storedKey))
                    if (prefs.getString("lastDeviceKey", "").orEmpty() == storedKey) {
                        editor.remove("lastDeviceKey")
                    }
                }
            }
        }
        editor.apply()
    }

    private fun key(deviceKey: String): String = "device:$deviceKey"

    private fun normalizeDeviceKey(deviceKey: String): String = deviceKey.trim()

    /**
     * Removes a leading "serial:" and then a leading "bt:". For "bt:X" the lookup is "device:X",
     * while a key with neither prefix returns null.
     */
    private fun legacyNickname(deviceKey: String): String? {
        val trimmed = deviceKey.trim()
        val legacyKey = trimmed.removePrefix("serial:").removePrefix("bt:")
        if (legacyKey.isBlank() || legacyKey == deviceKey) return null
        val json = JSONObject(prefs.getString(key(legacyKey), "{}") ?: "{}")
        return json.optString("nickname", "").takeIf { it.isNotBlank() }
    }

    companion object {
        /**
         * A serial of " 123 " gives "serial:123" whatever the address is. If both are blank it
         * returns "", which upsert rejects.
         */
        fun deviceKey(serialNumber: String, address: String): String {
            val normalizedSerial = serialNumber.trim()
            if (normalizedSerial.isNotEmpty()) return "serial:$normalizedSerial"
            val normalizedAddress = address.trim()
            return if (normalizedAddress.isNotEmpty()) "bt:$normalizedAddress" else ""
        }
    }
}

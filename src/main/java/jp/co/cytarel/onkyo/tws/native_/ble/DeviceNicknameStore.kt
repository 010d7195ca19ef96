/*
 * Keeps one nickname per device address in a private SharedPreferences file, keyed by the address
 * string itself. A blank nickname deletes the entry instead of storing it, so getNickname then
 * returns null.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.content.Context
import android.content.SharedPreferences

class DeviceNicknameStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("device_nicknames", Context.MODE_PRIVATE)

    fun setNickname(address: String, nickname: String) {
        if (nickname.isBlank()) {
            prefs.edit().remove(address).apply()
        } else {
            prefs.edit().putString(address, nickname).apply()
        }
    }

    fun getNickname(address: String): String? {
        return prefs.getString(address, null)
    }

    fun removeNickname(address: String) {
        prefs.edit().remove(address).apply()
    }
}

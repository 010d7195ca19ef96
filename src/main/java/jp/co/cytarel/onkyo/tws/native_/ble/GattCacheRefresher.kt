package jp.co.cytarel.onkyo.tws.native_.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * BluetoothGatt のサービス/キャラクタリスティック キャッシュを強制クリアする。
 *
 * hidden API の `BluetoothGatt#refresh()` をリフレクションで呼び出す。失敗しても
 * ユーザフローには影響させない（ログに記録するだけ）。
 *
 * 加えて「次回 BLE 接続時にキャッシュを refresh する」フラグを SharedPreferences に
 * 残せるようにする。
 */
object GattCacheRefresher {

    private const val TAG = "GattCacheRefresher"
    private const val PREFS = "gatt_cache_refresh"
    private const val PREFIX = "pending:"

    private val handler = Handler(Looper.getMainLooper())

    /** 次回 connect 時に GATT キャッシュを refresh してほしい address をマークする。 */
    fun markPending(context: Context, address: String) {
        if (address.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREFIX + address.trim(), true)
            .apply()
    }

    /**
     * 該当 address が pending マーク済みなら true、同時に pending をクリアする。
     * 呼び出し側は true が返ったら接続後に [refresh] を呼ぶ。
     */
    fun consumePending(context: Context, address: String): Boolean {
        if (address.isBlank()) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The address is trimmed the same way as in markPending, so both functions use the same
        // key.
        val key = PREFIX + address.trim()
        // A missing key reads as false, so an address never marked returns false without writing
        // anything.
        if (!prefs.getBoolean(key, false)) return false
        prefs.edit().remove(key).apply()
        return true
    }

    /**
     * 指定 address の GATT キャッシュを削除させて次回接続に備える。
     * 内部で一時的に [BluetoothGatt] を connect し、`refresh()` を呼んでから disconnect / close する。
     *
     * [completion] は refresh 完了（または失敗）後にメインスレッドで呼ばれる。
     */
    fun refresh(context: Context, address: String, completion: (Boolean) -> Unit) {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        val device = try {
            @Suppress("MissingPermission")
            adapter?.getRemoteDevice(address)
        } catch (_: Throwable) {
            null
        }
        // With no adapter or an address that getRemoteDevice rejects, completion is called at once
        // with false, and nothing is posted or connected.
        if (device == null) {
            completion(false)
            return
        }

        // completion を "1 回だけ" 呼ぶようガードする。
        var finished = false
        var gatt: BluetoothGatt? = null
        // Both the timeout and the delayed refresh may reach finish; the flag makes only the first
        // call close the gatt and invoke completion. All posts run on the main looper, so no
        // locking is needed.
        val finish = { refreshed: Boolean ->
            if (!finished) {
                finished = true
                try { gatt?.disconnect() } catch (_: Throwable) {}
                try { gatt?.close() } catch (_: Throwable) {}
                completion(refreshed)
            }
        }

        // 6 秒以内に refresh が終わらなければ false で完了させる。
        val timeout = Runnable {
            Log.w(TAG, "Timed out while refreshing GATT cache for $address")
            finish(false)
        }

        val callback = object : BluetoothGattCallback() {}
        @Suppress("MissingPermission")
        gatt = device.connectGatt(appContext, /* autoConnect = */ false, callback, BluetoothDevice.TRANSPORT_LE)
        // The 6-second timeout fires only if the 300 ms refresh step has not yet removed it.
        handler.postDelayed(timeout, 6_000L)
        // 300ms 後に hidden API の refresh() を呼ぶ
        handler.postDelayed({
            val refreshed = try {
                val currentGatt = gatt
                if (currentGatt != null) {
                    // getMethod finds only public methods; any lookup or invoke failure is caught
                    // below and reported as false.
                    val method = currentGatt.javaClass.getMethod("refresh")
                    method.isAccessible = true
                    (method.invoke(currentGatt) as? Boolean) ?: false
                } else false
            } catch (throwable: Throwable) {
                Log.w(TAG, "BluetoothGatt.refresh unavailable: ${throwable.message}")
                false
            }
            Log.d(TAG, "GATT cache refresh for $address result=$refreshed")
            // 400ms 待ってから disconnect / close して完了する。
            handler.removeCallbacks(timeout)
            // The timeout was removed just before, so a hang here cannot occur; finish runs once
            // after 400 ms, giving 300 + 400 = 700 ms from connect to completion in the normal
            // path.
            handler.postDelayed({ finish(refreshed) }, 400L)
        }, 300L)
    }
}

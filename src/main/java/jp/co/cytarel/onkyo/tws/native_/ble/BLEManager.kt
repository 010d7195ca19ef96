/*
 * Keeps a list of Bluetooth headset candidates, drives one GAIA connection at a time and reports
 * both to a Listener. startScan rebuilds the list from the A2DP and HEADSET connected-device
 * requests, optionally seeded with bonded devices that carry a listed service UUID. It publishes
 * the list as JSON once both requests finish or a 3 s timeout fires. connectDevice marks an
 * address as connecting, posts a delayed attemptConnect and guards it with a 20 s timeout. The
 * request listener and the subscribed connection events then settle connectingAddress and
 * connectedAddress; all timers run on the main looper, and events arrive only between
 * startObserving and stopObserving.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothType
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveredDevice
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveryType
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConnectionRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.DisconnectionRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.GetConnectedDevicesRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * GAIA デバイスの検索・接続を管理するクラス。
 *
 * [Listener] を通じてデバイス一覧と接続状態を通知します。
 */
class BLEManager {

    /**
     * state is a ConnectionState name, or one of "FAILED", "RECONNECTION_TIME_OUT",
     * "CONNECTION_FAILED" or "ERROR" from this class; devicesJson is an array of objects with
     * name, address, type, discoveryType and verified.
     */
    interface Listener {
        fun onConnectionStateChanged(state: String, address: String)
        @Throws(JSONException::class)
        fun onDevicesUpdated(devicesJson: String)
    }

    companion object {
        private const val TAG = "BLEManager"
        /**
         * Device UUIDs are lowercased before lookup, so these entries must stay lowercase; a
         * bonded device needs at least one match to be listed or connected directly.
         */
        private val CONNECTABLE_SERVICE_UUIDS = setOf(
            "00001101-0000-1000-8000-00805f9b34fb", // SPP
            "0000eb04-d102-11e1-9b23-00025b00a5a5",
            "0000eb05-d102-11e1-9b23-00025b00a5a5",
            "0000eb06-d102-11e1-9b23-00025b00a5a5",
            "0000eb07-d102-11e1-9b23-00025b00a5a5"
        )
    }

    /**
     * Every callback is skipped while this is null.
     */
    var listener: Listener? = null

    /**
     * Filters library-wide connection events down to the device this class is connecting to or
     * holding.
     */
    private val connectionSubscriber = object : ConnectionSubscriber {
        override fun onConnectionStateChanged(device: Device, state: ConnectionState) {
            val address = device.bluetoothAddress
            val isActiveTarget = connectingAddress == address || connectedAddress == address
            // Lets one CONNECTED event from any address be adopted as the current connection; the
            // flag is reset when that event is handled.
            val isAcceptedExternalConnection =
                acceptNextExternalConnection && state == ConnectionState.CONNECTED
            // Example: connectedAddress = A, connectingAddress = null, CONNECTED for A arrives, so
            // it is dropped. Whichever comes first, request completion or this event, reports
            // CONNECTED; the later one is ignored.
            val isDuplicateConnected =
                state == ConnectionState.CONNECTED &&
                    connectedAddress == address &&
                    connectingAddress != address
            if (!isActiveTarget && !isAcceptedExternalConnection) {
                Log.d(TAG, "Ignoring state for non-active device: $state for $address connecting=$connectingAddress connected=$connectedAddress")
                return
            }
            if (isDuplicateConnected) {
                Log.d(TAG, "Ignoring duplicate CONNECTED for $address")
                return
            }
            Log.d(TAG, "Connection state: $state for $address")
            if (state == ConnectionState.CONNECTED) {
                clearConnectionTimeout()
                acceptNextExternalConnection = false
                connectedAddress = address
                lastConnectedAddress = address
                connectingAddress = null
            } else if (state == ConnectionState.DISCONNECTED) {
                connectedAddress = null
            }
            listener?.onConnectionStateChanged(state.name, address)
        }

        // The accept-external flag does not apply to errors. connectingAddress and the timeout are
        // left as they are, so a still-pending attempt can later end in "FAILED".
        override fun onConnectionError(device: Device, reason: BluetoothStatus) {
            val address = device.bluetoothAddress
            val isActiveTarget = connectingAddress == address || connectedAddress == address
            if (!isActiveTarget) {
                Log.d(TAG, "Ignoring error for non-active device: $reason for $address connecting=$connectingAddress connected=$connectedAddress")
                return
            }
            Log.e(TAG, "Connection error: $reason for $address")
            val state = when (reason) {
                BluetoothStatus.RECONNECTION_TIME_OUT -> "RECONNECTION_TIME_OUT"
                BluetoothStatus.CONNECTION_FAILED -> "CONNECTION_FAILED"
                else -> "ERROR"
            }
            listener?.onConnectionStateChanged(state, address)
        }
    }

    /**
     * Holds at most one entry per address; addDevice decides which entry wins.
     */
    private val allDevices: MutableList<DiscoveredDevice> = mutableListOf()
    var connectedAddress: String? = null
    var lastConnectedAddress: String? = null
    private var connectingAddress: String? = null
    /**
     * Addresses whose last attempt used up its retries; cleared by a new connectDevice or a
     * successful connection.
     */
    private val failedConnectAttempts = mutableSetOf<String>()
    /**
     * With 0, the first request error ends the attempt; retries happen only if this is raised.
     */
    private var MAX_RETRY = 0
    private var connectRetryCount = 0
    private var connectionTimeoutRunnable: Runnable? = null
    private var delayedConnectRunnable: Runnable? = null
    private val connectionTimeoutHandler = Handler(Looper.getMainLooper())
    private val connectionHandler = Handler(Looper.getMainLooper())
    private val connectedDeviceLoadHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at 0, so the first load is throttled only if elapsedRealtime itself is below 1500 ms.
     */
    private var connectedDeviceLoadStartedAt = 0L
    private var connectedDeviceLoadInProgress = false
    /**
     * Counts the two profile requests still outstanding for the current load.
     */
    private var pendingConnectedProfileLoads = 0
    private var connectedDeviceLoadTimeout: Runnable? = null
    /**
     * Used by delayed retries, which have no context of their own.
     */
    private var retryContext: Context? = null
    var acceptNextExternalConnection = false

    fun startObserving() {
        GaiaClientService.getPublicationManager().subscribe(connectionSubscriber)
    }

    fun stopObserving() {
        GaiaClientService.getPublicationManager().unsubscribe(connectionSubscriber)
    }

    /// OS 側で既に接続済みの端末一覧を取得します。
    fun startScan(context: Context, includePaired: Boolean = false) {
        // Example: a load started at t = 10000 ms blocks calls at t = 11000 even after it
        // finished; a call at t = 11600 proceeds. The timestamp only moves when a load starts.
        val loadStartedAt = SystemClock.elapsedRealtime()
        if (connectedDeviceLoadInProgress) {
            Log.d(TAG, "Skipping connected device load; already in progress")
            return
        }
        if (loadStartedAt - connectedDeviceLoadStartedAt < 1500L) {
            Log.d(TAG, "Skipping connected device load; throttled")
            return
        }
        Log.d(TAG, "Loading OS connected devices")
        connectedDeviceLoadStartedAt = loadStartedAt
        connectedDeviceLoadInProgress = true
        // Must equal the number of GetConnectedDevicesRequest calls below.
        pendingConnectedProfileLoads = 2
        // The list is rebuilt from scratch on every load. Devices added earlier by
        // ensureDeviceAvailable are dropped too, so attemptConnect adds its device again.
        allDevices.clear()
        // Bonded entries go in first; a later CONNECTED result for the same address replaces them
        // through addDevice.
        if (includePaired) {
            addPairedDevices(context)
        }

        val requestManager = GaiaClientService.getRequestManager()
        // Cancels the previous load's timeout before posting a new 3 s one that finishes the load
        // even if a profile callback never arrives.
        connectedDeviceLoadTimeout?.let { connectedDeviceLoadHandler.removeCallbacks(it) }
        connectedDeviceLoadTimeout = Runnable {
            if (connectedDeviceLoadInProgress) {
                Log.w(TAG, "Connected device load timed out")
                finishConnectedProfileLoad(force = true)
            }
        }.also { timeout ->
            connectedDeviceLoadHandler.postDelayed(timeout, 3000L)
        }
        // Both requests share connectedListener, and each completion or error counts down
        // pendingConnectedProfileLoads.
        requestManager.execute(
            context,
            GetConnectedDevicesRequest(
                BluetoothProfile.A2DP,
                connectedListener
            )
        )
        requestManager.execute(
            context,
            GetConnectedDevicesRequest(
                BluetoothProfile.HEADSET,
                connectedListener
            )
        )
    }

    /**
     * Any exception, such as a missing Bluetooth permission, is logged and ends the scan for
     * bonded devices; a null adapter ends it silently, since return here leaves the function.
     */
    private fun addPairedDevices(context: Context) {
        runCatching {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter ?: return
            adapter.bondedDevices
                .orEmpty()
                .filter { device -> !device.address.isNullOrBlank() }
                .filter { hasConnectableServiceUuid(it) }
                .forEach { device ->
                    Log.d(TAG, "Found paired device candidate: name=${device.name} address=${device.address}")
                    addDevice(DiscoveredDevice(device, DiscoveryType.PAIRED, BluetoothType.CLASSIC))
                }
        }.onFailure {
            Log.w(TAG, "Failed to load paired Bluetooth devices: ${it.message}")
        }
    }

    private fun hasConnectableServiceUuid(device: BluetoothDevice): Boolean {
        // Uses the UUIDs the device object already holds; with none, the device is not connectable
        // here.
        val deviceUuids = device.uuids ?: return false
        return deviceUuids.any { it.uuid.toString().lowercase(Locale.ROOT) in CONNECTABLE_SERVICE_UUIDS }
    }

    /**
     * Calls for the address already connected or connecting are ignored. Otherwise retries,
     * failure marks and pending timers are reset before the new attempt is scheduled.
     */
    fun connectDevice(context: Context, address: String) {
        if (connectedAddress == address || connectingAddress == address) {
            Log.d(TAG, "Already connected/connecting to: $address")
            return
        }

        ensureDeviceAvailable(context, address)
        clearConnectionTimeout()
        clearDelayedConnect()
        connectRetryCount = 0
        failedConnectAttempts.remove(address)
        connectingAddress = address
        retryContext = context

        // The previous device is disconnected first, and the attempt waits 500 ms instead of 100
        // ms to let that settle.
        val shouldDisconnectPrevious = connectedAddress != null && connectedAddress != address
        if (shouldDisconnectPrevious) {
            disconnect(context)
        }

        val connectDelayMillis = if (shouldDisconnectPrevious) 500L else 100L
        // If another connectDevice or a cancel changed connectingAddress during the delay, this
        // attempt is dropped.
        val connectRunnable = Runnable {
            if (connectingAddress == address) {
                attemptConnect(context, address)
            } else {
                Log.d(TAG, "Skipping stale delayed connect to: $address current=$connectingAddress")
            }
        }
        delayedConnectRunnable = connectRunnable
        connectionHandler.postDelayed(connectRunnable, connectDelayMillis)
    }

    /**
     * Each attemptConnect restarts the 20 s window. On expiry "FAILED" is reported without adding
     * the address to failedConnectAttempts.
     */
    private fun scheduleConnectionTimeout(address: String) {
        val runnable = Runnable {
            if (connectedAddress != address && connectingAddress == address) {
                Log.w(TAG, "Connection timed out for $address")
                connectingAddress = null
                connectRetryCount = 0
                listener?.onConnectionStateChanged("FAILED", address)
            }
        }
        connectionTimeoutRunnable = runnable
        connectionTimeoutHandler.postDelayed(runnable, 20_000L)
    }

    private fun clearConnectionTimeout() {
        connectionTimeoutRunnable?.let { connectionTimeoutHandler.removeCallbacks(it) }
        connectionTimeoutRunnable = null
    }

    private fun clearDelayedConnect() {
        delayedConnectRunnable?.let { connectionHandler.removeCallbacks(it) }
        delayedConnectRunnable = null
    }

    /**
     * Entered from the delayed connect and from retries; both may arrive after the target changed,
     * hence the check.
     */
    private fun attemptConnect(context: Context, address: String) {
        if (connectingAddress != address) {
            Log.d(TAG, "Skipping stale connect attempt to: $address current=$connectingAddress")
            return
        }
        clearConnectionTimeout()
        scheduleConnectionTimeout(address)
        // A device list load may have cleared the bonded device that connectDevice added.
        ensureDeviceAvailable(context, address)
        // Only a device that is listed, or bonded with a listed UUID, can be found; otherwise the
        // attempt fails at once.
        val device = allDevices.firstOrNull { it.bluetoothAddress == address }
        if (device != null) {
            Log.d(TAG, "Connecting to: ${device.name} ($address) attempt ${connectRetryCount + 1}")
            val requestManager = GaiaClientService.getRequestManager()
            requestManager.execute(
                context,
                ConnectionRequest(
                    device.bluetoothAddress,
                    device.bluetoothType,
                    createConnectionListener(address)
                )
            )
        } else {
            Log.w(TAG, "Device not found: $address")
            clearConnectionTimeout()
            connectingAddress = null
            listener?.onConnectionStateChanged("FAILED", address)
        }
    }

    /**
     * Adds the address only if it is bonded and carries a connectable UUID; every early return
     * leaves allDevices unchanged.
     */
    private fun ensureDeviceAvailable(context: Context, address: String) {
        if (allDevices.any { it.bluetoothAddress == address }) return

        runCatching {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter ?: return
            val bonded = adapter.bondedDevices ?: return
            val device = bonded.firstOrNull { it.address == address } ?: return
            if (!hasConnectableServiceUuid(device)) return
            Log.d(TAG, "Adding bonded device for direct connection: name=${device.name} address=${device.address}")
            addDevice(DiscoveredDevice(device, DiscoveryType.PAIRED, BluetoothType.CLASSIC))
        }.onFailure {
            Log.w(TAG, "Failed to add bonded device for direct connection: ${it.message}")
        }
    }

    /**
     * Replaces the context that pending retries will use.
     */
    fun setContext(context: Context) {
        retryContext = context
    }

    fun currentConnectingAddress(): String? = connectingAddress

    fun hasFailedConnection(address: String): Boolean = failedConnectAttempts.contains(address)

    /**
     * The request names no device, and no field changes here; the resulting DISCONNECTED arrives
     * through the subscriber.
     */
    fun disconnect(context: Context) {
        val requestManager = GaiaClientService.getRequestManager()
        requestManager.execute(context, DisconnectionRequest())
    }

    /**
     * A null or blank address cancels whatever attempt is pending and never disconnects. A given
     * address must be the connecting or connected one, and is disconnected if connected.
     */
    fun cancelConnectionAttempt(context: Context, address: String? = null) {
        val targetAddress = address?.trim().orEmpty()
        if (targetAddress.isNotBlank() && connectingAddress != targetAddress && connectedAddress != targetAddress) {
            Log.d(
                TAG,
                "Skipping cancel for non-active device: $targetAddress connecting=$connectingAddress connected=$connectedAddress"
            )
            return
        }
        Log.d(TAG, "Cancelling connection attempt address=${targetAddress.ifBlank { "*" }}")
        clearConnectionTimeout()
        clearDelayedConnect()
        // Example: connecting B, cancel(context, null) clears B; cancel(context, "B") does the
        // same, while cancel(context, "A") leaves B in connectingAddress.
        if (targetAddress.isBlank() || connectingAddress == targetAddress) {
            connectingAddress = null
        }
        connectRetryCount = 0

        if (targetAddress.isNotBlank() && connectedAddress == targetAddress) {
            disconnect(context)
        }
    }

    /// 接続要求ごとの接続リスナ。
    private fun createConnectionListener(requestAddress: String) =
        object : RequestListener<Void, Void, BluetoothStatus> {
            override fun onProgress(progress: Void?) {}

            override fun onComplete(result: Void?) {
                if (connectingAddress != requestAddress) {
                    Log.d(TAG, "Ignoring stale connection completion for $requestAddress current=$connectingAddress")
                    return
                }
                val address = requestAddress
                if (connectingAddress == null && connectedAddress == address) {
                    Log.d(TAG, "Ignoring duplicate connection completion for $address")
                    return
                }
                Log.d(TAG, "Connection request complete for $address")
                // Mirrors the subscriber's CONNECTED handling and also clears retries and the
                // failure mark.
                clearConnectionTimeout()
                clearDelayedConnect()
                connectRetryCount = 0
                failedConnectAttempts.remove(address)
                connectingAddress = null
                connectedAddress = address
                lastConnectedAddress = address
                listener?.onConnectionStateChanged(ConnectionState.CONNECTED.name, address)
            }

            override fun onError(error: BluetoothStatus) {
                val address = requestAddress
                if (connectingAddress != address) {
                    Log.d(TAG, "Ignoring stale connection error for $address: $error current=$connectingAddress")
                    return
                }
                // Example: with MAX_RETRY = 2, errors one and two each schedule attemptConnect
                // after 1000 ms, and the third records the failure.
                if (connectRetryCount < MAX_RETRY) {
                    connectRetryCount++
                    Log.d(TAG, "Connection failed ($error), retrying... ($connectRetryCount/$MAX_RETRY)")
                    // This handler is not tracked, so cancel cannot remove it; the address check
                    // inside drops it if the target changed.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (connectingAddress == address) {
                            retryContext?.let { attemptConnect(it, address) }
                        }
                    }, 1000)
                } else {
                    Log.e(TAG, "Connection failed after retries: $error")
                    clearConnectionTimeout()
                    clearDelayedConnect()
                    connectRetryCount = 0
                    connectingAddress = null
                    // Only this path marks an address as failed; timeouts do not.
                    failedConnectAttempts.add(address)
                    listener?.onConnectionStateChanged("FAILED", address)
                }
            }
        }

    /// 接続済みデバイスの取得完了リスナ。
    private val connectedListener =
        object : RequestListener<List<DiscoveredDevice>, Void, BluetoothStatus> {
            override fun onProgress(progress: Void?) {}

            override fun onComplete(result: List<DiscoveredDevice>?) {
                // A null result still counts as a finished profile request.
                if (result != null) {
                    addDevices(result)
                }
                finishConnectedProfileLoad()
            }

            override fun onError(error: BluetoothStatus) {
                Log.w(TAG, "Get connected devices error: $error")
                finishConnectedProfileLoad()
            }
        }

    private fun addDevices(devices: List<DiscoveredDevice>) {
        for (device in devices) {
            Log.d(TAG, "Found device: name=${device.name} address=${device.bluetoothAddress} discoveryType=${device.discoveryType} type=${device.bluetoothType}")
            addDevice(device)
        }
    }

    /**
     * Example: a LOW_ENERGY entry is replaced by CLASSIC, and a PAIRED entry by CONNECTED; a
     * CONNECTED entry is never replaced by PAIRED. The type rule is checked first, so a CONNECTED
     * LOW_ENERGY entry gives way to a PAIRED CLASSIC one.
     */
    private fun addDevice(device: DiscoveredDevice) {
        val index = allDevices.indexOfFirst { it.bluetoothAddress == device.bluetoothAddress }
        if (index < 0) {
            allDevices.add(device)
        } else if (
            allDevices[index].bluetoothType == BluetoothType.LOW_ENERGY &&
            device.bluetoothType == BluetoothType.CLASSIC
        ) {
            allDevices[index] = device
        } else if (
            allDevices[index].discoveryType != DiscoveryType.CONNECTED &&
            device.discoveryType == DiscoveryType.CONNECTED
        ) {
            allDevices[index] = device
        }
    }

    private fun finishConnectedProfileLoad(force: Boolean = false) {
        // Callbacks that arrive after a forced timeout finish find no load in progress and are
        // ignored.
        if (!connectedDeviceLoadInProgress) return
        pendingConnectedProfileLoads =
            if (force) 0 else (pendingConnectedProfileLoads - 1).coerceAtLeast(0)
        if (pendingConnectedProfileLoads > 0) return

        connectedDeviceLoadTimeout?.let { connectedDeviceLoadHandler.removeCallbacks(it) }
        connectedDeviceLoadTimeout = null
        connectedDeviceLoadInProgress = false
        // Runs after the state is reset, so an exception from the listener leaves no load stuck in
        // progress.
        notifyDevicesUpdated()
    }

    private fun notifyDevicesUpdated() {
        val jsonArray = JSONArray()
        for (device in allDevices) {
            val obj = JSONObject().apply {
                // A null name leaves the key out, since org.json put removes a key whose value is
                // null.
                put("name", device.name)
                put("address", device.bluetoothAddress)
                put("type", device.bluetoothType.name)
                put("discoveryType", device.discoveryType.name)
                // Always false here.
                put("verified", false)
            }
            jsonArray.put(obj)
        }
        Log.d(TAG, "Publishing OS connected devices: ${jsonArray.length()}/${allDevices.size}")
        listener?.onDevicesUpdated(jsonArray.toString())
    }
}

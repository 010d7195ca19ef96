package jp.co.cytarel.onkyo.tws.ui

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.qualcomm.qti.gaiaclient.core.GaiaClientService

import dagger.hilt.android.AndroidEntryPoint

import jp.co.cytarel.onkyo.tws.OnkyoApplication
import jp.co.cytarel.onkyo.tws.R
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceConfigStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceImageCacheStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceNicknameStore
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface

@AndroidEntryPoint
class MainActivity :
    AppCompatActivity(),
    BLEManager.Listener,
    DeviceIdentifier.Listener,
    BatteryMonitor.Listener,
    FirmwareManager.Listener {

    // ===== プロパティ =====

    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var webBridge: WebBridgeInterface
    private lateinit var firmwareVersionStore: FirmwareVersionStore
    private lateinit var deviceConfigStore: DeviceConfigStore
    private lateinit var deviceImageCacheStore: DeviceImageCacheStore
    private lateinit var knownDeviceStore: KnownDeviceStore
    private lateinit var webViewFragment: WebViewFragment
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundVerificationDisconnectAddresses = mutableSetOf<String>()
    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null
    private var backgroundVerificationAddress: String? = null
    private var promotedBackgroundConnectionAddress: String? = null
    private var unsupportedDeviceHandled = false
    private var isScanning = false
    private var pendingScanRunnable: Runnable? = null
    private var lastScanStartedAt = 0L
    private var permissionRequestInFlight = false

    // ===== ライフサイクル =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // GaiaClientService の初期化
        GaiaClientService.prepare(this)

        // ===== BLE / GAIA 監視の初期化 =====
        bleManager = BLEManager().also {
            // The listener is set before observing starts, so no early callback is lost.
            it.listener = this
            it.startObserving()
        }

        deviceIdentifier = DeviceIdentifier().also {
            it.listener = this
            it.startObserving()
        }

        batteryMonitor = BatteryMonitor().also {
            it.listener = this
            it.startObserving()
        }

        firmwareManager = FirmwareManager().also {
            it.listener = this
            it.startObserving()
        }

        OnkyoApplication.onkyoVendor.noiseControlListener = noiseControlListener

        // These stores and bleManager must exist before setupWebViewFragment, which hands
        // bleManager to the bridge.
        firmwareVersionStore = FirmwareVersionStore(this)
        deviceConfigStore = DeviceConfigStore(this)
        deviceImageCacheStore = DeviceImageCacheStore(this)
        knownDeviceStore = KnownDeviceStore(this)

        // ===== WebView の設定 =====
        setupWebViewFragment()

        // ===== BLE 権限の要求 =====
        requestBlePermissions()

        // ===== Bluetooth 状態変化の監視 =====
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED")
            addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED")
        }
        registerAppReceiver(bluetoothReceiver, filter)
        registerAppReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
        refreshActiveBluetoothAudioDevices(triggerVerification = false)
    }

    // Android 13 以降はエクスポートフラグを指定して登録する
    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered, so failures are ignored.
        runCatching { unregisterReceiver(bluetoothReceiver) }
        runCatching { unregisterReceiver(volumeReceiver) }
        // 各マネージャーのライフサイクル解除
        bleManager.stopObserving()
        deviceIdentifier.stopObserving()
        batteryMonitor.stopObserving()
        firmwareManager.stopObserving()
        // The vendor object is held by the application, so the listener is cleared here to stop it
        // from holding this activity.
        OnkyoApplication.onkyoVendor.noiseControlListener = null
        // A pending timeout would otherwise fire after the activity is destroyed.
        autoSelectedIdentificationTimeoutRunnable?.let(mainHandler::removeCallbacks)
        autoSelectedIdentificationTimeoutRunnable = null
        // A release failure is only logged, so that the rest of teardown is not aborted.
        runCatching { GaiaClientService.release(this) }
            .onFailure { error ->
                Log.w("MainActivity", "Ignoring GaiaClientService release failure: ${error.message}")
            }
    }

    override fun onResume() {
        super.onResume()
        // Removed before posting so that repeated resumes never queue a second poll loop.
        mainHandler.removeCallbacks(volumePollRunnable)
        mainHandler.post(volumePollRunnable)
        refreshActiveBluetoothAudioDevices(triggerVerification = false)
        publishKnownDevices()
        startScan(includePaired = true)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(volumePollRunnable)
    }

    // ===== WebView / 権限 =====
    private fun setupWebViewFragment() {
        val deviceNicknameStore = DeviceNicknameStore(this)
        webBridge = WebBridgeInterface(this, bleManager, deviceNicknameStore)

        webViewFragment = WebViewFragment().apply {
            this.webBridge = this@MainActivity.webBridge
            // Called on every page load, including reloads, so that the page gets the current
            // state again.
            this.onPageLoaded = {
                // ページ読み込み完了後に初期状態を通知
                checkBluetoothState()
                publishKnownDevices()
                startScan(includePaired = true)
                publishAudioControl()
                resendStateIfConnected()
            }
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, webViewFragment)
            .commit()
    }

    /**
     * 接続済みの場合、ページリロード後にデバイス情報・電池状態を再送信する。
     * バックグラウンドで取得済みの情報があれば JS に届ける。
     */
    private fun resendStateIfConnected() {
        deviceIdentifier.resendIfAvailable()
        batteryMonitor.resendIfAvailable()
    }

    private fun requestBlePermissions() {
        val needed = requiredBlePermissions().filter { permission ->
            ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            // Only one request is kept open; the flag is cleared when the result for request code
            // 1 arrives.
            if (permissionRequestInFlight) return
            permissionRequestInFlight = true
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1)
        }
    }

    private fun requiredBlePermissions(): Array<String> {
        // From Android 12 scanning and connecting have their own permissions; earlier versions
        // need fine location to scan.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun hasBlePermissions(): Boolean {
        return requiredBlePermissions().all { permission ->
            ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun handleFastDeviceDisconnected(address: String, reason: String) {
        // A blank address means the event did not name the device, so the current connection is
        // assumed.
        val connectedAddress = bleManager.connectedAddress.orEmpty()
        val targetAddress = address.ifBlank { connectedAddress }
        if (targetAddress.isBlank()) return
        // A disconnect for some other address is ignored while a different device is still
        // connected.
        if (connectedAddress.isNotBlank() && targetAddress != connectedAddress) return
        if (isDfuBusy()) return
        // Each address added for a background-verification disconnect absorbs one event only,
        // because remove() both tests and consumes it; verification then moves to the next device.
        if (backgroundVerificationDisconnectAddresses.remove(targetAddress)) {
            Log.d(
                "MainActivity",
                "Ignoring fast background verification disconnect: address=$targetAddress reason=$reason"
            )
            verifyNextDeviceInBackground()
            return
        }
        if (backgroundVerificationAddress == targetAddress) {
            Log.d(
                "MainActivity",
                "Ignoring fast disconnect for background verification: address=$targetAddress reason=$reason"
            )
            finishBackgroundVerification(targetAddress)
            return
        }

        Log.d("MainActivity", "Fast disconnect detected: address=$targetAddress reason=$reason")
        clearPendingAudioControls()
        deviceIdentifier.reset()
        batteryMonitor.reset()
        // Cleared here so the delayed check below sees null unless a new connection arrives within
        // the 600 ms.
        bleManager.connectedAddress = null
        promotedBackgroundConnectionAddress = null
        // Reset so that the next connected device can be judged unsupported again.
        unsupportedDeviceHandled = false
        evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '$targetAddress')")

        // The search starts only if nothing has reconnected during the 600 ms delay.
        mainHandler.postDelayed({
            if (bleManager.connectedAddress == null) {
                startDisconnectedConnectionSearch(targetAddress)
            }
        }, 600)
    }

    private fun checkBluetoothState() {
        // Without permissions nothing is reported. Only the off state is pushed; an enabled
        // adapter sends no message.
        if (!hasBlePermissions()) return
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            evaluateJavascript("window.onkyo.onBluetoothStateChanged(false)")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            permissionRequestInFlight = false
            // An empty result (the dialog was dismissed) counts as denial, and the full set is
            // checked again rather than trusting the individual results.
            if (grantResults.isNotEmpty() && hasBlePermissions()) {
                startScan(includePaired = true)
            } else {
                evaluateJavascript(
                    "window.onkyo.showError('PERMISSION_DENIED', 'Bluetooth権限が必要です。')"
                )
            }
        }
    }

    private fun startScan(allowDuringDfu: Boolean = false, includePaired: Boolean = false) {
        if (isDfuBusy() && !allowDuringDfu) return
        if (!hasBlePermissions()) {
            requestBlePermissions()
            return
        }
        // A queued start counts as busy too, so repeated calls within the wait collapse into one
        // scan.
        if (isScanning || pendingScanRunnable != null) {
            return
        }

        // Calls are spaced at least 450 ms apart by start time; e.g. a request 200 ms after the
        // last start waits 250 ms, and one after 450 ms or more runs at once.
        val elapsed = System.currentTimeMillis() - lastScanStartedAt
        val delayMs = (450L - elapsed).coerceAtLeast(0L)
        // The runnable clears its own slot first so that a later call can queue the next scan.
        pendingScanRunnable = Runnable {
            pendingScanRunnable = null
            if (isScanning) {
                return@Runnable
            }
            isScanning = true
            lastScanStartedAt = System.currentTimeMillis()
            isScanning = false
            bleManager.startScan(this, includePaired = includePaired)
        }
        mainHandler.postDelayed(pendingScanRunnable!!, delayMs)
    }
}

package jp.co.cytarel.onkyo.tws.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayDeque
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager

@AndroidEntryPoint
class MainActivity : AppCompatActivity(),
    BLEManager.Listener,
    DeviceIdentifier.Listener,
    BatteryMonitor.Listener,
    FirmwareManager.Listener {

    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var knownDeviceStore: KnownDeviceStore

    private var promotedBackgroundConnectionAddress: String? = null

    private val pendingVerificationAddresses = ArrayDeque<String>()
    private val rejectedVerificationAddresses = mutableSetOf<String>()
    private var userSelectedConnectionAddress: String? = null
    private var backgroundVerificationAddress: String? = null
    private var autoSelectedConnectionAddress: String? = null
    private var previousVerifiedAddressBeforeVerification: String? = null
    private var allowUnverifiedConnectionAddress: String? = null

    private var autoReconnectSuppressed: Boolean = false
    private var unsupportedDeviceHandled: Boolean = false
    private var firmwareCheckDone: Boolean = false
    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()

    private val activeA2dpAddresses = mutableSetOf<String>()
    private val activeHeadsetAddresses = mutableSetOf<String>()

    private fun handleActiveBluetoothAudioDeviceChanged(intent: Intent) {
        if (!hasBlePermissions()) return
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
        // Other actions return before the clear, so neither set is touched.
        val targetSet = when (intent.action) {
            "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED" -> activeHeadsetAddresses
            "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" -> activeA2dpAddresses
            else -> return
        }
        // Cleared first so the set holds only this event's device. A missing or blank address
        // leaves it empty.
        targetSet.clear()
        device?.address?.trim()?.takeIf { it.isNotBlank() }?.let { targetSet.add(it) }
        Log.d("MainActivity", "Active Bluetooth audio changed: action=${intent.action} address=${device?.address.orEmpty()}")
        publishKnownDevices()
    }

    private fun refreshActiveBluetoothAudioDevices(triggerVerification: Boolean = false) {
        if (!hasBlePermissions()) return
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
        refreshActiveBluetoothProfileDevice(adapter, BluetoothProfile.A2DP, activeA2dpAddresses, triggerVerification)
        refreshActiveBluetoothProfileDevice(adapter, BluetoothProfile.HEADSET, activeHeadsetAddresses, triggerVerification)
    }

    private fun refreshActiveBluetoothProfileDevice(adapter: BluetoothAdapter, profile: Int, targetSet: MutableSet<String>, triggerVerification: Boolean = false) {
        // If getProfileProxy throws, the failure is only logged and the set keeps its previous
        // contents.
        runCatching {
            adapter.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    val active = findActiveBluetoothDevices(proxy)
                    // This runs asynchronously once the proxy connects, replacing the set's
                    // contents. The proxy is closed right after it is read.
                    targetSet.clear()
                    active.forEach { it.address?.trim()?.let { addr -> if (addr.isNotBlank()) targetSet.add(addr) } }
                    adapter.closeProfileProxy(profile, proxy)
                    publishKnownDevices()
                }
                override fun onServiceDisconnected(profile: Int) {}
            }, profile)
        }.onFailure { Log.d("MainActivity", "Active Bluetooth profile refresh unavailable profile=$profile: ${it.message}") }
    }

    // Prefers the profile's hidden getActiveDevice(); falls back to all connected devices.
    @Suppress("MissingPermission")
    private fun findActiveBluetoothDevices(proxy: BluetoothProfile): List<BluetoothDevice> {
        val active = runCatching {
            val method = proxy.javaClass.methods.firstOrNull { it.name == "getActiveDevice" && it.parameterTypes.isEmpty() }
            (method?.invoke(proxy) as? BluetoothDevice)
        }.getOrNull()
        // The fallback can return several connected devices, so the target set may then hold more
        // than one address.
        if (active != null) return listOf(active)
        return runCatching {
            proxy.connectedDevices ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun isMediaActiveDevice(address: String, activeAudioAddresses: Set<String>): Boolean {
        return address in activeAudioAddresses
    }

    private fun isKnownDeviceAddress(address: String): Boolean {
        val devices = knownDeviceStore.all()
        for (i in 0 until devices.length()) {
            if (devices.getJSONObject(i).optString("address", "") == address) return true
        }
        return false
    }

    private fun knownDeviceAddresses(): Set<String> {
        val devices = knownDeviceStore.all()
        return buildSet {
            for (i in 0 until devices.length()) {
                // Missing or blank addresses are skipped, and duplicates collapse into one entry.
                val addr = devices.getJSONObject(i).optString("address", "").trim()
                if (addr.isNotBlank()) add(addr)
            }
        }
    }

    private fun verifyNextDeviceInBackground() {
        // Only one candidate is verified at a time. The next one starts from
        // finishBackgroundVerification or from the delayed step in rejectCurrentCandidate.
        if (backgroundVerificationAddress != null) return
        val address = pendingVerificationAddresses.pollFirst() ?: return
        backgroundVerificationAddress = address
        Log.d("MainActivity", "Verifying GAIA candidate: $address")
        evaluateJavascript("window.onkyo.updateConnectionState('SEARCHING', '$address')")
        // Identifier and battery state are reset before connecting, so nothing from the previous
        // candidate carries over.
        bleManager.setContext(this)
        deviceIdentifier.reset()
        batteryMonitor.reset()
        bleManager.connectDevice(this, address)
        // Gives the candidate 30 seconds from the start of the connection attempt.
        scheduleSimpleIdentityTimeout(address)
    }

    // Rejects the candidate if its identity verification has not finished within 30 seconds.
    private var identityTimeoutRunnable: Runnable? = null

    private fun scheduleSimpleIdentityTimeout(address: String) {
        // Cancels the previous timeout so at most one is pending at any time.
        identityTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            // A timeout left over from an earlier candidate finds a different address here and
            // does nothing, so only the candidate it was scheduled for is rejected.
            if (backgroundVerificationAddress != address) return@Runnable
            Log.w("MainActivity", "Identity verification timed out: $address")
            rejectCurrentCandidate(address, disconnect = true)
        }
        identityTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, 30_000L)
    }

    private fun clearSimpleIdentityTimeout() {
        identityTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        identityTimeoutRunnable = null
    }

    private fun finishBackgroundVerification(address: String?) {
        // Ignores a null address and any address that is not the current candidate, so a late
        // result cannot end another device's verification.
        if (address == null || backgroundVerificationAddress != address) return
        clearSimpleIdentityTimeout()
        backgroundVerificationAddress = null
        removePendingVerificationAddress(address)
        verifyNextDeviceInBackground()
    }

    private fun removePendingVerificationAddress(address: String) {
        while (pendingVerificationAddresses.remove(address)) {
            // ArrayDeque.remove(Object) removes one matching address per call.
        }
    }

    private fun rejectCurrentCandidate(address: String, disconnect: Boolean) {
        if (address.isBlank()) return

        // Captured before the field is cleared, because the delayed block below still needs to
        // know it.
        val wasUserSelected = userSelectedConnectionAddress == address
        if (wasUserSelected) userSelectedConnectionAddress = null
        if (autoSelectedConnectionAddress == address) {
            autoSelectedConnectionAddress = null
        }
        if (allowUnverifiedConnectionAddress == address) allowUnverifiedConnectionAddress = null

        // The address is also removed from the queue, including duplicates, so it is not verified
        // again.
        rejectedVerificationAddresses.add(address)
        removePendingVerificationAddress(address)

        if (backgroundVerificationAddress == address) backgroundVerificationAddress = null
        clearSimpleIdentityTimeout()
        gaiaModelCodeByAddress.remove(address)
        deviceIdentifier.reset()
        batteryMonitor.reset()

        // The timeout path always passes true, which cancels the connection attempt.
        if (disconnect) bleManager.cancelConnectionAttempt(this, address)

        publishKnownDevices()

        // After 350 ms a user-selected device only reports FAILED and does not start the queue.
        // Otherwise FAILED is shown only once no candidates remain, and the next one is tried.
        // That start is possible because backgroundVerificationAddress was cleared above.
        mainHandler.postDelayed({
            if (wasUserSelected) {
                evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$address')")
                return@postDelayed
            }

            if (pendingVerificationAddresses.isEmpty()) {
                evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$address')")
            }
            verifyNextDeviceInBackground()
        }, 350L)
    }

    private fun promoteVerifiedBackgroundConnection(infoJson: String, address: String) {
        if (address.isBlank()) return
        // Repeated calls for a device that is already promoted and still connected are ignored.
        if (promotedBackgroundConnectionAddress == address && bleManager.connectedAddress == address) return

        Log.d("MainActivity", "Promoting verified background connection: $address")
        previousVerifiedAddressBeforeVerification = null

        // These per-device flags are reset so their checks run again for the newly promoted
        // device.
        promotedBackgroundConnectionAddress = address
        autoReconnectSuppressed = false
        unsupportedDeviceHandled = false
        firmwareCheckDone = false

        stopReconnectSearch()
        evaluateJavascript("window.onkyo.updateDeviceInfo($infoJson)")
        evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
        batteryMonitor.fetchBatteryLevels()
        publishAudioControl()
        scheduleAudioStateRefresh(2600L)
        // The case battery fetch runs 1 second after the audio state refresh (3600 ms vs 2600 ms).
        mainHandler.postDelayed({ fetchCaseBatteryLevel() }, 3600L)
    }

}

/*
 * Collects identifying fields from GAIA device-information publications into properties and pushes
 * a JSON snapshot of them to one listener. startObserving must run first so the subscribers
 * receive both feature and info publications. The first supported-feature callback then triggers
 * one batch of requests and a delayed probe, both guarded by flags that reset clears. Each
 * accepted field update overwrites its property and rebuilds the whole snapshot, so the listener
 * always gets all six keys, with empty strings for fields not yet known.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.SystemInformation
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.userfeatures.UserFeatures
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.DeviceInformationSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.QTILFeaturesSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.qtil.GetDeviceInformationRequest
import jp.co.cytarel.onkyo.tws.OnkyoApplication
import org.json.JSONObject

/**
 * Fetches and publishes device-identifying metadata over GAIA.
 *
 * The flow is:
 *  1. Observe the supported QTIL features via [QTILFeaturesSubscriber].
 *  2. On the first supported feature, send [GetDeviceInformationRequest] for
 *     GAIA_VERSION, APPLICATION_VERSION, SERIAL_NUMBER, USER_FEATURES and
 *     SYSTEM_INFORMATION, and start the ONKYO raw identifier probe.
 *  3. Results come back through [DeviceInformationSubscriber] and are merged
 *     here. Whenever an identifying field or the charger status arrives,
 *     [Listener.onDeviceInfoUpdated] fires.
 */
class DeviceIdentifier {

    companion object {
        private const val TAG = "DeviceIdentifier"
    }

    fun interface Listener {
        fun onDeviceInfoUpdated(infoJson: String)
    }

    /**
     * Only one listener is held; assigning another replaces it. Updates that arrive while it is
     * null are dropped, though resendIfAvailable can replay the current snapshot later.
     */
    var listener: Listener? = null

    // Accumulated device info from the various sources
    var variantName: String? = null
        private set
    var modelCode: String? = null
        private set
    var vendorName: String? = null
        private set
    /**
     * Unlike the public fields around them, the serial number and the charging flag can be read
     * only through the JSON snapshot.
     */
    private var serialNumber: String? = null
    var applicationVersion: String? = null
        private set
    private var isCharging: Boolean = false

    /**
     * Feature callbacks arrive once per feature, so this flag keeps the info requests from being
     * sent again for every feature. reset clears it.
     */
    private var hasFetchedInfo = false
    /**
     * Tied to the main looper, so the delayed probe commands run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the probe to one run even when fetchDeviceInfo is called again directly. Only reset
     * clears it.
     */
    private var rawIdentifierProbeStarted = false

    // --- Publication Subscribers ---

    private val deviceInfoSubscriber = object : DeviceInformationSubscriber() {
        override fun onInfo(info: DeviceInfo, update: Any?) {
            // update is untyped, so each branch casts it. A non-String value for a string field
            // becomes null through as?, which clears the stored value instead of keeping the old
            // one.
            val updateType = update?.javaClass?.simpleName
            Log.w(TAG, "onInfo: info=$info , update=$update ( $updateType )")
            when (info) {
                DeviceInfo.VARIANT_NAME -> {
                    variantName = update as? String
                    Log.d(TAG, "Variant Name: $variantName")
                }
                DeviceInfo.MODEL_CODE -> {
                    modelCode = update as? String
                    Log.d(TAG, "Model Code: $modelCode")
                }
                DeviceInfo.VENDOR_NAME -> {
                    vendorName = update as? String
                    Log.d(TAG, "Vendor Name: $vendorName")
                }
                DeviceInfo.SERIAL_NUMBER -> {
                    serialNumber = update as? String
                    Log.d(TAG, "Serial Number: $serialNumber")
                }
                DeviceInfo.APPLICATION_VERSION -> {
                    applicationVersion = update as? String
                    Log.d(TAG, "Application Version raw: '${applicationVersion}'")
                }
                DeviceInfo.CHARGER_STATUS -> {
                    // Charging is true only when the value's text is exactly "1" or contains
                    // "true". For example, Boolean true gives "true" and so true, Int 0 gives "0"
                    // and so false, and null gives false.
                    isCharging = update?.toString() == "1" ||
                        update?.toString()?.contains("true") == true
                    Log.d(TAG, "Charging: $isCharging (raw: $update)")
                }
                // System information and user features are only logged. Returning here skips
                // notifyUpdate, since neither changes a snapshot field.
                DeviceInfo.SYSTEM_INFORMATION -> {
                    logSystemInformation(update)
                    return
                }
                DeviceInfo.USER_FEATURES -> {
                    logUserFeatures(update)
                    return
                }
                else -> {
                    val type = update?.javaClass?.simpleName
                    Log.d(TAG, "Other info [$info]: $update (type: $type)")
                    return // Don't trigger notifyUpdate for unknown info
                }
            }
            // Reached only from the six field branches above, so every field or charging change
            // emits the full snapshot again.
            notifyUpdate()
        }

        // A failed field is only logged: its stored value stays as it was, and no notification is
        // sent.
        override fun onError(info: DeviceInfo, reason: Reason) {
            Log.w(TAG, "Error fetching $info: $reason")
        }
    }

    private val featuresSubscriber = object : QTILFeaturesSubscriber() {
        // This can fire several times, once per supported feature, but the flag lets only the
        // first call start fetching.
        override fun onFeatureSupported(feature: QTILFeature, version: Int) {
            Log.d(TAG, "Feature supported: $feature v$version")
            // Once features are discovered, we can start fetching device info
            if (!hasFetchedInfo) {
                hasFetchedInfo = true
                fetchDeviceInfo()
            }
        }

        override fun onFeatureNotSupported(feature: QTILFeature, reason: Reason) {
            Log.d(TAG, "Feature not supported: $feature")
        }

        override fun onError(reason: Reason) {
            Log.w(TAG, "Features error: $reason")
        }
    }

    // --- Lifecycle ---

    fun startObserving() {
        // The subscribers are kept as fields so that stopObserving can unsubscribe the same
        // instances registered here.
        val publicationManager = GaiaClientService.getPublicationManager()
        publicationManager.subscribe(deviceInfoSubscriber)
        publicationManager.subscribe(featuresSubscriber)
    }

    fun stopObserving() {
        val publicationManager = GaiaClientService.getPublicationManager()
        publicationManager.unsubscribe(deviceInfoSubscriber)
        publicationManager.unsubscribe(featuresSubscriber)
    }

    /**
     * This method is public and has no guard, so a direct call sends all five requests again even
     * after the automatic fetch. The probe inside still runs at most once until reset.
     */
    fun fetchDeviceInfo() {
        val requestManager = GaiaClientService.getRequestManager()
        // Results arrive later through deviceInfoSubscriber, not from execute. VARIANT_NAME,
        // MODEL_CODE and VENDOR_NAME are not requested here, so those fields are filled only if
        // their publications arrive some other way.
        requestManager.execute(null, GetDeviceInformationRequest(DeviceInfo.GAIA_VERSION))
        requestManager.execute(null, GetDeviceInformationRequest(DeviceInfo.APPLICATION_VERSION))
        requestManager.execute(null, GetDeviceInformationRequest(DeviceInfo.SERIAL_NUMBER))
        requestManager.execute(null, GetDeviceInformationRequest(DeviceInfo.USER_FEATURES))
        requestManager.execute(null, GetDeviceInformationRequest(DeviceInfo.SYSTEM_INFORMATION))
        startRawIdentifierProbeOnce()
    }

    /**
     * Clears every field and both guard flags, so the next feature callback fetches and probes
     * again. It does not notify the listener.
     */
    fun reset() {
        variantName = null
        modelCode = null
        vendorName = null
        serialNumber = null
        applicationVersion = null
        hasFetchedInfo = false
        rawIdentifierProbeStarted = false
        isCharging = false
    }

    // Sends the ONKYO raw identifier commands once, 450 ms apart.
    private fun startRawIdentifierProbeOnce() {
        if (rawIdentifierProbeStarted) return
        rawIdentifierProbeStarted = true

        // The delay grows with the index, giving 450, 900 and 1350 ms after this call, so the
        // three commands go out one at a time in list order.
        listOf(0x0364, 0x0365, 0x0366).forEachIndexed { i, commandId ->
            handler.postDelayed({
                // Formats the id as 0x followed by four uppercase hex digits. It is used only in
                // the log line.
                val command = String.format("0x%04X", commandId)
                Log.d(TAG, "Requesting ONKYO raw probe: vendor=000A command=$command")
                OnkyoApplication.onkyoVendor.sendRawCommandDescription(commandId)
            }, 450L * (i + 1))
        }
    }

    fun resendIfAvailable() {
        // Replays the snapshot only when at least one identifying field is known. The charging
        // flag alone does not count.
        if (variantName != null || modelCode != null || vendorName != null || serialNumber != null || applicationVersion != null) {
            notifyUpdate()
        }
    }

    private fun logSystemInformation(update: Any?) {
        // Anything other than a List is logged raw and nothing more happens. List items are
        // matched by type below.
        val items = update as? List<*> ?: run {
            Log.d(TAG, "System information raw: $update")
            return
        }

        items.forEach { item ->
            when (item) {
                is SystemInformation.ApplicationBuildId -> {
                    Log.d(TAG, "System information: APPLICATION_BUILD_ID='${item.value.text}'")
                }
                is SystemInformation.Undefined -> {
                    // Unrecognised entries are logged with their id and their bytes in spaced
                    // lowercase hex. For example, bytes 0x0A and 0xFF log as "0a ff".
                    Log.d(TAG, "System information: id=${item.id} bytes=${item.bytes.toHexString()}")
                }
                else -> {
                    Log.d(TAG, "System information: $item")
                }
            }
        }
    }

    private fun logUserFeatures(update: Any?) {
        val userFeatures = update as? UserFeatures
        // A null anywhere in this chain, or an update that is not UserFeatures, falls back to
        // logging the raw value.
        val features = userFeatures?.applicationFeatureSet?.features ?: run {
            Log.d(TAG, "User features raw: $update")
            return
        }

        features.forEach { feature ->
            Log.d(TAG, "User feature: index=${feature.index} data='${feature.data}'")
        }
    }

    private fun notifyUpdate() {
        // Missing strings become empty strings rather than JSON nulls. The application version is
        // published under the firmwareVersion key.
        val json = JSONObject().apply {
            put("variantName", variantName ?: "")
            put("modelCode", modelCode ?: "")
            put("vendorName", vendorName ?: "")
            put("serialNumber", serialNumber ?: "")
            put("firmwareVersion", applicationVersion ?: "")
            put("isCharging", isCharging)
        }
        listener?.onDeviceInfoUpdated(json.toString())
    }

    /**
     * Each byte becomes two lowercase hex digits. %02x prints a signed byte's unsigned pattern, so
     * -1 becomes ff.
     */
    private fun ByteArray.toHexString(): String = joinToString(" ") { "%02x".format(it) }
}

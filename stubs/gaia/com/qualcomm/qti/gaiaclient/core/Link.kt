// Stand-in for the GAIA client library (not the real thing): the link between the app side and the
// stand-in earbuds. Every step runs on the main looper; publications and listener calls are posted there.
package com.qualcomm.qti.gaiaclient.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.qualcomm.qti.gaiaclient.core.bluetooth.SendListener
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Plugin
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Vendor
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.CommandPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ErrorPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ResponsePacket
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.TextData
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.SystemInformation
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.userfeatures.UserFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.userfeatures.UserFeatureSet
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.userfeatures.UserFeatures
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.BatteryLevel
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.BatterySubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.DeviceInformationSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.QTILFeaturesSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbud
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeErrorStatus
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.data.EndType
import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal object Link {
    /** Replies to vendor command descriptions 0x03NN come back under this feature, command NN. */
    private const val REPLY_FEATURE = 0x41
    /** Upload step: progress is published after each CHUNK bytes of the image. */
    const val CHUNK = 1024
    /** A requested GAIA link comes up this long after the request (main-looper time), as a real one takes. */
    const val LINK_TIME_MS = 1_500L

    @Volatile var earbud: StandInEarbud? = null
        private set
    private val vendors = LinkedHashMap<Int, V3Vendor>()
    private val startedVendors = LinkedHashSet<V3Vendor>()
    private var upgrade: Upgrade? = null
    private var pending: Pending? = null
    private val ids = AtomicLong()

    private class Upgrade(val bud: StandInEarbud, val image: ByteArray) {
        var sent = 0
        var awaitingConfirmation = false
    }

    /** A link on its way up; a request for the same earbud meanwhile waits for the same link. */
    private class Pending(val bud: StandInEarbud) {
        val listeners = ArrayList<RequestListener<Void, Void, BluetoothStatus>?>()
    }

    fun main(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private inline fun <reified T : Subscriber> publish(noinline action: (T) -> Unit) =
        GaiaClientService.getPublicationManager().publish(T::class.java, action)

    /** Forgets the link, any upgrade and started vendors without callbacks (StandInEarbuds.clear). */
    fun reset() {
        earbud = null
        upgrade = null
        pending = null
        synchronized(vendors) { startedVendors.clear() }
    }

    // ---- connection ----

    fun registerVendor(vendor: V3Vendor) {
        val old = synchronized(vendors) { vendors.put(vendor.vendorId, vendor) }
        main {
            if (old != null && old !== vendor && startedVendors.remove(old)) old.onStopped()
            earbud?.let { if (vendor !in startedVendors) startVendor(vendor, it) }
        }
    }

    fun connect(address: String, listener: RequestListener<Void, Void, BluetoothStatus>?) {
        val bud = StandInEarbuds.get(address)
        if (bud == null) {
            publish<ConnectionSubscriber> { it.onConnectionError(Device(address), BluetoothStatus.CONNECTION_FAILED) }
            main { listener?.onError(BluetoothStatus.CONNECTION_FAILED) }
            return
        }
        if (earbud === bud) {
            main { listener?.onComplete(null) }
            return
        }
        earbud?.let { drop(it) }
        val wait = pending?.takeIf { it.bud === bud } ?: Pending(bud).also {
            pending = it
            // In this stub a link comes up after a fixed LINK_TIME_MS on the main looper and fails
            // only when the earbud was removed in the meantime, whereas a real Bluetooth
            // connection has no fixed delay and can also fail for radio reasons.
            Handler(Looper.getMainLooper()).postDelayed({ comeUp(it) }, LINK_TIME_MS)
        }
        wait.listeners += listener
    }

    /** The requested link comes up, unless it was given up or the earbud went away meanwhile. */
    private fun comeUp(wait: Pending) {
        if (pending !== wait) return
        pending = null
        if (StandInEarbuds.get(wait.bud.address) !== wait.bud) {
            publish<ConnectionSubscriber> { it.onConnectionError(Device(wait.bud.address), BluetoothStatus.CONNECTION_FAILED) }
            main { wait.listeners.forEach { it?.onError(BluetoothStatus.CONNECTION_FAILED) } }
            return
        }
        up(wait.bud)
        main { wait.listeners.forEach { it?.onComplete(null) } }
    }

    fun disconnect() {
        pending = null
        earbud?.let { drop(it) }
    }

    private fun up(bud: StandInEarbud) {
        earbud = bud
        publish<ConnectionSubscriber> { it.onConnectionStateChanged(Device(bud.address), ConnectionState.CONNECTED) }
        synchronized(vendors) { vendors.values.toList() }.forEach { startVendor(it, bud) }
        bud.qtilFeatures.forEach { feature -> publish<QTILFeaturesSubscriber> { it.onFeatureSupported(feature, 1) } }
    }

    private fun startVendor(vendor: V3Vendor, bud: StandInEarbud) {
        if (bud.answersVendor(vendor.vendorId)) {
            startedVendors += vendor
            vendor.onStarted()
        } else {
            vendor.onNotSupported()
        }
    }

    /** The earbud leaves: a running upgrade fails, started vendors stop, DISCONNECTED is published. */
    fun drop(bud: StandInEarbud) {
        if (earbud !== bud) return
        earbud = null
        upgrade?.let {
            upgrade = null
            publish<UpgradeSubscriber> { it.onError(UpgradeFail(UpgradeErrorStatus.LINK_LOST, "link lost during upgrade")) }
        }
        startedVendors.toList().also { startedVendors.clear() }.forEach { it.onStopped() }
        publish<ConnectionSubscriber> { it.onConnectionStateChanged(Device(bud.address), ConnectionState.DISCONNECTED) }
    }

    // ---- V3 packets ----

    /** [data] = vendor id (2 bytes, big-endian), command description (2 bytes), payload. */
    fun sendData(data: ByteArray, listener: SendListener?): Long {
        val id = ids.incrementAndGet()
        val bytes = data.copyOf()
        main {
            val bud = earbud
            if (bud == null || bytes.size < 4) {
                listener?.onFailed()
                return@main
            }
            listener?.onSending()
            val vendorId = u16(bytes, 0)
            val description = u16(bytes, 2)
            val payload = bytes.copyOfRange(4, bytes.size)
            bud.record(vendorId, description, payload)
            listener?.onSent()
            if (bud.answersVendor(vendorId)) {
                reply(vendorId, REPLY_FEATURE, description and 0xFF, bud.answer(description, payload), null)
            }
        }
        return id
    }

    /** A plugin's own command: answered like a raw description, back to that plugin's feature and command. */
    fun sendPacket(plugin: V3Plugin, packet: CommandPacket): Boolean {
        main {
            val bud = earbud
            if (bud == null) {
                plugin.onFailed(packet, Reason.NOT_CONNECTED)
                return@main
            }
            bud.record(packet.vendorId, packet.command, packet.data)
            if (bud.answersVendor(packet.vendorId)) {
                reply(packet.vendorId, packet.featureId, packet.command, bud.answer(packet.command, packet.data), packet)
            }
        }
        return true
    }

    private fun reply(vendorId: Int, featureId: Int, command: Int, answer: StandInEarbud.Answer, sent: CommandPacket?) {
        val packet = answer.data?.let { ResponsePacket(vendorId, featureId, command, it) }
            ?: ErrorPacket(vendorId, featureId, command, answer.status)
        main {
            val vendor = synchronized(vendors) { vendors[vendorId] }
            if (vendor != null && vendor in startedVendors) vendor.dispatch(packet, sent)
        }
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    // ---- QTIL requests ----

    fun deviceInfo(info: DeviceInfo) {
        val bud = earbud
        val value: Any? = bud?.let { b ->
            when (info) {
                DeviceInfo.GAIA_VERSION -> b.gaiaVersion
                DeviceInfo.APPLICATION_VERSION -> b.applicationVersion
                DeviceInfo.SERIAL_NUMBER -> b.serialNumber
                DeviceInfo.VARIANT_NAME -> b.variantName
                DeviceInfo.MODEL_CODE -> b.modelCode
                DeviceInfo.VENDOR_NAME -> b.vendorName
                DeviceInfo.CHARGER_STATUS -> b.chargerConnected
                DeviceInfo.USER_FEATURES ->
                    b.userFeatures?.let { list -> UserFeatures(UserFeatureSet(list.mapIndexed { i, s -> UserFeature(i, s) })) }
                DeviceInfo.SYSTEM_INFORMATION ->
                    b.applicationBuildId?.let { listOf(SystemInformation.ApplicationBuildId(TextData(it.toByteArray()))) }
            }
        }
        if (value != null) {
            publish<DeviceInformationSubscriber> { it.onInfo(info, value) }
        } else {
            val reason = if (bud == null) Reason.NOT_CONNECTED else Reason.NOT_SUPPORTED
            publish<DeviceInformationSubscriber> { it.onError(info, reason) }
        }
    }

    /** Published only when the earbud has the BATTERY feature and at least one battery. */
    fun supportedBatteries() {
        val bud = earbud ?: return
        if (QTILFeature.BATTERY !in bud.qtilFeatures || bud.batteryLevels.isEmpty()) return
        val supported = bud.batteryLevels.keys.toSet()
        publish<BatterySubscriber> { it.onSupportedBatteries(supported) }
    }

    fun batteryLevels(asked: Set<Battery>) {
        val bud = earbud ?: return
        if (QTILFeature.BATTERY !in bud.qtilFeatures) return
        val levels = asked.mapNotNull { b -> bud.batteryLevels[b]?.let { BatteryLevel(b, it) } }.toSet()
        publish<BatterySubscriber> { it.onBatteryLevels(levels) }
    }

    /** Noise cancelling on = noise control mode 1, off = mode 0 (as the vendor command reads it back). */
    fun setNoiseCancelling(listener: RequestListener<Void, Void, Reason>?, feature: QTILFeature, enabled: Boolean) {
        val bud = earbud
        val error = when {
            bud == null -> Reason.NOT_CONNECTED
            feature !in bud.qtilFeatures -> Reason.NOT_SUPPORTED
            else -> null
        }
        if (error == null) bud!!.noiseControlMode = if (enabled) 1 else 0
        main { if (error == null) listener?.onComplete(null) else listener?.onError(error) }
    }

    // ---- upgrade ----

    fun startUpgrade(context: Context?, options: UpdateOptions, listener: RequestListener<Void, Void, Void>?) {
        val bud = earbud
        var status = when {
            bud == null -> UpgradeErrorStatus.NOT_CONNECTED
            QTILFeature.UPGRADE !in bud.qtilFeatures -> UpgradeErrorStatus.NOT_SUPPORTED
            upgrade != null -> UpgradeErrorStatus.IN_PROGRESS
            else -> null
        }
        val image = if (status == null) readImage(context, options.uri) else null
        if (status == null && (image == null || image.isEmpty())) status = UpgradeErrorStatus.FILE_ERROR
        if (status != null) {
            val fail = UpgradeFail(status, "cannot start upgrade: $status (${options.uri})")
            publish<UpgradeSubscriber> { it.onError(fail) }
            main { listener?.onError(null) }
            return
        }
        val up = Upgrade(bud!!, image!!)
        upgrade = up
        main { listener?.onComplete(null) }
        publish<UpgradeSubscriber> { it.onChunkSize(ChunkSizeType.DEFAULT, CHUNK) }
        main { upload(up) }
    }

    private fun upload(up: Upgrade) {
        if (upgrade !== up) return
        // The stub's upgrade only advances a counter by CHUNK on each main-looper turn and copies
        // the image at the end; unlike the real library, no data crosses a Bluetooth link.
        up.sent = minOf(up.image.size, up.sent + CHUNK)
        val percent = up.sent * 100.0 / up.image.size
        publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.upload(percent)) }
        if (up.sent < up.image.size) {
            main { upload(up) }
            return
        }
        up.bud.receivedImage = up.image.copyOf()
        up.awaitingConfirmation = true
        publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.state(UpgradeState.VALIDATION)) }
        publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.confirmation(UpgradeConfirmation.TRANSFER_COMPLETE)) }
    }

    /** Commits a transferred image: STATE REBOOT, the earbud drops the link and comes back on the new image. */
    fun confirm(confirmation: UpgradeConfirmation?, listener: RequestListener<Void, Void, Void>?) {
        val up = upgrade
        if (up == null || !up.awaitingConfirmation || confirmation != UpgradeConfirmation.TRANSFER_COMPLETE) {
            main { listener?.onError(null) }
            return
        }
        upgrade = null
        val bud = up.bud
        bud.install(up.image)
        main { listener?.onComplete(null) }
        publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.state(UpgradeState.REBOOT)) }
        main {
            drop(bud)
            main {
                when {
                    StandInEarbuds.get(bud.address) !== bud -> publish<ConnectionSubscriber> {
                        it.onConnectionError(Device(bud.address), BluetoothStatus.RECONNECTION_TIME_OUT)
                    }
                    earbud == null -> up(bud)
                }
            }
        }
    }

    /** A running upgrade ends with END ABORTED; STATE ABORTED is published either way. */
    fun abort() {
        if (upgrade != null) {
            upgrade = null
            publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.end(EndType.ABORTED)) }
        }
        publish<UpgradeSubscriber> { it.onProgress(UpgradeProgress.state(UpgradeState.ABORTED)) }
    }

    private fun readImage(context: Context?, uri: Uri): ByteArray? = runCatching {
        val path = uri.path
        if ((uri.scheme == null || uri.scheme == "file") && path != null) {
            File(path).readBytes()
        } else {
            (context ?: GaiaClientService.context)!!.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
    }.getOrNull()
}

/*
 * Stand-in earbud behind the stand-in GAIA client library: not a real device, not the real library.
 * A run or test sets the earbuds up; none is built in.
 *
 *   StandInEarbuds.clear()            // before each test: forgets earbuds, the GAIA link and all subscriptions
 *   val bud = StandInEarbuds.add(StandInEarbud(
 *       address = "00:11:22:33:44:55", name = "Earbuds", modelCode = "M100", vendorName = "VendorCo",
 *       variantName = "Earbuds X", serialNumber = "SN0001", applicationVersion = "1.0.0",
 *       batteryLevels = mapOf(Battery.LEFT_DEVICE to 80, Battery.RIGHT_DEVICE to 75),
 *       osConnectedA2dp = true, osConnectedHeadset = false, answersVendor0x000A = true))
 *   bud.batteryLevels[Battery.LEFT_DEVICE] = 60; bud.osConnectedHeadset = true    // change any time
 *   bud.noiseControlMode, bud.ancType, bud.gameMode, bud.guidanceVolume, bud.voiceMode, bud.lastPrompt
 *   bud.receivedCommands   // every command it got: RawCommand(vendorId, commandDescription, payload)
 *   bud.gaiaConnected      // true while the app holds the GAIA link to it (it comes up 1.5 s after the request)
 *   StandInEarbuds.remove(address)   // the earbud goes away (a held link drops: DISCONNECTED)
 *
 * Addresses must be valid upper-case Bluetooth addresses (BluetoothAdapter.getRemoteDevice checks them).
 * Vendor 0x000A command descriptions 0x03NN it answers (reply: feature 0x41, command NN; set = value read back):
 *   64/65/66 variant name / model code / vendor name (UTF-8 text; error if unset)
 *   14 set (payload[0] 0..4) / 15 get noise control mode   3A set (0..2) / 3B get ANC type
 *   12 set (payload[0] 1 = on, else off) / 13 get game mode  38 set (0..4) / 39 get guidance volume
 *   17 case battery level (error if caseBatteryLevel is null)   63 play prompt (group, prompt)   67 voice mode
 *   anything else, or a missing/out-of-range payload: an error packet (Reason code as v3 error status).
 * Upgrade image: if it starts with "VERSION=", the rest of that first line becomes applicationVersion once
 * the upgrade is committed; otherwise the version stays as it was.
 */
package com.qualcomm.qti.gaiaclient.core.standin

import android.bluetooth.BluetoothProfile
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.Link
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import java.util.concurrent.CopyOnWriteArrayList

data class RawCommand(val vendorId: Int, val commandDescription: Int, val payload: List<Int>)

class StandInEarbud(
    val address: String,
    var name: String? = null,
    var modelCode: String? = null,
    var vendorName: String? = null,
    var variantName: String? = null,
    var serialNumber: String? = null,
    var applicationVersion: String? = null,
    batteryLevels: Map<Battery, Int> = emptyMap(),
    var caseBatteryLevel: Int? = null,
    var osConnectedA2dp: Boolean = false,
    var osConnectedHeadset: Boolean = false,
    var answersVendor0x000A: Boolean = true,
    var gaiaVersion: Int = 3,
    var applicationBuildId: String? = null,
    var userFeatures: List<String>? = null,
    var chargerConnected: Boolean? = null,
    var qtilFeatures: Set<QTILFeature> = QTILFeature.entries.toSet(),
) {
    val batteryLevels: MutableMap<Battery, Int> = batteryLevels.toMutableMap()
    var noiseControlMode = 0
    var ancType = 0
    var gameMode = false
    var guidanceVolume = 0
    var voiceMode: Int? = null
    /** (group, prompt) of the last prompt played. */
    var lastPrompt: Pair<Int, Int>? = null
    /** The last image fully transferred to it. */
    var receivedImage: ByteArray? = null
        internal set
    private val commands = CopyOnWriteArrayList<RawCommand>()
    val receivedCommands: List<RawCommand> get() = commands.toList()
    val gaiaConnected: Boolean get() = Link.earbud === this

    fun osConnected(profile: Int) = when (profile) {
        BluetoothProfile.A2DP -> osConnectedA2dp
        BluetoothProfile.HEADSET -> osConnectedHeadset
        else -> false
    }

    fun answersVendor(vendorId: Int) = vendorId == 0x000A && answersVendor0x000A

    /** A reply: [data] for a response packet, or null and [status] for an error packet. */
    internal class Answer(val data: ByteArray?, val status: Int = 0)

    internal fun record(vendorId: Int, description: Int, payload: ByteArray) {
        commands += RawCommand(vendorId, description, payload.map { it.toInt() and 0xFF })
    }

    internal fun answer(description: Int, payload: ByteArray): Answer {
        val v = payload.firstOrNull()?.toInt()?.and(0xFF)
        fun ok(vararg values: Int) = Answer(ByteArray(values.size) { values[it].toByte() })
        fun error(reason: Reason) = Answer(null, reason.code)
        fun text(s: String?) = if (s == null) error(Reason.INCORRECT_STATE) else Answer(s.toByteArray(Charsets.UTF_8))
        fun set(max: Int, apply: (Int) -> Unit) =
            if (v == null || v > max) error(Reason.INVALID_PARAMETER) else { apply(v); ok(v) }
        if (description shr 8 != 0x03) return error(Reason.COMMAND_NOT_SUPPORTED)
        return when (description and 0xFF) {
            0x64 -> text(variantName)
            0x65 -> text(modelCode)
            0x66 -> text(vendorName)
            0x14 -> set(4) { noiseControlMode = it }
            0x15 -> ok(noiseControlMode)
            0x3A -> set(2) { ancType = it }
            0x3B -> ok(ancType)
            0x12 -> if (v == null) error(Reason.INVALID_PARAMETER) else { gameMode = v == 1; ok(if (gameMode) 1 else 0) }
            0x13 -> ok(if (gameMode) 1 else 0)
            0x38 -> set(4) { guidanceVolume = it }
            0x39 -> ok(guidanceVolume)
            0x17 -> caseBatteryLevel?.let { ok(it) } ?: error(Reason.COMMAND_NOT_SUPPORTED)
            0x63 -> if (payload.size < 2) error(Reason.INVALID_PARAMETER)
                    else { lastPrompt = v!! to (payload[1].toInt() and 0xFF); ok() }
            0x67 -> if (v == null) error(Reason.INVALID_PARAMETER) else { voiceMode = v; ok() }
            else -> error(Reason.COMMAND_NOT_SUPPORTED)
        }
    }

    internal fun install(image: ByteArray) {
        receivedImage = image.copyOf()
        val head = String(image, 0, minOf(image.size, 256), Charsets.ISO_8859_1)
        if (head.startsWith("VERSION=")) {
            applicationVersion = head.removePrefix("VERSION=").substringBefore('\n').trim()
        }
    }
}

object StandInEarbuds {
    private val earbuds = CopyOnWriteArrayList<StandInEarbud>()

    /** Adds an earbud (one with the same address is replaced). */
    @JvmStatic fun add(earbud: StandInEarbud): StandInEarbud {
        get(earbud.address)?.let { remove(it.address) }
        earbuds += earbud
        return earbud
    }

    /** Removes the earbud; if the app holds the GAIA link to it, the link drops. */
    @JvmStatic fun remove(address: String) {
        val bud = get(address) ?: return
        earbuds.remove(bud)
        Link.main { Link.drop(bud) }
    }

    /** Forgets all earbuds, the GAIA link, a running upgrade and every subscription, without callbacks. */
    @JvmStatic fun clear() {
        earbuds.clear()
        Link.reset()
        GaiaClientService.getPublicationManager().clear()
    }

    @JvmStatic fun get(address: String): StandInEarbud? = earbuds.firstOrNull { it.address == address }
    @JvmStatic fun all(): List<StandInEarbud> = earbuds.toList()
    /** The earbud the app holds the GAIA link to, if any. */
    @JvmStatic fun connected(): StandInEarbud? = Link.earbud
}

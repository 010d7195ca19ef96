// Stand-in for the GAIA client library's V3 vendor and plugin bases; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.core.v3

import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.core.GaiaPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.sending.GaiaSender
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.CommandPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ErrorPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.NotificationPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ResponsePacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.V3Packet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Started (onStarted) when a connected earbud answers [vendorId], else told onNotSupported; stopped when
 * the link drops. Packets from the earbud go to the started plugin for their feature, else onUnhandledPacket.
 */
abstract class V3Vendor(val vendorId: Int, @Suppress("UNUSED_PARAMETER") sender: GaiaSender) {
    private val plugins = CopyOnWriteArrayList<V3Plugin>()

    fun addPlugin(plugin: V3Plugin) {
        plugins.addIfAbsent(plugin)
    }

    fun startAll() = plugins.forEach {
        it.started = true
        it.onStarted()
    }

    fun stopAll() = plugins.forEach {
        if (it.started) {
            it.started = false
            it.onStopped()
        }
    }

    abstract fun onStarted()
    abstract fun onNotSupported()
    abstract fun onStopped()
    abstract fun onUnhandledPacket(packet: V3Packet)

    internal fun dispatch(packet: V3Packet, sent: CommandPacket?) {
        val plugin = plugins.firstOrNull { it.started && it.featureId == packet.featureId }
        when {
            plugin == null -> onUnhandledPacket(packet)
            packet is ResponsePacket -> plugin.onResponse(packet, sent)
            packet is ErrorPacket -> plugin.onError(packet, sent)
            packet is NotificationPacket -> plugin.onNotification(packet)
            else -> onUnhandledPacket(packet)
        }
    }
}

abstract class V3Plugin(val vendorId: Int, val featureId: Int, protected val mSender: GaiaSender) {
    internal var started = false

    /** Sends [command] under this plugin's vendor and feature; the reply comes back to this plugin. */
    protected fun sendPacket(command: Int): Boolean =
        mSender.sendPacket(this, CommandPacket(vendorId, featureId, command, ByteArray(0)))

    abstract fun onStarted()
    abstract fun onStopped()
    abstract fun onNotification(packet: NotificationPacket)
    abstract fun onResponse(response: ResponsePacket, sent: CommandPacket?)
    abstract fun onError(errorPacket: ErrorPacket, sent: CommandPacket?)
    abstract fun onFailed(packet: GaiaPacket, reason: Reason)
}

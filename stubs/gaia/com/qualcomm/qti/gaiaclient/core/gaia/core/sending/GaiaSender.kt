// Stand-in for the GAIA client library's sender; not the real thing. It sends to the stand-in earbud.
package com.qualcomm.qti.gaiaclient.core.gaia.core.sending

import com.qualcomm.qti.gaiaclient.core.Link
import com.qualcomm.qti.gaiaclient.core.bluetooth.SendListener
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Plugin
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.CommandPacket

class GaiaSender internal constructor() {
    /**
     * Sends a V3 packet: vendor id (2 bytes, big-endian), command description (2 bytes), payload.
     * [isFlushed] and [flag] make no difference here. Returns an id for the send.
     */
    fun sendData(data: ByteArray, isFlushed: Boolean, flag: Boolean, listener: SendListener?): Long =
        Link.sendData(data, listener)

    /** Plumbing for V3Plugin.sendPacket. */
    fun sendPacket(plugin: V3Plugin, packet: CommandPacket): Boolean = Link.sendPacket(plugin, packet)
}

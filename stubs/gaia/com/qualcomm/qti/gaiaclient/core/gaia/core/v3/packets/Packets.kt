// Stand-in for the GAIA client library's V3 packets; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets

import com.qualcomm.qti.gaiaclient.core.gaia.core.GaiaPacket

abstract class V3Packet(vendorId: Int, val featureId: Int, val command: Int, val data: ByteArray) : GaiaPacket(vendorId) {
    override fun toString() = "%s(vendor=0x%04X feature=0x%02X command=0x%04X data=%s)".format(
        javaClass.simpleName, vendorId, featureId, command, data.joinToString(" ") { "%02x".format(it) })
}

class CommandPacket(vendorId: Int, featureId: Int, command: Int, data: ByteArray) : V3Packet(vendorId, featureId, command, data)

class ResponsePacket(vendorId: Int, featureId: Int, command: Int, data: ByteArray) : V3Packet(vendorId, featureId, command, data)

class ErrorPacket(vendorId: Int, featureId: Int, command: Int, val v3ErrorStatus: Int) :
    V3Packet(vendorId, featureId, command, byteArrayOf(v3ErrorStatus.toByte()))

class NotificationPacket(vendorId: Int, featureId: Int, command: Int, data: ByteArray) : V3Packet(vendorId, featureId, command, data)

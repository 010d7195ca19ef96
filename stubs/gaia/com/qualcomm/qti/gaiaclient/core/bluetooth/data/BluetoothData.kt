// Stand-in for the GAIA client library's Bluetooth data types; not the real thing.
package com.qualcomm.qti.gaiaclient.core.bluetooth.data

import android.bluetooth.BluetoothDevice
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds

enum class BluetoothStatus { CONNECTION_FAILED, RECONNECTION_TIME_OUT, BLUETOOTH_NOT_AVAILABLE }

enum class BluetoothType { CLASSIC, LOW_ENERGY }

enum class ConnectionState { CONNECTED, DISCONNECTED }

enum class DiscoveryType { PAIRED, CONNECTED }

data class Device(val bluetoothAddress: String)

class DiscoveredDevice(val device: BluetoothDevice, val discoveryType: DiscoveryType, val bluetoothType: BluetoothType) {
    val bluetoothAddress: String = device.address
    /** The stand-in earbud's Bluetooth name when one has this address, else the device's own name. */
    val name: String? = StandInEarbuds.get(bluetoothAddress)?.name ?: runCatching { device.name }.getOrNull()

    override fun toString() = "DiscoveredDevice($name, $bluetoothAddress, $discoveryType, $bluetoothType)"
}

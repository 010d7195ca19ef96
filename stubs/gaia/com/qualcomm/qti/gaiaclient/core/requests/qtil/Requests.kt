// Stand-in for the GAIA client library's QTIL requests; not the real thing. They act on the stand-in earbuds.
package com.qualcomm.qti.gaiaclient.core.requests.qtil

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.qualcomm.qti.gaiaclient.core.Link
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothType
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveredDevice
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.DiscoveryType
import com.qualcomm.qti.gaiaclient.core.data.ACInfo
import com.qualcomm.qti.gaiaclient.core.data.ANCInfo
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.anc.ANCState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.FeatureState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.State
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.requests.core.Request
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions

/** Connects to the stand-in earbud with [address] (the transport [type] makes no difference). */
class ConnectionRequest(
    private val address: String,
    val type: BluetoothType,
    private val listener: RequestListener<Void, Void, BluetoothStatus>?,
) : Request() {
    override fun run(context: Context?) = Link.connect(address, listener)
}

class DisconnectionRequest : Request() {
    override fun run(context: Context?) = Link.disconnect()
}

/** Answers the earbuds the OS reports connected for [profile] (BluetoothProfile.A2DP or HEADSET). */
class GetConnectedDevicesRequest(
    private val profile: Int,
    private val listener: RequestListener<List<DiscoveredDevice>, Void, BluetoothStatus>?,
) : Request() {
    override fun run(context: Context?) {
        val adapter = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            listener?.onError(BluetoothStatus.BLUETOOTH_NOT_AVAILABLE)
            return
        }
        val devices = StandInEarbuds.all().filter { it.osConnected(profile) }.map {
            DiscoveredDevice(adapter.getRemoteDevice(it.address), DiscoveryType.CONNECTED, BluetoothType.CLASSIC)
        }
        listener?.onComplete(devices)
    }
}

class GetDeviceInformationRequest(private val info: DeviceInfo) : Request() {
    override fun run(context: Context?) = Link.deviceInfo(info)
}

class GetSupportedBatteriesRequest : Request() {
    override fun run(context: Context?) = Link.supportedBatteries()
}

class GetBatteryLevelsRequest(batteries: Set<Battery>) : Request() {
    private val batteries = batteries.toSet()

    override fun run(context: Context?) = Link.batteryLevels(batteries)
}

class SetANCRequest(
    private val listener: RequestListener<Void, Void, Reason>?,
    val info: ANCInfo,
    private val state: ANCState,
) : Request() {
    override fun run(context: Context?) = Link.setNoiseCancelling(listener, QTILFeature.ANC, state == ANCState.ENABLE)
}

class SetAudioCurationRequest(
    private val listener: RequestListener<Void, Void, Reason>?,
    val info: ACInfo,
    private val state: FeatureState,
) : Request() {
    override fun run(context: Context?) =
        Link.setNoiseCancelling(listener, QTILFeature.AUDIO_CURATION, state.state == State.Enabled)
}

class AbortUpgradeRequest : Request() {
    override fun run(context: Context?) = Link.abort()
}

/** Any of the [options] commits a transferred image (TRANSFER_COMPLETE). */
class ConfirmUpgradeRequest(
    private val confirmation: UpgradeConfirmation?,
    val options: ConfirmationOptions,
    private val listener: RequestListener<Void, Void, Void>?,
) : Request() {
    override fun run(context: Context?) = Link.confirm(confirmation, listener)
}

class StartUpgradeRequest(
    private val options: UpdateOptions,
    private val listener: RequestListener<Void, Void, Void>?,
) : Request() {
    override fun run(context: Context?) = Link.startUpgrade(context, options, listener)
}

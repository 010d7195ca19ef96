// Stand-in for the GAIA client library's QTIL subscribers; not the real thing.
// One form per type: interfaces for ConnectionSubscriber and UpgradeSubscriber, abstract classes for the rest.
package com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.BatteryLevel
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.FlowControlType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert

interface ConnectionSubscriber : Subscriber {
    fun onConnectionStateChanged(device: Device, state: ConnectionState)
    fun onConnectionError(device: Device, reason: BluetoothStatus)
}

abstract class DeviceInformationSubscriber : Subscriber {
    abstract fun onInfo(info: DeviceInfo, update: Any?)
    abstract fun onError(info: DeviceInfo, reason: Reason)
}

abstract class QTILFeaturesSubscriber : Subscriber {
    abstract fun onFeatureSupported(feature: QTILFeature, version: Int)
    abstract fun onFeatureNotSupported(feature: QTILFeature, reason: Reason)
    abstract fun onError(reason: Reason)
}

abstract class BatterySubscriber : Subscriber {
    abstract fun onSupportedBatteries(supported: Set<Battery>)
    abstract fun onBatteryLevels(levels: Set<BatteryLevel>)
}

interface UpgradeSubscriber : Subscriber {
    fun onProgress(progress: UpgradeProgress)
    fun onError(error: UpgradeFail)
    fun onChunkSize(type: ChunkSizeType, size: Int)
    fun onFlowControl(type: FlowControlType, enabled: Boolean)
    fun onAlert(alert: UpgradeAlert, raised: Boolean)
}

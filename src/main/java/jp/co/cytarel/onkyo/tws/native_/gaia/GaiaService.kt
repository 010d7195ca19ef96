/*
 * Ties the GAIA connection lifecycle to one listener. start routes DeviceIdentifier and
 * BatteryMonitor output to the listener, starts both observers and subscribes to connection
 * events; stop undoes this. Connection changes reach the listener as "CONNECTED", "DISCONNECTED"
 * or "ERROR". On disconnect both helpers are reset so the next connection rediscovers their data.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber

import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier

/**
 * GAIA接続ライフサイクル管理。
 */
class GaiaService {

    interface Listener {
        fun onDeviceInfoUpdated(infoJson: String)
        fun onBatteryUpdated(batteryJson: String)
        fun onGaiaConnectionStateChanged(state: String)
    }

    /**
     * Read at each callback through a safe call, so it can be replaced at any time, and events are
     * dropped while it is null.
     */
    var listener: Listener? = null

    private val deviceIdentifier = DeviceIdentifier()
    private val batteryMonitor = BatteryMonitor()

    private val connectionSubscriber = object : ConnectionSubscriber {
        override fun onConnectionStateChanged(device: Device, state: ConnectionState) {
            when (state) {
                ConnectionState.CONNECTED -> {
                    listener?.onGaiaConnectionStateChanged("CONNECTED")
                }
                ConnectionState.DISCONNECTED -> {
                    // Resetting here means the next connection starts battery discovery afresh,
                    // while polling and subscriptions stay active.
                    deviceIdentifier.reset()
                    batteryMonitor.reset()
                    listener?.onGaiaConnectionStateChanged("DISCONNECTED")
                }
                else -> {}
            }
        }

        override fun onConnectionError(device: Device, reason: BluetoothStatus) {
            // Errors do not reset the helpers; only DISCONNECTED does.
            listener?.onGaiaConnectionStateChanged("ERROR")
        }
    }

    fun start() {
        // The forwarders are set before the observers start, so early callbacks reach the
        // listener.
        deviceIdentifier.listener = object : DeviceIdentifier.Listener {
            override fun onDeviceInfoUpdated(infoJson: String) {
                listener?.onDeviceInfoUpdated(infoJson)
            }
        }
        batteryMonitor.listener = object : BatteryMonitor.Listener {
            override fun onBatteryUpdated(batteryJson: String) {
                listener?.onBatteryUpdated(batteryJson)
            }
        }

        deviceIdentifier.startObserving()
        batteryMonitor.startObserving()

        val pm = GaiaClientService.getPublicationManager()
        pm.subscribe(connectionSubscriber)
    }

    fun stop() {
        // stop does not reset the helpers, so cached state such as the last battery JSON survives
        // a later start.
        deviceIdentifier.stopObserving()
        batteryMonitor.stopObserving()

        val pm = GaiaClientService.getPublicationManager()
        pm.unsubscribe(connectionSubscriber)
    }
}

/*
 * Registers the Onkyo vendor with the GAIA v3 client and bundles two plugins that share its sender
 * and device information publisher. Outgoing commands are delegated to OnkyoV3BasicPlugin. Decoded
 * replies and errors reach callers through the listener held by OnkyoV3IdentifierResponsePlugin,
 * set via setNoiseControlListener. onStarted and onStopped call startAll and stopAll for the
 * plugins added in init, and packets passed to onUnhandledPacket are only logged.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.util.Log
import com.qualcomm.qti.gaiaclient.core.gaia.core.sending.GaiaSender
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Vendor
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.V3Packet
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.DeviceInformationPublisher

class OnkyoV3Vendor(
    sender: GaiaSender,
    deviceInformationPublisher: DeviceInformationPublisher
) : V3Vendor(
    OnkyoV3BasicPlugin.VENDOR_ID,
    sender
) {

    companion object {
        private const val TAG = "OnkyoV3Vendor"
    }

    /**
     * Both plugins are built from the constructor arguments, so they send through the same sender
     * and publish to the same publisher.
     */
    private val plugin = OnkyoV3BasicPlugin(sender, deviceInformationPublisher)
    private val identifierResponsePlugin = OnkyoV3IdentifierResponsePlugin(sender, deviceInformationPublisher)

    init {
        addPlugin(identifierResponsePlugin)
        addPlugin(plugin)
    }

    override fun onStarted() {
        startAll()
    }

    /**
     * Lack of vendor support is ignored without logging.
     */
    override fun onNotSupported() = Unit

    override fun onStopped() {
        stopAll()
    }

    override fun onUnhandledPacket(packet: V3Packet) {
        Log.w(TAG, "unhandled packet=$packet")
    }

    fun fetchModelCode() {
        plugin.fetchModelCode()
    }

    fun fetchVendorName() {
        plugin.fetchVendorName()
    }

    fun setVoiceMode(mode: Int) = plugin.setVoiceMode(mode)

    fun playVoicePrompt(groupId: Int, promptId: Int) = plugin.playVoicePrompt(groupId, promptId)

    fun fetchGameModeState() = plugin.fetchGameModeState()

    fun setGameModeEnabled(enabled: Boolean) = plugin.setGameModeEnabled(enabled)

    fun fetchNoiseControlState() = plugin.fetchNoiseControlState()

    fun setNoiseCancellingEnabled(enabled: Boolean) = plugin.setNoiseCancellingEnabled(enabled)

    fun setNoiseControlMode(mode: Int) = plugin.setNoiseControlMode(mode)

    fun fetchAncType() = plugin.fetchAncType()

    fun setAncType(type: Int) = plugin.setAncType(type)

    fun fetchVoiceGuidanceState() = plugin.fetchVoiceGuidanceState()

    fun setVoiceGuidanceEnabled(enabled: Boolean) = plugin.setVoiceGuidanceEnabled(enabled)

    fun setVoiceGuidanceVolume(level: Int) = plugin.setVoiceGuidanceVolume(level)

    /**
     * Passing null detaches the listener. Replies are still handled, but state and error callbacks
     * are dropped.
     */
    fun setNoiseControlListener(listener: OnkyoV3IdentifierResponsePlugin.NoiseControlListener?) {
        identifierResponsePlugin.noiseControlListener = listener
    }

    /**
     * The payload defaults to an empty array, so a command can be sent with no data.
     */
    fun sendRawCommandDescription(commandDescription: Int, payload: ByteArray = ByteArray(0)) {
        plugin.sendRawCommandDescription(commandDescription, payload)
    }
}

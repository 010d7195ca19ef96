/*
 * Receives JSON command strings from JavaScript in a WebView, reads their "action" field, and
 * routes each command to a MainActivity method, the BLEManager, or the two nickname stores.
 * Release builds drop a fixed set of test actions before any routing happens. Replies to the page
 * are built as JSON and run as a JavaScript call through sendToWebView. Any exception thrown while
 * parsing or dispatching is caught and logged, and the page gets no error reply.
 */
package jp.co.cytarel.onkyo.tws.native_.webbridge

import android.util.Log
import android.webkit.JavascriptInterface
import jp.co.cytarel.onkyo.tws.BuildConfig
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceNicknameStore
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.ui.MainActivity
import org.json.JSONObject

/**
 * WebView JavaScript Interface
 *
 * WebView 内の JavaScript から BLE 操作を呼び出すためのブリッジ
 */
class WebBridgeInterface(
    private val activity: MainActivity,
    private val bleManager: BLEManager,
    private val nicknameStore: DeviceNicknameStore
) {
    companion object {
        private const val TAG = "WebBridge"
    }

    /**
     * Exposes BuildConfig.DEBUG to the page, so script can tell whether the actions listed in
     * isDebugOnlyAction will be ignored.
     */
    @JavascriptInterface
    fun isDebugBuild(): Boolean {
        return BuildConfig.DEBUG
    }

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, not the main
     * thread, so every activity and BLEManager call below is reached from that thread.
     */
    @JavascriptInterface
    fun sendMessage(json: String) {
        try {
            val obj = JSONObject(json)
            // A message without an "action" string throws a JSONException here, which is caught at
            // the bottom, so the message is dropped.
            val action = obj.getString("action")
            Log.d(TAG, "Received action: $action")
            // The gate runs before the dispatch, so in release a debug-only action never reaches
            // the activity. For example, {"action":"fetchAllFirmwareList"} only logs a warning.
            if (!BuildConfig.DEBUG && isDebugOnlyAction(action)) {
                Log.w(TAG, "Ignoring debug-only action in release: $action")
                return
            }

            // The when has no else branch, so an unrecognised action matches nothing and is
            // silently ignored.
            when (action) {
                WebBridgeMessages.ACTION_SCAN -> activity.requestDeviceRescan()

                WebBridgeMessages.ACTION_CANCEL_CONNECTION_SEARCH -> activity.cancelConnectionSearch()

                WebBridgeMessages.ACTION_FETCH_DEVICE_CONFIG_PREVIEW -> {
                    activity.fetchDeviceConfigPreview(obj.optString("model", ""))
                }

                // The address is required, userInitiated defaults to true when absent, and
                // allowUnverified defaults to false.
                WebBridgeMessages.ACTION_SELECT_DEVICE -> {
                    val address = obj.getString("address")
                    val userInitiated = obj.optBoolean("userInitiated", true)
                    val allowUnverified = obj.optBoolean("allowUnverified", false)
                    activity.selectDevice(address, userInitiated, allowUnverified)
                }

                WebBridgeMessages.ACTION_REMOVE_KNOWN_DEVICE -> {
                    val address = obj.optString("address", "")
                    // A missing or blank deviceKey is derived from an empty name plus the address.
                    // The nickname branches use the same fallback, so all three look up the same
                    // store key.
                    val deviceKey = obj.optString("deviceKey", "").ifBlank {
                        KnownDeviceStore.deviceKey("", address)
                    }
                    // The device is removed before the list is republished, so the list the page
                    // receives no longer contains it.
                    KnownDeviceStore(activity).remove(deviceKey, address)
                    activity.publishKnownDevices()
                }

                WebBridgeMessages.ACTION_DISCONNECT -> bleManager.disconnect(activity)

                WebBridgeMessages.ACTION_GET_ANC_STATE -> activity.fetchAncState()

                WebBridgeMessages.ACTION_SET_ANC_STATE -> {
                    // getBoolean throws if "enabled" is missing, so the state is left unchanged
                    // and only a log line results.
                    activity.setAncEnabled(obj.getBoolean("enabled"))
                }

                WebBridgeMessages.ACTION_GET_VOICE_GUIDANCE_STATE -> activity.fetchVoiceGuidanceState()

                WebBridgeMessages.ACTION_SET_VOICE_GUIDANCE_STATE -> {
                    activity.setVoiceGuidanceEnabled(obj.getBoolean("enabled"))
                }

                WebBridgeMessages.ACTION_SET_VOICE_GUIDANCE_VOLUME -> {
                    activity.setVoiceGuidanceVolume(obj.getInt("level"))
                }

                WebBridgeMessages.ACTION_GET_MEDIA_VOLUME -> activity.publishMediaVolume()

                WebBridgeMessages.ACTION_SET_MEDIA_VOLUME -> {
                    activity.setMediaVolume(obj.getInt("volume"))
                }

                WebBridgeMessages.ACTION_GET_GAME_MODE_STATE -> activity.fetchGameModeState()

                WebBridgeMessages.ACTION_SET_GAME_MODE_STATE -> {
                    activity.setGameModeEnabled(obj.getBoolean("enabled"))
                }

                WebBridgeMessages.ACTION_PLAY_VOICE_PROMPT -> {
                    activity.playVoicePrompt(
                        groupId = obj.getInt("groupId"),
                        promptId = obj.getInt("promptId")
                    )
                }

                WebBridgeMessages.ACTION_SET_VOICE_MODE -> {
                    val mode = obj.getInt("mode")
                    activity.setVoiceMode(mode)
                }

                WebBridgeMessages.ACTION_SET_NOISE_CONTROL_MODE -> {
                    activity.setNoiseControlMode(obj.getInt("mode"))
                }

                WebBridgeMessages.ACTION_TEST_RAW_NOISE_CONTROL_MODE -> {
                    activity.testRawNoiseControlMode(obj.getInt("mode"))
                }

                WebBridgeMessages.ACTION_TEST_STANDARD_AUDIO_CURATION_ANC -> {
                    activity.testStandardAudioCurationAnc(obj.getBoolean("enabled"))
                }

                WebBridgeMessages.ACTION_TEST_LEGACY_ANC -> {
                    activity.testLegacyAnc(obj.getBoolean("enabled"))
                }

                // The payload is optional. optJSONArray yields null when it is absent or not an
                // array, and that null is passed on as is.
                WebBridgeMessages.ACTION_TEST_RAW_GAIA_COMMAND -> {
                    activity.testRawGaiaCommand(
                        command = obj.getInt("command"),
                        payload = obj.optJSONArray("payload")
                    )
                }

                "fetchFirmwareList" -> {
                    activity.fetchFirmwareList()
                }

                "fetchAllFirmwareList" -> {
                    // Matched by a literal string rather than a WebBridgeMessages constant.
                    // isDebugOnlyAction repeats the same literal, so renaming it means changing
                    // both places.
                    activity.fetchAllFirmwareList()
                }

                WebBridgeMessages.ACTION_START_DFU -> {
                    // The version is required, while model and downloadUrl fall back to empty
                    // strings.
                    activity.startDFUWithBatteryCheck(
                        version = obj.getString("version"),
                        model = obj.optString("model", ""),
                        downloadUrl = obj.optString("downloadUrl", "")
                    )
                }

                WebBridgeMessages.ACTION_SET_DEVICE_NICKNAME -> {
                    val address = obj.getString("address")
                    val nickname = obj.getString("nickname")
                    val deviceKey = obj.optString("deviceKey", "").ifBlank {
                        KnownDeviceStore.deviceKey("", address)
                    }
                    // The nickname is written to both stores, keyed by address in one and by
                    // deviceKey in the other, so a lookup through either key finds it.
                    nicknameStore.setNickname(address, nickname)
                    KnownDeviceStore(activity).setNickname(deviceKey, nickname)
                }

                WebBridgeMessages.ACTION_GET_DEVICE_NICKNAME -> {
                    val address = obj.getString("address")
                    val deviceKey = obj.optString("deviceKey", "").ifBlank {
                        KnownDeviceStore.deviceKey("", address)
                    }
                    // The lookup tries KnownDeviceStore by deviceKey first, then nicknameStore by
                    // address, then an empty string. If only the address store holds "Left", the
                    // reply carries "Left".
                    val nickname = KnownDeviceStore(activity).getNickname(deviceKey)
                        ?: nicknameStore.getNickname(address)
                        ?: ""

                    // Send back to WebView
                    val response = JSONObject().apply {
                        put("address", address)
                        put("deviceKey", deviceKey)
                        put("nickname", nickname)
                    }
                    // The reply is the JSON object's text, passed as the argument of the page
                    // function.
                    sendToWebView(WebBridgeMessages.JS_UPDATE_DEVICE_NICKNAME, response.toString())
                }
            }
        } catch (e: Exception) {
            // Only the exception message is logged, with no stack trace, and nothing is sent back
            // to the page.
            Log.e(TAG, "Error parsing message: ${e.message}")
        }
    }

    /**
     * Lists the seven actions that sendMessage ignores in release builds.
     */
    private fun isDebugOnlyAction(action: String): Boolean {
        return action == WebBridgeMessages.ACTION_SET_VOICE_MODE ||
            action == WebBridgeMessages.ACTION_PLAY_VOICE_PROMPT ||
            action == WebBridgeMessages.ACTION_TEST_RAW_NOISE_CONTROL_MODE ||
            action == WebBridgeMessages.ACTION_TEST_RAW_GAIA_COMMAND ||
            action == WebBridgeMessages.ACTION_TEST_STANDARD_AUDIO_CURATION_ANC ||
            action == WebBridgeMessages.ACTION_TEST_LEGACY_ANC ||
            action == "fetchAllFirmwareList"
    }

    /**
     * Send message to WebView (from Native to JS)
     */
    fun sendToWebView(function: String, data: String) {
        // Builds the call by string concatenation, so data must already be a valid JavaScript
        // expression, such as JSON object text. For example, function "f" with data {"a":1} runs
        // f({"a":1}).
        activity.evaluateJavascript("$function($data)")
    }
}

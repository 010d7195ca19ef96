package jp.co.cytarel.onkyo.tws.ui

/**
 * Raw broadcast action strings, matched by exact text elsewhere.
 */
private const val ACTION_HEADSET_ACTIVE_DEVICE_CHANGED =
    "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"
private const val ACTION_A2DP_ACTIVE_DEVICE_CHANGED =
    "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"
private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

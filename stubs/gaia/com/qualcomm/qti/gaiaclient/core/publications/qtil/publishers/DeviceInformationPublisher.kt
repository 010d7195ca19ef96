// Stand-in for the GAIA client library's device information publisher; not the real thing.
package com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers

import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.publications.core.Publisher
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.DeviceInformationSubscriber

open class DeviceInformationPublisher : Publisher() {
    fun publishInfo(info: DeviceInfo, value: Any?) {
        manager?.publish(DeviceInformationSubscriber::class.java) { it.onInfo(info, value) }
    }

    fun publishError(info: DeviceInfo, reason: Reason) {
        manager?.publish(DeviceInformationSubscriber::class.java) { it.onError(info, reason) }
    }
}

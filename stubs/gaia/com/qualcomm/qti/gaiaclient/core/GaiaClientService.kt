// Stand-in for the GAIA client library's service entry point; not the real library.
// It only offers what the app calls and works against the stand-in earbuds (see standin/StandInEarbuds.kt).
package com.qualcomm.qti.gaiaclient.core

import android.content.Context
import com.qualcomm.qti.gaiaclient.core.gaia.core.sending.GaiaSender
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Vendor
import com.qualcomm.qti.gaiaclient.core.publications.core.PublicationManager
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.DeviceInformationPublisher
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestManager
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions

object GaiaClientService {
    private val publicationManager = PublicationManager()
    private val requestManager = RequestManager()
    private val gaiaManager = GaiaManager()
    private val qtilManager = QtilManager(DeviceInformationPublisher().also { publicationManager.register(it) })
    private var prepared = 0
    internal var context: Context? = null
        private set

    /** Counts users; the last release drops any GAIA link. */
    @JvmStatic fun prepare(context: Context) {
        this.context = context.applicationContext ?: context
        prepared++
    }

    @JvmStatic fun release(context: Context) {
        if (prepared > 0 && --prepared == 0) Link.main { Link.disconnect() }
    }

    @JvmStatic fun getGaiaManager(): GaiaManager = gaiaManager
    @JvmStatic fun getQtilManager(): QtilManager = qtilManager
    @JvmStatic fun getRequestManager(): RequestManager = requestManager
    @JvmStatic fun getPublicationManager(): PublicationManager = publicationManager
}

class GaiaManager internal constructor() {
    val sender = GaiaSender()

    /** A later vendor for the same vendor id replaces the earlier one. */
    fun registerVendor(vendor: V3Vendor) = Link.registerVendor(vendor)
}

class QtilManager internal constructor(publisher: DeviceInformationPublisher) {
    val basicPlugin = BasicPlugin(publisher)
    val upgradePlugin = UpgradePlugin()
}

class BasicPlugin internal constructor(val deviceInformationPublisher: DeviceInformationPublisher)

class UpgradePlugin internal constructor() {
    fun startUpgrade(context: Context, options: UpdateOptions) = Link.main { Link.startUpgrade(context, options, null) }
}

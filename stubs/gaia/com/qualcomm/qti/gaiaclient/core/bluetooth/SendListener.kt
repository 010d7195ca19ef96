// Stand-in for the GAIA client library's send listener; not the real thing.
package com.qualcomm.qti.gaiaclient.core.bluetooth

interface SendListener {
    fun onSending()
    fun onSent()
    /** No GAIA link, or the data was not a V3 packet. */
    fun onFailed()
}

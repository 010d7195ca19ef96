// Stand-in for the GAIA client library's packet base; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.core

abstract class GaiaPacket(val vendorId: Int)

// Stand-in for the GAIA client library's battery types; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery

enum class Battery { SINGLE_DEVICE, LEFT_DEVICE, RIGHT_DEVICE }

data class BatteryLevel(val battery: Battery, val level: Int)

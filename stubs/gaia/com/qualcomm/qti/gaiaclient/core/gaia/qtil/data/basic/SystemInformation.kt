// Stand-in for the GAIA client library's system information items; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.TextData

sealed class SystemInformation {
    class ApplicationBuildId(val value: TextData) : SystemInformation() {
        override fun toString() = "ApplicationBuildId($value)"
    }

    class Undefined(val id: Int, val bytes: ByteArray) : SystemInformation()
}

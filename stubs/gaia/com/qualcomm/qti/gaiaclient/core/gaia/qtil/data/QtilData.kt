// Stand-in for the GAIA client library's QTIL data types; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data

enum class QTILFeature { BASIC, ANC, AUDIO_CURATION, BATTERY, UPGRADE }

class TextData(val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trimEnd('\u0000')

    override fun toString() = text
}

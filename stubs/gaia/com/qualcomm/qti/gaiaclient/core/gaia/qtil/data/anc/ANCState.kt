// Stand-in for the GAIA client library's ANC state; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.anc

enum class ANCState { ENABLE, DISABLE }

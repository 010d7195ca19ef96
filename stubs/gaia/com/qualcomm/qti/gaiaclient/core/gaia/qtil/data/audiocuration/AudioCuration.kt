// Stand-in for the GAIA client library's audio curation types; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration

enum class Feature { ANC }

enum class State { Enabled, Disabled }

data class FeatureState(val feature: Feature, val state: State)

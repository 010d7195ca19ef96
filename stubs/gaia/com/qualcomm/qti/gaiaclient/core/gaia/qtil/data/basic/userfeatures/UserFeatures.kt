// Stand-in for the GAIA client library's user features; not the real thing.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.basic.userfeatures

class UserFeatures(val applicationFeatureSet: UserFeatureSet)

class UserFeatureSet(val features: List<UserFeature>)

data class UserFeature(val index: Int, val data: String)

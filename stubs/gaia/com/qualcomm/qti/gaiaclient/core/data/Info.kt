// Stand-in for the GAIA client library's information keys; not the real thing.
package com.qualcomm.qti.gaiaclient.core.data

enum class DeviceInfo {
    GAIA_VERSION, APPLICATION_VERSION, SERIAL_NUMBER, VARIANT_NAME, USER_FEATURES, SYSTEM_INFORMATION,
    MODEL_CODE, VENDOR_NAME, CHARGER_STATUS,
}

enum class ACInfo { AC_FEATURE_STATE }

enum class ANCInfo { ANC_STATE }

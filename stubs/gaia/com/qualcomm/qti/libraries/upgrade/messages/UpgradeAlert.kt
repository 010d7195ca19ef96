// Stand-in for the GAIA upgrade library's alerts; not the real thing. The stand-in earbud raises none.
package com.qualcomm.qti.libraries.upgrade.messages

enum class UpgradeAlert { LOW_BATTERY }

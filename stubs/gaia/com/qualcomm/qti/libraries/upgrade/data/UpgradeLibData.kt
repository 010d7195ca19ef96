// Stand-in for the GAIA upgrade library's data types; not the real thing.
package com.qualcomm.qti.libraries.upgrade.data

enum class ConfirmationOptions { INTERACTIVE_COMMIT, CONFIRM }

enum class EndType { COMPLETE, COMPLETE_WITH_SECURITY_UPDATE_FAILED, SILENT_COMMIT, ABORTED, UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID }

/*
 * Persists a definition version per model code in private SharedPreferences under
 * "definition:<model>", plus one pending model/version pair. consumePendingDefinitionVersion
 * promotes the pending version to that model's definition when the same model is given, then
 * clears the pair. Inputs are trimmed, and blank ones are ignored.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.content.Context

class FirmwareVersionStore(context: Context) {
    private val prefs = context.getSharedPreferences("firmware_versions", Context.MODE_PRIVATE)
    private val pendingModelKey = "pending_dfu:model"
    /**
     * Only one pending pair exists, so a new setPendingDefinitionVersion overwrites both values.
     */
    private val pendingVersionKey = "pending_dfu:definition"

    fun setDefinitionVersion(modelCode: String, version: String) {
        val normalizedModel = modelCode.trim()
        val normalizedVersion = version.trim()
        if (normalizedModel.isEmpty() || normalizedVersion.isEmpty()) return
        // apply writes to disk asynchronously, but later reads in this process see the value
        // immediately.
        prefs.edit().putString(definitionKey(normalizedModel), normalizedVersion).apply()
    }

    fun getDefinitionVersion(modelCode: String): String? {
        // The key match is exact after trimming, so letter case must match what was stored, unlike
        // the pending comparison.
        return prefs.getString(definitionKey(modelCode.trim()), null)
    }

    fun setPendingDefinitionVersion(modelCode: String, version: String) {
        val normalizedModel = modelCode.trim()
        val normalizedVersion = version.trim()
        if (normalizedModel.isEmpty() || normalizedVersion.isEmpty()) return
        prefs.edit()
            .putString(pendingModelKey, normalizedModel)
            .putString(pendingVersionKey, normalizedVersion)
            .apply()
    }

    fun consumePendingDefinitionVersion(modelCode: String): String? {
        val normalizedModel = modelCode.trim()
        if (normalizedModel.isEmpty()) return null
        val pendingModel = prefs.getString(pendingModelKey, null)?.trim().orEmpty()
        val pendingVersion = prefs.getString(pendingVersionKey, null)?.trim().orEmpty()
        // The model comparison ignores case, so pending "abc" matches "ABC". A blank pending
        // version yields null and leaves the pair in place.
        if (!pendingModel.equals(normalizedModel, ignoreCase = true) || pendingVersion.isEmpty()) return null
        // The definition is stored before the pending pair is cleared, and it is kept under the
        // caller's trimmed spelling.
        setDefinitionVersion(normalizedModel, pendingVersion)
        clearPendingDefinitionVersion()
        return pendingVersion
    }

    fun clearPendingDefinitionVersion() {
        prefs.edit()
            .remove(pendingModelKey)
            .remove(pendingVersionKey)
            .apply()
    }

    private fun definitionKey(modelCode: String): String = "definition:$modelCode"
}

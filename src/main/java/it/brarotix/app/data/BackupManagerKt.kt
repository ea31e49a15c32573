@file:JvmName("BackupManagerKt")

package it.brarotix.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Returns null for absent, JSON null, or blank string values. */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifBlank { null } else null

/**
 * Throws JSONException if any element is not an object, so one bad phone or order fails the whole
 * entry.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

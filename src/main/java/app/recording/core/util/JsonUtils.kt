/*
 * Converts a Bundle to JSON, recursing into nested bundles and wrapping all other values; a null
 * bundle gives an empty object.
 */
package app.recording.core.util

import android.os.Bundle
import org.json.JSONObject

object JsonUtils {
  fun toJson(bundle: Bundle?): JSONObject {
    val json = JSONObject()
    bundle?.keySet()?.forEach {
      @Suppress("DEPRECATION")
      val value = bundle.get(it)
      json.put(it, if (value is Bundle) toJson(value) else JSONObject.wrap(value))
    }
    return json
  }
}

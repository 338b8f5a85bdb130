/*
 * Builds tracked events and queues them on the shared EventLogger. Properties have two layers:
 * globalProperties for every event name and eventProperties per name. merged stacks them with a
 * call's extra JSON on top. Each queued event gains sessionTag and userIdentifier when set.
 * Nothing is written until a flush, which also writes the watchers' queued events.
 */
package app.recording.core.handler

import android.os.Bundle
import app.recording.core.di.ServiceLocator
import app.recording.core.util.JsonUtils
import org.json.JSONObject

class TrackingHandler {
  private val globalProperties = JSONObject()
  private val eventProperties = mutableMapOf<String, JSONObject>()
  private var sessionTag: String? = null
  private var userIdentifier: String? = null

  fun setProperty(name: String, value: String) {
    globalProperties.put(name, value)
  }

  fun setPropertyWithJson(eventName: String, propertyName: String, json: JSONObject) {
    // The name's property object is created on first use; putting the same propertyName again
    // replaces its value.
    eventProperties.getOrPut(eventName) { JSONObject() }.put(propertyName, json)
  }

  fun setPropertyWithBundle(eventName: String, propertyName: String, bundle: Bundle?) {
    setPropertyWithJson(eventName, propertyName, JsonUtils.toJson(bundle))
  }

  fun removeProperty(eventName: String) {
    eventProperties.remove(eventName)
  }

  fun removeProperty(eventName: String, bundle: Bundle?) {
    // Only the bundle's keys are removed and its values are ignored; a null bundle or an unknown
    // name changes nothing.
    bundle?.keySet()?.forEach { eventProperties[eventName]?.remove(it) }
  }

  fun getPropertyString(eventName: String) = read(eventName, null)

  fun getObjectPropertyValue(eventName: String, json: JSONObject) = read(eventName, json)

  fun getPropertyFromBundle(eventName: String, bundle: Bundle?) = read(eventName, JsonUtils.toJson(bundle))

  fun trackJson(json: JSONObject, includeCrashReport: Boolean) {
    // Copies through text, so the crash report and tags are never put into the caller's object.
    val event = JSONObject(json.toString())
    if (includeCrashReport)
      // putOpt skips a null value, so before any crash the key is left out.
      event.putOpt("crashReport", ServiceLocator.instance.crashTrackingHandler().lastCrashReport)
    add(event)
  }

  fun recordEventObject(eventName: String, json: JSONObject) {
    // properties is omitted when the merge is empty.
    add(JSONObject().put("name", eventName).putOpt("properties", merged(eventName, json)))
  }

  fun recordEventBundle(eventName: String, bundle: Bundle?) {
    recordEventObject(eventName, JsonUtils.toJson(bundle))
  }

  fun sendObjectEvent(eventName: String, json: JSONObject) {
    recordEventObject(eventName, json)
    flush()
  }

  fun setSessionTag(tag: String) {
    sessionTag = tag
  }

  fun setUserIdentifier(identifier: String) {
    userIdentifier = identifier
  }

  fun flush() {
    ServiceLocator.eventLogger().flush()
  }

  private fun add(event: JSONObject) {
    ServiceLocator.eventLogger().add(event.putOpt("sessionTag", sessionTag).putOpt("userIdentifier", userIdentifier))
  }

  private fun read(eventName: String, extra: JSONObject?) = merged(eventName, extra)?.toString()

  // The event's properties over the global ones, with the given ones on top; null when empty.
  private fun merged(eventName: String, extra: JSONObject?): JSONObject? {
    // Example: global {g:"1"}, event {b:1} and extra {g:2} give {g:2,b:1}; g keeps its first
    // position because put replaces a key in place.
    val result = JSONObject()
    listOfNotNull(globalProperties, eventProperties[eventName], extra).forEach { source ->
      source.keys().forEach { result.put(it, source.get(it)) }
    }
    return if (result.length() == 0) null else result
  }
}

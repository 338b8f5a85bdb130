/*
 * Keeps the session's sensitive views and classes, view visibility, view states and recorded
 * events in plain mutable collections that callers read directly. Through showView and hideView, a
 * view sits in at most one of shownViews and hiddenViews. viewStates keeps one type and state pair
 * per id, and the latest call wins. isActive only reports whether recording started.
 */
package app.recording.core.handler

import android.view.View
import app.recording.core.util.SessionStorage

class SessionHandler {
  val sensitiveViews = mutableSetOf<View>()
  val sensitiveClasses = mutableSetOf<Class<*>>()
  val shownViews = mutableSetOf<View>()
  val hiddenViews = mutableSetOf<View>()
  val viewStates = mutableMapOf<String, Pair<String, String>>()
  val events = mutableListOf<Any>()

  fun registerView(view: View) {
    sensitiveViews.add(view)
  }

  fun unregisterView(view: View) {
    sensitiveViews.remove(view)
  }

  fun registerClass(clazz: Class<*>) {
    sensitiveClasses.add(clazz)
  }

  fun unregisterClass(clazz: Class<*>) {
    sensitiveClasses.remove(clazz)
  }

  fun showView(view: View) {
    hiddenViews.remove(view)
    shownViews.add(view)
  }

  fun hideView(view: View) {
    shownViews.remove(view)
    hiddenViews.add(view)
  }

  fun updateViewState(viewId: String, viewType: String, viewState: String) {
    viewStates[viewId] = viewType to viewState
  }

  fun addEvent(event: Any) {
    events.add(event)
  }

  fun isActive() = SessionStorage.sessionActive
}

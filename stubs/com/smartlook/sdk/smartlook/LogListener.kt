// Stand-in for the SDK facade's log listener: Logger calls it for each error that it lets through.
package com.smartlook.sdk.smartlook

interface LogListener {
  fun log(id: Int, tag: String, message: String)
}

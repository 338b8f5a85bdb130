// Stand-in for the SDK facade's annotation of EventTrackingMode String parameters.
package com.smartlook.sdk.smartlook.analytics.event.annotations

@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode

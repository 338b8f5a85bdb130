// Stand-in for the SDK facade's annotation of ViewState String parameters.
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

@Retention(AnnotationRetention.SOURCE)
annotation class ViewState

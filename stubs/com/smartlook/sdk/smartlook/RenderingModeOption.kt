// Stand-in for the SDK facade's annotation of RenderingModeOption String parameters.
package com.smartlook.sdk.smartlook

@Retention(AnnotationRetention.SOURCE)
annotation class RenderingModeOption

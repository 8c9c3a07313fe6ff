package com.ca.dxapm.sdk.gradle.plugin

import java.net.URL

/**
 * What one class rewrite needs to know: the classes ClassWriter may load to compute frames, and the
 * cadxapmsdk flags together with the project's Cordova flag.
 */
data class InstrumentationConfig(
    val runtimeClasspath: List<URL>,
    val logVisits: Boolean,
    val logInstrumentation: Boolean,
    val disableHttp: Boolean,
    val disableUI: Boolean,
    val isCordova: Boolean
)

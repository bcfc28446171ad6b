/*
 * Reads plugin settings from project properties and upper-cases each value, or its default, before
 * matching it.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

/**
 * For example "Info" becomes INFO, and a name that is not a LogLevel makes valueOf throw
 * IllegalArgumentException.
 */
val Project.logLevel get() = LogLevel.valueOf(property(SwazzlerPlugin.EMBRACE_LOG_LEVEL, "warn"))

/**
 * Only "false", in any case, turns this off, so a value such as "no" leaves it on.
 */
val Project.useAsmTransformApi get() = property(SwazzlerPlugin.EMBRACE_USE_ASM_TRANSFORM_API, "true") != "FALSE"

val Project.instrumentationScope get() = InstrumentationScope.valueOf(property(SwazzlerPlugin.EMBRACE_INSTRUMENTATION_SCOPE, "all"))

private fun Project.property(name: String, default: String) = (findProperty(name)?.toString() ?: default).uppercase()

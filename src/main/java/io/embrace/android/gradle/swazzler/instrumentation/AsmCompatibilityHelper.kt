/*
 * Decides whether to use the Android instrumentation API, which needs both the project property
 * and Android plugin 7.2 or newer.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.variant.AndroidComponentsExtension
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import org.gradle.api.Project

object AsmCompatibilityHelper {

    /**
     * Because && short-circuits, the components extension is looked up only when the property
     * allows it, and getByType throws if it is absent.
     */
    fun shouldUseASM(project: Project) = project.useAsmTransformApi &&
        project.extensions.getByType(AndroidComponentsExtension::class.java).pluginVersion >= AndroidPluginVersion(7, 2)
}

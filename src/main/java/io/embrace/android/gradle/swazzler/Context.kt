/*
 * Holds the plugin's state for one project: the hook and SDK settings read from the config store,
 * the per-variant app IDs, and the `embrace` DSL extension.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.*
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import org.gradle.api.Project

class Context(configStore: ConfigStore, val project: Project) {

    val swazzlerConfiguration = SwazzlerConfiguration(configStore)

    val embraceVariantsConfig = EmbraceVariantsConfig()

    /**
     * The extension is created with the Context, and Gradle rejects a second extension of the same
     * name, so a project can have only one Context.
     */
    val embraceExtension = project.extensions.create("embrace", EmbraceExtension::class.java)
}

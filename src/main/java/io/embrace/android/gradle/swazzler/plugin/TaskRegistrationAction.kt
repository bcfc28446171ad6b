/*
 * For each application variant, registers a task that writes the app ID as a string resource and
 * adds the task's output folder to the variant's generated resources.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import org.gradle.api.*
import java.io.File

class TaskRegistrationAction<T : ApplicationVariant>(
    private val context: Context,
    extension: AppExtension,
    private val project: Project
) : Action<T> {

    override fun execute(variant: T) {
        val name = variant.name
        // For example, variant freeDebug is handled by task generateFreeDebugEmbraceResources,
        // which writes build/generated/embrace/res/freeDebug/values/embrace.xml.
        val dir = File(project.buildDir, "generated/embrace/res/$name")
        val task = project.tasks.register("generate${name.replaceFirstChar(Char::uppercaseChar)}EmbraceResources") {
            it.doLast {
                // The ID is looked up when the task runs, so the table only has to be filled
                // before execution, and a missing or null entry fails the task with the variant's
                // name.
                val appId = context.embraceVariantsConfig.appIds[name]
                    ?: throw GradleException("No Embrace app ID for variant $name")
                File(dir, "values/embrace.xml").apply { parentFile.mkdirs() }
                    .writeText("<resources>\n    <string name=\"embrace_app_id\">$appId</string>\n</resources>\n")
            }
        }
        // builtBy makes the consumers of these resources depend on the task.
        variant.registerGeneratedResFolders(project.files(dir).builtBy(task))
    }
}

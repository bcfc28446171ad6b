/*
 * Registers a class-visitor transform for every application variant. The hook list is passed in as
 * an instrumentation parameter, and the factory builds one SwazzleClassVisitor per class from it.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.*
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.compile.swazzler.*
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor

fun registerAsmTasks(project: Project, configuration: Lazy<SwazzlerConfiguration>, context: Context) {
    // The scope is read once at registration, so an unknown scope name fails here.
    val scope = project.instrumentationScope
    project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant ->
        variant.instrumentation.transformClassesWith(SwazzleClassVisitorFactory::class.java, scope) {
            // The provider resolves the lazy configuration only when the parameter is queried, not
            // when the variant is registered.
            it.hooks.set(project.provider { configuration.value.swazzleHooks })
        }
        // The inserted loads and call change method bodies, so frames are recomputed for the
        // instrumented methods.
        variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS)
    }
}

abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleClassVisitorFactory.Hooks> {

    interface Hooks : InstrumentationParameters {
        /**
         * As a task input, a changed hook list makes the instrumentation out of date.
         */
        @get:Input
        val hooks: ListProperty<Map<String, String>>
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        SwazzleClassVisitor(nextClassVisitor, parameters.get().hooks.get())

    /**
     * Every class is offered, and classes with no matching hook pass through unchanged.
     */
    override fun isInstrumentable(classData: ClassData) = true
}

/*
 * Adds the configured SDK artifact to the implementation configuration when the first dependency
 * resolution starts, then unregisters itself.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Context
import org.gradle.api.artifacts.*

class DependencyManager(private val context: Context) : DependencyResolutionListener {

    // It is read in the constructor, so a missing setting fails when the manager is created, not
    // during resolution.
    private val sdkDependency = context.swazzlerConfiguration.sdkDependency
        ?: throw DependencyException("No SDK dependency configured")

    override fun beforeResolve(dependencies: ResolvableDependencies) {
        context.project.dependencies.add("implementation", sdkDependency)
        // Without this removal, every later resolution would add the SDK again.
        context.project.gradle.removeListener(this)
    }

    override fun afterResolve(dependencies: ResolvableDependencies) = Unit
}

class DependencyException(message: String) : Exception(message)

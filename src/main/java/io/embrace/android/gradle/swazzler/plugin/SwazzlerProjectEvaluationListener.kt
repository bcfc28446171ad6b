/*
 * Reports a failed project evaluation to Sentry inside a SwazzlerException that names the project,
 * without rethrowing it.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.*
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import org.gradle.api.*

class SwazzlerProjectEvaluationListener(private val context: Context) : ProjectEvaluationListener {

    override fun beforeEvaluate(project: Project) = Unit

    override fun afterEvaluate(project: Project, state: ProjectState) {
        // Nothing is sent when evaluation succeeded.
        state.failure?.let { SentryManager.getInstance(context).sendException(SwazzlerException("$project failed", it)) }
    }
}

/*
 * Keeps one Sentry reporter per process: the first getInstance sets Sentry up with the configured
 * DSN, and later calls return that instance whatever context they pass.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Context
import io.sentry.Sentry

class SentryManager private constructor(context: Context) {

    init {
        Sentry.init { options ->
            options.dsn = context.swazzlerConfiguration.sentryDsn
            // This also lets Sentry take options from external sources such as sentry.properties
            // or environment variables.
            options.isEnableExternalConfiguration = true
        }
    }

    fun sendException(exception: Exception) {
        Sentry.captureException(exception)
        // Waits up to 5000 ms so the event can go out before the build exits.
        Sentry.flush(5000)
    }

    companion object {
        private var instance: SentryManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance ?: SentryManager(context).also { instance = it }
    }
}

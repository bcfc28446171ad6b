/*
 * Gives typed access to the config store, reading the store on every access, so each value is
 * whatever was loaded before the call.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.config.ConfigStore

class SwazzlerConfiguration(private val configStore: ConfigStore) {

    /**
     * Only a Boolean true counts, so the string "true" or a missing key gives false.
     */
    val isDependencyInjectionDisabled get() = configStore["dependencyInjectionDisabled"] == true

    val sdkDependency get() = configStore["sdkDependency"] as String?

    val swazzleHooks get() = configStore["swazzleHooks"] as List<Map<String, String>>

    val sentryDsn get() = configStore["sentryDsn"] as String?
}

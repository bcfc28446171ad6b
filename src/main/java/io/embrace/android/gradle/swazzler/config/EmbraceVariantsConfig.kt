/*
 * A table of app IDs by variant name, filled during configuration and read when each variant's
 * resource task runs.
 */
package io.embrace.android.gradle.swazzler.config

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.util.VariantUtils

class EmbraceVariantsConfig {

    val appIds = HashMap<String, String?>()

    fun buildConfigForVariant(context: Context, variant: ApplicationVariant) {
        // A second call for the same variant replaces its earlier entry.
        appIds[variant.name] = VariantUtils.getAppIdForVariant(context.embraceExtension, variant)
    }
}

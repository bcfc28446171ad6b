/*
 * Declares the `embrace { appId = ... }` block, and Gradle supplies the property implementation
 * when it creates the extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.provider.Property

interface EmbraceExtension {
    val appId: Property<String>
}

package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.provider.Property;

/** The build script's {@code embrace { appId = '...' }}. */
public interface EmbraceExtension {

    Property<String> getAppId();
}

package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.List;
import java.util.Map;

/** The settings of config/default.yaml. */
public final class SwazzlerConfiguration {

    private final ConfigStore configStore;

    public SwazzlerConfiguration(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public boolean isDependencyInjectionDisabled() {
        return Boolean.TRUE.equals(configStore.get("dependencyInjectionDisabled"));
    }

    public String getSdkDependency() {
        return (String) configStore.get("sdkDependency");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getSwazzleHooks() {
        return (List<Map<String, String>>) configStore.get("swazzleHooks");
    }

    public String getSentryDsn() {
        return (String) configStore.get("sentryDsn");
    }
}

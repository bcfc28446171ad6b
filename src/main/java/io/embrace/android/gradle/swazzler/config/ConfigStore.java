package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/** The settings of the loaded sources, a later one over an earlier one. */
public final class ConfigStore {

    private final Map<String, Object> values = new HashMap<>();

    public void load(YamlConfigStoreSource source) throws ConfigStoreException {
        values.putAll(source.read());
    }

    public Object get(String key) {
        return values.get(key);
    }
}

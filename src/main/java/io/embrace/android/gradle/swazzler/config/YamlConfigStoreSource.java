package io.embrace.android.gradle.swazzler.config;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML mapping of settings. */
public final class YamlConfigStoreSource {

    private final InputStream input;

    public YamlConfigStoreSource(InputStream input) {
        this.input = input;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> read() throws ConfigStoreException {
        Object document;
        try {
            document = new Yaml().load(input);
        } catch (YAMLException e) {
            throw new ConfigStoreException("Invalid YAML configuration", e);
        }
        if (!(document instanceof Map)) {
            throw new ConfigStoreException("The YAML configuration is not a mapping", null);
        }
        return (Map<String, Object>) document;
    }
}

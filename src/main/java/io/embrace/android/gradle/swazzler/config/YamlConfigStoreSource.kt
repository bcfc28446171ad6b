/*
 * Parses a YAML stream into the top-level map that the config store merges, turning syntax errors
 * and non-mapping documents into ConfigStoreException.
 */
package io.embrace.android.gradle.swazzler.config

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import java.io.InputStream

class YamlConfigStoreSource(private val input: InputStream) {

    /**
     * The as? covers the whole try result: an empty document loads as null and a list or scalar
     * fails the cast, so both reach the second throw.
     */
    internal fun read() = try {
        Yaml().load<Any?>(input)
    } catch (e: YAMLException) {
        throw ConfigStoreException("Invalid YAML configuration", e)
    } as? Map<String, Any?> ?: throw ConfigStoreException("The YAML configuration is not a mapping")
}

class ConfigStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)

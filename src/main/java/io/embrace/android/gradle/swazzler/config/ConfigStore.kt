/*
 * A flat key-value map filled from YAML, where a later load overwrites shared keys and get returns
 * null for absent ones.
 */
package io.embrace.android.gradle.swazzler.config

class ConfigStore {

    private val values = HashMap<String, Any?>()

    fun load(source: YamlConfigStoreSource) = values.putAll(source.read())

    operator fun get(key: String) = values[key]
}

package io.embrace.android.gradle.swazzler.config

class ConfigStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)

package io.embrace.android.gradle.swazzler.config;

public class ConfigStoreException extends Exception {

    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

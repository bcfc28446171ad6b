package io.embrace.android.gradle.swazzler;

public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * An unchecked exception that pairs a plugin message with the underlying failure as its cause.
 */
package io.embrace.android.gradle.swazzler

class SwazzlerException(message: String, cause: Throwable) : RuntimeException(message, cause)

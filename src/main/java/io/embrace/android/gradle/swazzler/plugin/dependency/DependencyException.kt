package io.embrace.android.gradle.swazzler.plugin.dependency

class DependencyException(message: String) : Exception(message)

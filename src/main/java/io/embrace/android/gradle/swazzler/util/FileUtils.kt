/*
 * Opens a classpath resource relative to VariantUtils' package, or from the root if the path
 * starts with "/", and leaves closing it to the caller.
 */
@file:JvmName("FileUtils")

package io.embrace.android.gradle.swazzler.util

import java.io.FileNotFoundException
import java.io.InputStream

fun readFileFromResources(path: String): InputStream =
    VariantUtils::class.java.getResourceAsStream(path) ?: throw FileNotFoundException("No resource $path")

/*
 * Appends "started", "finished" or "exception: ..." lines to the file given to init, and before
 * init, or with a null path, every write does nothing.
 */
@file:JvmName("TestCheckpoints")

package io.embrace.android.gradle.swazzler.constant

import java.io.File

private var file: File? = null

fun init(path: String?) {
    file = path?.let(::File)
}

fun started() = write("started")

fun finished() = write("finished")

fun exception(exception: Exception) = write("exception: ${exception.message}")

private fun write(line: String) = file?.appendText("$line\n")

/*
 * Runs a Transform API pass that copies every class input, directory or jar, to the output. Class
 * files go through SwazzleClassVisitor, and all other files are copied unchanged. The pass is not
 * incremental, so each run clears the output and processes everything again.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.transform.*
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassVisitor
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import org.objectweb.asm.*
import java.io.File
import java.util.zip.*

class SwazzleTransform(private val context: Context, androidExtension: BaseExtension) : Transform() {

    override fun getName() = "swazzle"

    override fun getInputTypes() = TransformManager.CONTENT_CLASS

    // Fixed at construction: PROJECT limits the pass to this module, and any other scope also
    // covers subprojects and external libraries.
    private val scopes = if (context.project.instrumentationScope == InstrumentationScope.PROJECT) TransformManager.PROJECT_ONLY
        else TransformManager.SCOPE_FULL_PROJECT

    override fun getScopes() = scopes

    override fun isIncremental() = false

    override fun transform(invocation: TransformInvocation) {
        val output = invocation.outputProvider
        output.deleteAll()
        for (input in invocation.inputs) {
            for (dir in input.directoryInputs) {
                val to = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                dir.file.walk().filter { it.isFile }.forEach {
                    // Each file keeps its path relative to the input root, so classes/a/B.class
                    // lands at <to>/a/B.class.
                    File(to, it.toRelativeString(dir.file)).apply { parentFile.mkdirs() }.writeBytes(swazzle(it.name, it.readBytes()))
                }
            }
            for (jar in input.jarInputs) {
                // A jar input maps to a single output jar file, so only its parent directory is
                // created.
                val to = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR).apply { parentFile.mkdirs() }
                ZipInputStream(jar.file.inputStream()).use { from ->
                    ZipOutputStream(to.outputStream()).use { copy ->
                        generateSequence { from.nextEntry }.forEach {
                            // A fresh ZipEntry keeps only the name, so timestamps and other entry
                            // metadata are dropped.
                            copy.putNextEntry(ZipEntry(it.name))
                            copy.write(swazzle(it.name, from.readBytes()))
                        }
                    }
                }
            }
        }
    }

    private fun swazzle(name: String, bytes: ByteArray): ByteArray {
        if (!name.endsWith(".class")) return bytes
        val reader = ClassReader(bytes)
        // Passing the reader lets ASM copy methods it did not change, and COMPUTE_MAXS recomputes
        // the stack size that the inserted loads increase.
        val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
        reader.accept(SwazzleClassVisitor(writer, context.swazzlerConfiguration.swazzleHooks), 0)
        return writer.toByteArray()
    }
}

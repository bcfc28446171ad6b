/*
 * Builds throwaway projects with evaluate and checks the plugin against them. The tests cover app
 * ID precedence, checkpoints and log level, leaving non-app modules alone, failure reporting, and
 * Transform API rewriting. For the rewriting test, inputs are proxy stubs and output is compared
 * as ASM text.
 */
import com.android.build.api.transform.*
import com.android.build.gradle.BaseExtension
import io.embrace.android.gradle.swazzler.*
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.*
import org.objectweb.asm.util.TraceClassVisitor
import java.io.*
import java.lang.reflect.Proxy
import java.util.zip.*

const val APP = "apply plugin: 'com.android.application'\napply plugin: 'io.embrace.swazzler'\nandroid { namespace 'a'; compileSdkVersion 33 }\n"

class SwazzlerPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * Each property gets a prefix, so "logLevel=Info" arrives as "-Pembrace.logLevel=Info".
     */
    fun project(script: String, vararg properties: String): Project {
        File(dir, "build.gradle").writeText(script)
        return evaluate(dir, properties.map { "-Pembrace.$it" })
    }

    fun appId(project: Project, variant: String): String {
        val task = project.tasks.getByName("generate${variant.replaceFirstChar(Char::uppercaseChar)}EmbraceResources")
        // Runs the generator's actions directly and then reads back the XML it wrote.
        task.actions.forEach { it.execute(task) }
        return File(dir, "build/generated/embrace/res/$variant/values/embrace.xml").readText()
    }

    @Test
    fun appliesToAnApp() {
        // A flavour's field beats the build type's, which beats the extension, so the expected IDs
        // are paidRelease flv, freeRelease rel and freeDebug ext.
        val project = project(APP + """android { flavorDimensions 'd'; productFlavors { free { dimension 'd' }
            paid { dimension 'd'; buildConfigField 'String', 'EMBRACE_APP_ID', '"flv"' } }
            buildTypes { release { buildConfigField 'String', 'EMBRACE_APP_ID', '"rel"' } } }
            embrace { appId = 'ext' }""", "checkpoints=$dir/log", "logLevel=Info")
        assertEquals("started\nfinished\n", File(dir, "log").readText())
        assertEquals(LogLevel.INFO, Logger.embraceLogLevel)
        assertTrue(">flv<" in appId(project, "paidRelease"))
        assertTrue(">rel<" in appId(project, "freeRelease"))
        assertTrue(">ext<" in appId(project, "freeDebug"))
        // By default the instrumentation API path is taken, which shows as the ...WithAsm task.
        assertNotNull(project.tasks.findByName("transformFreeDebugClassesWithAsm"))
        val resolved = project.configurations.getByName("freeDebugCompileClasspath").incoming.resolutionResult.allDependencies
        // The SDK was added to implementation during resolution, so it must appear among the
        // resolved dependencies.
        assertTrue("io.embrace:embrace-android-sdk:" in resolved.toString())
    }

    @Test
    fun leavesOtherModulesAlone() {
        // The Android application plugin is not applied, so neither the extension nor any
        // generated-resource task may appear.
        val project = project("apply plugin: 'io.embrace.swazzler'")
        assertNull(project.extensions.findByName("embrace"))
        assertFalse("Embrace" in project.tasks.names.toString())
    }

    @Test
    fun failsTheTaskOfAVariantWithoutAppId() {
        // No app ID is set anywhere, so the debug task must fail with a message naming its
        // variant.
        assertTrue("variant debug" in assertThrows<GradleException> { appId(project(APP), "debug") }.message!!)
    }

    @Test
    fun failsASetupThatFails() {
        // "all_of_it" upper-cases to a name that InstrumentationScope lacks, so valueOf throws
        // IllegalArgumentException during evaluation.
        val failure = assertThrows<RuntimeException> { project(APP, "instrumentationScope=all_of_it", "checkpoints=$dir/log") }
        // first throws NoSuchElementException if no SwazzlerException is found in the cause chain.
        val swazzlerException = generateSequence<Throwable>(failure) { it.cause }.first { it is SwazzlerException }
        assertInstanceOf(IllegalArgumentException::class.java, swazzlerException.cause)
        // The checkpoint file must show the start and then the failure, with no "finished" line.
        assertTrue(File(dir, "log").readText().matches(Regex("started\nexception: .*\n")))
    }

    /**
     * Builds a minimal class whose onClick(View) only returns, and visitMaxs(0, 0) is enough
     * because COMPUTE_MAXS recomputes the limits.
     */
    fun clicker(parent: String) = ClassWriter(ClassWriter.COMPUTE_MAXS).apply {
        visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "Clicker", null, "java/lang/Object", arrayOf(parent))
        visitMethod(Opcodes.ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null).apply {
            visitInsn(Opcodes.RETURN)
            visitMaxs(0, 0)
        }
    }.toByteArray()

    fun text(type: ByteArray) = StringWriter().also { ClassReader(type).accept(TraceClassVisitor(PrintWriter(it)), 0) }.toString()

    /**
     * A proxy that answers any four-argument call, meaning getContentLocation, with
     * dir/out/<name>, and any other method with its registered answer or null.
     */
    inline fun <reified T> stub(vararg answers: Pair<String, Any>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) {
        _, method, args -> if (args?.size == 4) File(dir, "out/${args[0]}") else mapOf(*answers)[method.name]
    } as T

    @Test
    fun swazzlesThroughTheTransformApiWhenAsked() {
        // Setting "false" selects the Transform API, so the transformClassesWith...ForDebug task
        // must exist.
        val project = project(APP, "useAsmTransformApi=false")
        assertNotNull(project.tasks.findByName("transformClassesWithSwazzleForDebug"))
        val classes = File(dir, "classes").apply { mkdir() }
        File(classes, "Clicker.class").writeBytes(clicker("android/view/View\$OnClickListener"))
        val jar = File(dir, "lib.jar")
        ZipOutputStream(jar.outputStream()).use {
            it.putNextEntry(ZipEntry("Clicker.class"))
            it.write(clicker("android/view/View\$OnClickListener"))
            it.putNextEntry(ZipEntry("Other.class"))
            it.write(clicker("java/lang/Runnable"))
            it.putNextEntry(ZipEntry("r.txt"))
            // A non-class entry, whose single byte must survive the copy unchanged.
            it.write(42)
        }
        val input = stub<TransformInput>("getDirectoryInputs" to listOf(stub<DirectoryInput>("getName" to "classes", "getFile" to classes)),
            "getJarInputs" to listOf(stub<JarInput>("getName" to "lib", "getFile" to jar)))
        (project.extensions.getByName("android") as BaseExtension).transforms[0]
            .transform(stub<TransformInvocation>("getInputs" to listOf(input), "getOutputProvider" to stub<TransformOutputProvider>()))
        // The rewritten onClick must start by loading this and the view, then call the static hook
        // whose descriptor begins with the listener type.
        val call = "ALOAD 0\n    ALOAD 1\n    INVOKESTATIC io/embrace/android/embracesdk/SwazzleHooks.onClick (Landroid/view/View\$OnClickListener;"
        assertTrue(call in text(File(dir, "out/classes/Clicker.class").readBytes()))
        ZipFile(File(dir, "out/lib")).use {
            assertTrue(call in text(it.getInputStream(it.getEntry("Clicker.class")).readBytes()))
            // A class whose only interface is Runnable must keep the same ASM text.
            assertEquals(text(clicker("java/lang/Runnable")), text(it.getInputStream(it.getEntry("Other.class")).readBytes()))
            assertEquals(42, it.getInputStream(it.getEntry("r.txt")).read())
        }
    }
}

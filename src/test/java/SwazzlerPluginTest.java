import static org.junit.jupiter.api.Assertions.*;

import com.android.build.api.transform.*;
import com.android.build.gradle.BaseExtension;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.gradle.api.*;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.*;
import org.objectweb.asm.util.TraceClassVisitor;

class SwazzlerPluginTest {
    static final String APP = "apply plugin: 'com.android.application'\napply plugin: 'io.embrace.swazzler'\n"
        + "android { namespace 'a.b'; compileSdkVersion 33 }\n";
    static final String OWNER = "android/view/View$OnClickListener";
    static final String HOOK_CALL = "ALOAD 0\n    ALOAD 1\n    INVOKESTATIC io/embrace/android/embracesdk/SwazzleHooks.onClick (L" + OWNER;

    @TempDir
    File dir;

    Project project(String script, String... properties) throws IOException {
        Files.writeString(dir.toPath().resolve("build.gradle"), script);
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        for (int i = 0; i < properties.length; i += 2) {
            project.getExtensions().getExtraProperties().set("embrace." + properties[i], properties[i + 1]);
        }
        SwazzlerExample.evaluate(project);
        return project;
    }

    String appId(Project project, String variant) throws IOException {
        Task task = project.getTasks().getByName("generate" + StringGroovyMethods.capitalize(variant) + "EmbraceResources");
        task.getActions().forEach(action -> action.execute(task));
        return Files.readString(new File(dir, "build/generated/embrace/res/" + variant + "/values/embrace.xml").toPath());
    }

    @Test
    void appliesToAnApp() throws IOException {
        File checkpoints = new File(dir, "checkpoints");
        Project project = project(APP + "android { flavorDimensions 'd'; productFlavors { free { dimension 'd' }\n"
            + "paid { dimension 'd'; buildConfigField 'String', 'EMBRACE_APP_ID', '\"flv\"' } }\n"
            + "buildTypes { release { buildConfigField 'String', 'EMBRACE_APP_ID', '\"rel\"' } } }\n"
            + "embrace { appId = 'ext' }", "checkpoints", checkpoints.getPath());
        assertEquals(List.of("started", "finished"), Files.readAllLines(checkpoints.toPath()));
        assertTrue(appId(project, "paidRelease").contains(">flv<"));
        assertTrue(appId(project, "freeRelease").contains(">rel<"));
        assertTrue(appId(project, "freeDebug").contains(">ext<"));
        assertNotNull(project.getTasks().findByName("transformFreeDebugClassesWithAsm"));
        assertTrue(project.getConfigurations().getByName("freeDebugRuntimeClasspath").getIncoming().getResolutionResult()
            .getAllDependencies().stream().anyMatch(d -> d.getRequested().getDisplayName().startsWith("io.embrace:embrace-android-sdk:")));
    }

    @Test
    void leavesOtherModulesAlone() throws IOException {
        Project project = project("apply plugin: 'io.embrace.swazzler'");
        assertNull(project.getExtensions().findByName("embrace"));
        assertTrue(project.getTasks().getNames().stream().noneMatch(name -> name.endsWith("EmbraceResources")));
    }

    @Test
    void failsTheTaskOfAVariantWithoutAppId() {
        assertTrue(assertThrows(GradleException.class, () -> appId(project(APP), "debug")).getMessage().contains("debug"));
    }

    @Test
    void failsASetupThatFails() throws IOException {
        File checkpoints = new File(dir, "checkpoints");
        Throwable failure = assertThrows(RuntimeException.class,
            () -> project(APP, "instrumentationScope", "everything", "checkpoints", checkpoints.getPath()));
        while (!(failure instanceof SwazzlerException)) {
            failure = failure.getCause();
        }
        assertInstanceOf(IllegalArgumentException.class, failure.getCause());
        assertTrue(Files.readString(checkpoints.toPath()).matches("started\nexception: .*\n"));
    }

    static byte[] clicker(String... interfaces) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "Clicker", null, "java/lang/Object", interfaces);
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null);
        method.visitCode();
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        return writer.toByteArray();
    }

    static String text(byte[] type) {
        StringWriter text = new StringWriter();
        new ClassReader(type).accept(new TraceClassVisitor(new PrintWriter(text)), 0);
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
            method.getName().equals("getContentLocation") ? new File(dir, "out/" + args[0]) : answers.get(method.getName()));
    }

    @Test
    void swazzlesThroughTheTransformApiWhenAsked() throws Exception {
        Project project = project(APP, "useAsmTransformApi", "false");
        assertNotNull(project.getTasks().findByName("transformClassesWithSwazzleForDebug"));
        File classes = new File(dir, "classes");
        File jar = new File(dir, "lib.jar");
        classes.mkdir();
        Files.write(new File(classes, "Clicker.class").toPath(), clicker(OWNER));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("Other.class"));
            out.write(clicker("java/lang/Runnable"));
            out.putNextEntry(new ZipEntry("r.txt"));
            out.write(42);
        }
        Object input = stub(TransformInput.class, Map.of(
            "getDirectoryInputs", List.of(stub(DirectoryInput.class, Map.of("getName", "classes", "getFile", classes))),
            "getJarInputs", List.of(stub(JarInput.class, Map.of("getName", "lib", "getFile", jar)))));
        ((BaseExtension) project.getExtensions().getByName("android")).getTransforms().get(0).transform(stub(TransformInvocation.class,
            Map.of("getInputs", List.of(input), "getOutputProvider", stub(TransformOutputProvider.class, Map.of()))));
        assertTrue(text(Files.readAllBytes(new File(dir, "out/classes/Clicker.class").toPath())).contains(HOOK_CALL));
        try (ZipFile out = new ZipFile(new File(dir, "out/lib"))) {
            assertEquals(text(clicker("java/lang/Runnable")), text(out.getInputStream(out.getEntry("Other.class")).readAllBytes()));
            assertEquals(42, out.getInputStream(out.getEntry("r.txt")).read());
        }
    }
}

package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.transform.*;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassVisitor;
import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;

import java.io.*;
import java.nio.file.*;
import java.util.Set;
import java.util.zip.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/** Swazzles the classes through the Transform API. */
public final class SwazzleTransform extends Transform {

    private final Context context;

    public SwazzleTransform(Context context, BaseExtension androidExtension) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return ProjectPropertiesKt.getInstrumentationScope(context.getProject()) == InstrumentationScope.PROJECT
            ? TransformManager.PROJECT_ONLY : TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        TransformOutputProvider output = invocation.getOutputProvider();
        output.deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                Path from = dir.getFile().toPath();
                Path to = output.getContentLocation(dir.getName(), dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY).toPath();
                for (Path file : (Iterable<Path>) Files.walk(from).filter(Files::isRegularFile)::iterator) {
                    Path copy = to.resolve(from.relativize(file).toString());
                    Files.createDirectories(copy.getParent());
                    Files.write(copy, swazzle(file.toString(), Files.readAllBytes(file)));
                }
            }
            for (JarInput jar : input.getJarInputs()) {
                File copy = output.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR);
                copy.getParentFile().mkdirs();
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar.getFile()));
                     ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        out.write(swazzle(entry.getName(), in.readAllBytes()));
                    }
                }
            }
        }
    }

    private byte[] swazzle(String name, byte[] bytes) {
        if (!name.endsWith(".class")) {
            return bytes;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new SwazzleClassVisitor(writer, context.getSwazzlerConfiguration().getSwazzleHooks()), 0);
        return writer.toByteArray();
    }
}

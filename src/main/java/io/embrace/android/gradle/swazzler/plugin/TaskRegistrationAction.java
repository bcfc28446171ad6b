package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.*;

import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.gradle.api.*;

/** Registers each variant's task that writes its app ID as the string resource embrace_app_id. */
public final class TaskRegistrationAction<T extends ApplicationVariant> implements Action<T> {

    private final Context context;
    private final Project project;

    public TaskRegistrationAction(Context context, AppExtension extension, Project project) {
        this.context = context;
        this.project = project;
    }

    @Override
    public void execute(T variant) {
        String name = variant.getName();
        File dir = new File(project.getBuildDir(), "generated/embrace/res/" + name);
        Object task = project.getTasks().register("generate" + StringGroovyMethods.capitalize(name) + "EmbraceResources", t -> {
            t.getOutputs().dir(dir);
            t.doLast(a -> write(name, dir));
        });
        variant.registerGeneratedResFolders(project.files(dir).builtBy(task));
    }

    private void write(String name, File dir) {
        String appId = context.getEmbraceVariantsConfig().getAppId(name);
        if (appId == null) {
            throw new GradleException("No Embrace app ID for variant " + name + ": set EMBRACE_APP_ID or embrace { appId }");
        }
        try {
            Path values = Files.createDirectories(dir.toPath().resolve("values"));
            Files.writeString(values.resolve("embrace.xml"),
                "<resources>\n    <string name=\"embrace_app_id\">" + appId + "</string>\n</resources>\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

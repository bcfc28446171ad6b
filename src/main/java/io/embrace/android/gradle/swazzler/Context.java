package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import org.gradle.api.Project;

public final class Context {

    private final Project project;
    private final SwazzlerConfiguration swazzlerConfiguration;
    private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
    private final EmbraceExtension embraceExtension;

    public Context(ConfigStore configStore, Project project) {
        this.project = project;
        swazzlerConfiguration = new SwazzlerConfiguration(configStore);
        embraceExtension = project.getExtensions().create("embrace", EmbraceExtension.class);
    }

    public Project getProject() {
        return project;
    }

    public SwazzlerConfiguration getSwazzlerConfiguration() {
        return swazzlerConfiguration;
    }

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }

    public EmbraceExtension getEmbraceExtension() {
        return embraceExtension;
    }
}

package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper;
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.PluginManager;

/**
 * Plugin.
 * <p>
 * Responsible for registering our instance of the DependencyManager and the Swazzle Transform.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    public static final String EMBRACE_LOG_LEVEL = "embrace.logLevel";
    public static final String EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi";
    public static final String EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope";
    public static final String EMBRACE_CHECKPOINTS = "embrace.checkpoints";

    /**
     * Logger.
     */
    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /**
     * Provides easy access to shared resources.
     */
    private static Context context;

    @Override
    public void apply(Project project) throws SwazzlerException {

        // set up embrace log level for debug builds/local builds
        // NOTE: Must occur before other plugin initialization to allow logging during that init
        // to display correctly during builds
        Logger.setEmbraceLogLevel(ProjectPropertiesKt.getLogLevel(project));

        // Attempt to initialise test checkpoints
        TestCheckpoints.init((String) project.getProperties().get(EMBRACE_CHECKPOINTS));
        TestCheckpoints.started();

        final PluginManager plugins = project.getPluginManager();
        // The action runs only once the Android application plugin is applied, and at once if it
        // already is, so modules without it get no swazzling at all.
        plugins.withPlugin("com.android.application", (AppliedPlugin plugin) -> {
            logger.info("Linking Embrace.io swazzling operations into build process.");
            try {
                // Stored in the static field that every later step reads, including the lazy
                // configuration supplier and the after-evaluate callback.
                context = initializeSwazzlerContext(project);

                // We want to register the ASM Transformations, but FIRST we will check if ASM can be used
                // for instrumentation.
                boolean shouldUseASM = AsmCompatibilityHelper.INSTANCE.shouldUseASM(project);
                if (shouldUseASM) {
                    project.getLogger().info("Using AGP ASM API for Swazzling");
                    // The configuration is read on first use by the ASM tasks, not while the
                    // plugin is being applied.
                    Lazy<SwazzlerConfiguration> swazzlerConfigurationLazy = LazyKt.lazy(() -> context.getSwazzlerConfiguration());
                    AsmTasks.registerAsmTasks(project, swazzlerConfigurationLazy, context);
                } else {
                    project.getLogger().info("Using Transform API for Swazzling");
                    registerSwazzlerTransformer(project);
                }
                registerEvaluationListener(project);

                logger.info("Registering Project's after evaluation listener.");
                // Variants and the extension settings are only complete once the build script has
                // been evaluated, so variant config, dependency injection and task registration
                // wait until then.
                project.afterEvaluate(this::setupAfterEvaluate);
                TestCheckpoints.finished();
            } catch (Exception e) {
                // Records the failure before it is rethrown.
                TestCheckpoints.exception(e);
                // Always rethrows, so any failure during setup fails the build rather than leaving
                // it half configured.
                handleSwazzlerException(context, e);
            }
        });
    }

    private void setupAfterEvaluate(Project project){
        logger.info("Project's after evaluation:");

        // The cast holds because this only runs after the application plugin was applied.
        AppExtension androidAppExtension = (AppExtension)project.getProperties().get(PROPERTY_KEY_ANDROID);

        logger.info("Attempting to build Embrace config for variants.");
        // all() also covers variants added later, not just those present now.
        androidAppExtension.getApplicationVariants().all((ApplicationVariant variant) -> {
            context.getEmbraceVariantsConfig().buildConfigForVariant(context, variant);
        });

        try {
            logger.info("Attempting to inject Embrace dependencies.");
            // When injection is disabled, the Embrace tasks below are still registered.
            if ( !context.getSwazzlerConfiguration().isDependencyInjectionDisabled()) {
                registerDependencyManager(project);
            }

            logger.info("Attempting to register Embrace gradle tasks.");
            registerEmbraceTasks(androidAppExtension, project);

            logger.info("Successfully linked Embrace.io swazzling operations into build process.");
        } catch (Exception e) {
            handleSwazzlerException(context, e);
        }
    }

    private void handleSwazzlerException(Context context, Exception exception) {
        // Any exception is wrapped here, and it escapes lambdas that declare nothing, so
        // SwazzlerException must be unchecked.
        SwazzlerException swazzlerException = new SwazzlerException(
                "An exception was thrown while establishing the swazzler process.",
                exception);
        // Context is still null when initializing it failed, and then the failure is only thrown,
        // not reported.
        if (context != null) {
            SentryManager.getInstance(context).sendException(swazzlerException);
        }
        throw swazzlerException;
    }


    private static final String PROPERTY_KEY_ANDROID = "android";
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /**
     * Establishes the context.
     *
     * @param project local project space object
     * @throws IOException if error reading default yaml configuration
     * @throws ConfigStoreException if error loading default yaml
     */
    private Context initializeSwazzlerContext(Project project)
        throws IOException, ConfigStoreException {
        logger.info("Initializing Swazzler context.");

        final ConfigStore configStore = new ConfigStore();

        // get the default config resource from the jar
        InputStream defaultConfig = FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE);

        // Load the defaults
        final YamlConfigStoreSource defaultSource = new YamlConfigStoreSource(defaultConfig);
        // Defaults must be loaded before the Context is created from the store.
        configStore.load(defaultSource);

        final Context context = new Context(configStore, project);
        logger.info("Successfully initialized Swazzler context.");

        return context;
    }

    /**
     * Registers our evaluation listener with the gradle project space.
     *
     * @param project local project space object
     */
    private void registerEvaluationListener(Project project) {
        logger.info("Registering the project evaluation listener.");

        // The listener shares the same context, so it must be set before this call.
        project.getGradle().addProjectEvaluationListener(
            new SwazzlerProjectEvaluationListener(context));

        logger.info("Successfully registered project evaluation listener.");
    }

    /**
     * Registers our new dependency manager.
     *
     * @param project local project space object
     * @throws DependencyException If an error occurs while initializing the dependency manager.
     */
    private void registerDependencyManager(Project project) throws DependencyException {
        logger.info("Registering dependency resolvers.");

        project.getGradle().addListener(new DependencyManager(context));

        logger.info("Successfully registered dependency resolver.");
    }

    /**
     * Register our custom Transform Engine.
     *
     * @param project active build project
     */
    private void registerSwazzlerTransformer(Project project) {
        logger.info("Registering Swazzle transform.");
        BaseExtension androidExtension = (BaseExtension) project.getProperties()
            .get(PROPERTY_KEY_ANDROID);
        androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
        logger.info("Successfully registered Swazzle transform.");
    }

    /**
     * Registers the Embrace tasks.
     *
     * @param androidExtension plugin extension
     * @param project          local project space object
     */
    private void registerEmbraceTasks(
        AppExtension androidExtension, Project project) {

        logger.info("Executing task registration action.");
        androidExtension.getApplicationVariants()
            .all(new TaskRegistrationAction<>(context, androidExtension, project));

        logger.info("Successfully completed task registration.");
    }
}

import java.io.File;
import java.util.Map;
import org.gradle.api.*;
import org.gradle.api.internal.project.*;
import org.gradle.testfixtures.ProjectBuilder;

/** Gradle's part in a build of the example: {@code SwazzlerExample <dir> [-Pname=value] [task...]}. */
public class SwazzlerExample {
    public static void main(String[] args) {
        try {
            Project project = ProjectBuilder.builder().withProjectDir(new File(args[0]))
                .withGradleUserHomeDir(new File(args[0], "build/gradle-home")).build();
            for (String arg : args) {
                if (arg.startsWith("-P")) {
                    project.getExtensions().getExtraProperties().set(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                }
            }
            evaluate(project);
            for (int i = 1; i < args.length; i++) {
                if (!args[i].startsWith("-P")) {
                    Task task = project.getTasks().getByName(args[i]);
                    task.getActions().forEach(action -> action.execute(task));
                    System.out.println("Ran " + task.getPath());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Applies build.gradle and runs the project's lifecycle as Gradle does. */
    public static void evaluate(Project project) {
        ProjectStateInternal state = ((ProjectInternal) project).getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        RuntimeException failure = null;
        try {
            project.apply(Map.of("from", "build.gradle"));
        } catch (RuntimeException e) {
            failure = e;
            state.failed(new ProjectConfigurationException("A problem occurred evaluating " + project, e));
        }
        state.toAfterEvaluate();
        try {
            ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, state);
        } catch (RuntimeException e) {
            if (failure == null) {
                throw e;
            }
            failure.addSuppressed(e);
        }
        state.configured();
        if (failure != null) {
            throw failure;
        }
    }
}

/*
 * A command-line harness that evaluates a project with ProjectBuilder and then runs each named
 * task's actions directly, with no task graph. The evaluate function steps the project through its
 * lifecycle by hand, so afterEvaluate listeners fire and a failure in the script still surfaces.
 */
@file:JvmName("SwazzlerExample")

import org.gradle.api.Project
import org.gradle.api.ProjectConfigurationException
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    try {
        // args[0] is the project directory. Of the remaining arguments, those starting with "-P"
        // are properties and the rest are task names, kept in order.
        val (properties, tasks) = args.drop(1).partition { it.startsWith("-P") }
        val project = evaluate(File(args[0]), properties)
        // An unknown task name throws a RuntimeException, so the program exits with status 1.
        for (task in tasks.map(project.tasks::getByName)) {
            task.actions.forEach { it.execute(task) }
            println("> Task ${task.path}")
        }
    } catch (e: RuntimeException) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}

fun evaluate(dir: File, properties: List<String>): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(File(dir, "build/gradle-home")).build()
    // "-Pembrace.logLevel=Info" sets embrace.logLevel to "Info", and an argument without '='
    // becomes its own value.
    properties.forEach { project.extensions.extraProperties[it.substring(2).substringBefore('=')] = it.substringAfter('=') }
    val state = (project as ProjectInternal).state
    state.toBeforeEvaluate()
    state.toEvaluate()
    // The failure is caught so that the state can record it and still reach after-evaluate.
    val failure = runCatching { project.apply(mapOf("from" to "build.gradle")) }.exceptionOrNull()
    failure?.let { state.failed(ProjectConfigurationException("A problem occurred evaluating $project", it)) }
    state.toAfterEvaluate()
    try {
        project.projectEvaluationBroadcaster.afterEvaluate(project, state)
    } finally {
        state.configured()
        // Rethrowing from finally lets the script failure replace any exception from the
        // broadcast.
        failure?.let { throw it }
    }
    return project
}

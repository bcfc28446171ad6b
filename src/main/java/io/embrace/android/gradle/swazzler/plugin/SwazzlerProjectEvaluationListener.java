package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import org.gradle.api.*;

/** Reports a project whose evaluation failed. */
public final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

    private final Context context;

    public SwazzlerProjectEvaluationListener(Context context) {
        this.context = context;
    }

    @Override
    public void beforeEvaluate(Project project) {
        // Registered while the project evaluates: only the end is seen.
    }

    @Override
    public void afterEvaluate(Project project, ProjectState state) {
        if (state.getFailure() != null) {
            SentryManager.getInstance(context).sendException(new SwazzlerException(project + " failed", state.getFailure()));
        }
    }
}
